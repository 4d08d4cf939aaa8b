/*
 * Stand-in for GoodGame (see StandIns): chat login at https://goodgame.ru/ajax/chatlogin, channel
 * status at http://goodgame.ru/api/getchannelstatus, smile images, and the chat as JSON frames over
 * the WebSocket at ws://chat.goodgame.ru:8081/chat/websocket. It keeps the accounts a run registers
 * (each with a channel of its own), the tokens it issued and who is in which channel; a message sent
 * to a channel reaches every client joined to it.
 */
package standins;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public final class GoodgameStandIn implements StandIns.WebService {
    /** The smiles this GoodGame knows. */
    private static final Set<String> SMILES = new HashSet<>(Arrays.asList("peka", "smile", "lol", "cry"));

    private static final class Account {
        final String login;
        final String password;
        final int userId;
        final int streamId;

        Account(String login, String password, int userId, int streamId) {
            this.login = login;
            this.password = password;
            this.userId = userId;
            this.streamId = streamId;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Set<Client>> channels = new HashMap<>();
    private volatile boolean answering = true;

    /** Registers an account with a channel of its own. */
    public synchronized void addAccount(String login, String password) {
        // Ids follow the number of accounts held: the first gets user 2000 and stream 5000, the
        // second 2001 and 5001, and registering a login again replaces its entry with the next
        // ids.
        accounts.put(login, new Account(login, password, 2000 + accounts.size(), 5000 + accounts.size()));
    }

    /** While false, chat logins get no answer at all (a service that hangs). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    // --- web ---

    @Override
    public MockResponse answer(String host, RecordedRequest request) throws Exception {
        if (host.equals("chat.goodgame.ru") && request.getPath().equals("/chat/websocket")) {
            return new MockResponse().withWebSocketUpgrade(new Client());
        }
        if (!host.equals("goodgame.ru")) {
            return null;
        }
        HttpUrl url = HttpUrl.parse("http://" + host + request.getPath());
        if (url.encodedPath().equals("/ajax/chatlogin") && request.getMethod().equals("POST")) {
            if (!answering) {
                return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
            HttpUrl form = HttpUrl.parse("http://form/?" + request.getBody().readUtf8());
            return chatLogin(form.queryParameter("login"), form.queryParameter("password"));
        }
        if (url.encodedPath().equals("/api/getchannelstatus/")) {
            // The id parameter is looked up as a login, so an unknown one gives an empty JSON
            // object.
            return channelStatus(url.queryParameter("id"));
        }
        String smile = url.pathSegments().get(url.pathSize() - 1).replace("-big.png", "");
        if (url.encodedPath().startsWith("/images/smiles/") && SMILES.contains(smile)) {
            return StandIns.png("smile " + smile, 20);
        }
        return new MockResponse().setResponseCode(404);
    }

    private synchronized MockResponse chatLogin(String login, String password) throws Exception {
        Account account = accounts.get(login);
        if (account == null || !account.password.equals(password)) {
            return StandIns.json(new JSONObject().put("result", false).put("return", "Wrong login or password"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.userId);
        return StandIns.json(new JSONObject().put("result", true).put("token", token).put("user_id", account.userId));
    }

    /** The channel's stream, keyed by its id; viewers are the clients in its chat now. */
    private synchronized MockResponse channelStatus(String login) throws Exception {
        Account account = accounts.get(login);
        JSONObject status = new JSONObject();
        if (account != null) {
            Set<Client> members = channels.get(account.streamId);
            status.put(String.valueOf(account.streamId), new JSONObject().put("stream_id", account.streamId)
                    .put("key", login).put("viewers", members == null ? 0 : members.size()));
        }
        return StandIns.json(status);
    }

    private synchronized Account accountById(int userId) {
        for (Account account : accounts.values()) {
            if (account.userId == userId) {
                return account;
            }
        }
        return null;
    }

    synchronized void disconnectAll() {
        for (Set<Client> members : channels.values()) {
            for (Client client : new ArrayList<>(members)) {
                client.socket.close(1001, "Stand-in stopped");
            }
        }
        channels.clear();
    }

    /** One chat connection. */
    private final class Client extends WebSocketListener {
        private WebSocket socket;
        private Account account;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                JSONObject data = frame.getJSONObject("data");
                switch (frame.getString("type")) {
                    case "auth":
                        auth(data.getInt("user_id"), data.getString("token"));
                        break;
                    case "join":
                        join(data.getInt("channel_id"));
                        break;
                    case "unjoin":
                        unjoin(data.getInt("channel_id"));
                        break;
                    case "send_message":
                        say(data.getInt("channel_id"), data.getString("text"));
                        break;
                    default:
                        error("Unknown request");
                }
            } catch (Exception e) {
                error(String.valueOf(e.getMessage()));
            }
        }

        private void auth(int userId, String token) throws Exception {
            synchronized (GoodgameStandIn.this) {
                // A token counts only for the user id it was issued to, and any mismatch leaves
                // the client unauthorized, which say then refuses.
                account = Integer.valueOf(userId).equals(tokens.get(token)) ? accountById(userId) : null;
            }
            if (account == null) {
                error("Authorization failed");
            } else {
                send("success_auth", new JSONObject().put("user_id", userId).put("user_name", account.login));
            }
        }

        private void join(int channelId) throws Exception {
            synchronized (GoodgameStandIn.this) {
                if (!channels.containsKey(channelId)) {
                    channels.put(channelId, new LinkedHashSet<Client>());
                }
                channels.get(channelId).add(this);
            }
            send("success_join", new JSONObject().put("channel_id", channelId));
        }

        private void unjoin(int channelId) throws Exception {
            synchronized (GoodgameStandIn.this) {
                Set<Client> members = channels.get(channelId);
                if (members != null) {
                    members.remove(this);
                }
            }
            send("success_unjoin", new JSONObject().put("channel_id", channelId));
        }

        private void say(int channelId, String text) throws Exception {
            List<Client> members;
            synchronized (GoodgameStandIn.this) {
                Set<Client> joined = channels.get(channelId);
                if (account == null || joined == null || !joined.contains(this)) {
                    error("Not joined or not authorized");
                    return;
                }
                // Members are copied under the lock and sent to outside it, and the sender is
                // among them, so it gets its own message back.
                members = new ArrayList<>(joined);
            }
            JSONObject message = new JSONObject().put("channel_id", channelId).put("user_id", account.userId)
                    .put("user_name", account.login).put("text", text)
                    .put("timestamp", System.currentTimeMillis() / 1000);
            for (Client member : members) {
                member.send("message", message);
            }
        }

        private void error(String text) {
            try {
                send("error", new JSONObject().put("errorMsg", text));
            } catch (Exception e) {
                // nothing to tell
            }
        }

        private void send(String type, JSONObject data) throws Exception {
            socket.send(new JSONObject().put("type", type).put("data", data).toString());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // leave drops the client from every channel, so the viewer count that channelStatus
            // reports falls as sockets close.
            leave();
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            leave();
        }

        private void leave() {
            synchronized (GoodgameStandIn.this) {
                for (Set<Client> members : channels.values()) {
                    members.remove(this);
                }
            }
        }
    }
}
