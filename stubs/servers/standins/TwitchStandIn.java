/*
 * Stand-in for Twitch (see StandIns): sign-in (implicit grant) and the kraken REST API at
 * api.twitch.tv, badges at badges.twitch.tv, emote images at static-cdn.jtvnw.net, and the chat as
 * IRC over TLS at irc.twitch.tv:6697. It keeps the users, the tokens it issued and who is in which
 * channel; a line said in a channel reaches the other clients in it, tagged with the speaker's
 * badges and the positions of the emotes in the text.
 */
package standins;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class TwitchStandIn implements StandIns.WebService {
    private static final int IRC_PORT = 6697;
    private static final String[] GLOBAL_BADGES = {"broadcaster", "global_mod", "moderator", "partner",
            "premium", "staff", "turbo", "twitchbot", "subscriber"};
    private static final String[] BITS_VERSIONS = {"1", "100", "1000", "5000", "10000", "25000", "50000",
            "75000", "100000", "200000", "300000", "400000", "500000", "600000", "700000", "800000",
            "900000", "1000000"};
    /** The emote codes this Twitch knows, with their ids. */
    private static final Map<String, String> EMOTES = new HashMap<>();

    static {
        EMOTES.put("Kappa", "25");
        EMOTES.put("PogChamp", "88");
        EMOTES.put("LUL", "425618");
    }

    private final Map<String, String> displayNames = new LinkedHashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> moderators = new HashSet<>();
    private final Map<String, Set<IrcClient>> channels = new HashMap<>();
    private final SSLContext tls;
    private ServerSocket ircServer;

    TwitchStandIn(SSLContext tls) {
        this.tls = tls;
    }

    /** Registers a user; the login is the display name in lower case. */
    public synchronized void addUser(String displayName) {
        String login = displayName.toLowerCase();
        displayNames.put(login, displayName);
        userIds.put(login, 1000 + userIds.size());
    }

    /** Makes a user a moderator of a channel (both by login). */
    public synchronized void addModerator(String channel, String user) {
        moderators.add(channel + "/" + user);
    }

    // --- web ---

    @Override
    public MockResponse answer(String host, RecordedRequest request) throws Exception {
        HttpUrl url = HttpUrl.parse("https://" + host + request.getPath());
        List<String> path = url.pathSegments();
        switch (host) {
            case "api.twitch.tv":
                if (url.encodedPath().equals("/kraken/oauth2/authorize")) {
                    return request.getMethod().equals("POST")
                            ? signIn(HttpUrl.parse("https://form/?" + request.getBody().readUtf8()))
                            : signInPage(url);
                }
                if (url.encodedPath().equals("/kraken")) {
                    return tokenInfo(url.queryParameter("oauth_token"));
                }
                if (path.size() == 3 && path.get(1).equals("users")) {
                    return user(path.get(2).toLowerCase());
                }
                if (path.size() == 3 && path.get(1).equals("streams")) {
                    return stream(path.get(2).toLowerCase());
                }
                return new MockResponse().setResponseCode(404);
            case "badges.twitch.tv":
                if (url.encodedPath().equals("/v1/badges/global/display")) {
                    return globalBadges();
                }
                // Every channel gets an empty badge_sets here, whereas on Twitch a channel can
                // define its own subscriber and bits badges.
                if (path.size() == 5 && path.get(2).equals("channels")) {
                    return StandIns.json(new JSONObject().put("badge_sets", new JSONObject()));
                }
                if (path.size() == 3 && path.get(0).equals("images")) {
                    return StandIns.png(path.get(1) + "/" + path.get(2), 18);
                }
                return new MockResponse().setResponseCode(404);
            case "static-cdn.jtvnw.net":
                if (path.size() == 4 && path.get(0).equals("emoticons") && EMOTES.containsValue(path.get(2))) {
                    return StandIns.png("emote " + path.get(2), 28);
                }
                return new MockResponse().setResponseCode(404);
            default:
                return null;
        }
    }

    private MockResponse signInPage(HttpUrl url) {
        if (!"token".equals(url.queryParameter("response_type")) || url.queryParameter("redirect_uri") == null) {
            return new MockResponse().setResponseCode(400).setBody("response_type=token and redirect_uri are required");
        }
        return new MockResponse().setHeader("Content-Type", "text/html").setBody(
                "<html><body><form method=\"post\" action=\"/kraken/oauth2/authorize\">"
                        + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + url.queryParameter("redirect_uri") + "\">"
                        + "<input type=\"hidden\" name=\"scope\" value=\"" + url.queryParameter("scope") + "\">"
                        + "<input name=\"login\"><button name=\"decision\" value=\"allow\">Authorize</button>"
                        + "<button name=\"decision\" value=\"deny\">Cancel</button></form></body></html>");
    }

    /** The sign-in form: redirects with a new token for a known user who allows, else an error. */
    private synchronized MockResponse signIn(HttpUrl form) {
        String login = String.valueOf(form.queryParameter("login")).toLowerCase();
        String fragment;
        if (!"allow".equals(form.queryParameter("decision"))) {
            fragment = "error=access_denied&error_description=The+user+denied+you+access";
        } else if (!userIds.containsKey(login)) {
            fragment = "error=access_denied&error_description=Unknown+user";
        } else {
            String token = UUID.randomUUID().toString().replace("-", "").substring(0, 30);
            tokens.put(token, login);
            fragment = "access_token=" + token + "&scope=" + form.queryParameter("scope").replace(' ', '+')
                    + "&token_type=bearer";
        }
        return new MockResponse().setResponseCode(302)
                .setHeader("Location", form.queryParameter("redirect_uri") + "#" + fragment);
    }

    private synchronized MockResponse tokenInfo(String token) throws Exception {
        JSONObject info = new JSONObject().put("valid", tokens.containsKey(token));
        if (tokens.containsKey(token)) {
            info.put("user_name", tokens.get(token));
        }
        return StandIns.json(new JSONObject().put("token", info));
    }

    private synchronized MockResponse user(String login) throws Exception {
        if (!userIds.containsKey(login)) {
            return StandIns.json(new JSONObject().put("error", "Not Found").put("status", 404)).setResponseCode(404);
        }
        return StandIns.json(new JSONObject().put("_id", userIds.get(login)).put("name", login)
                .put("display_name", displayNames.get(login)).put("type", "user")
                .put("logo", "https://static-cdn.jtvnw.net/user-default-pictures/" + login + ".png"));
    }

    /** Viewers are the clients in the channel's chat now; nobody there means no stream. */
    private synchronized MockResponse stream(String login) throws Exception {
        // Twitch reports a stream from the broadcast itself, with its video viewer count, whatever
        // the chat holds; here joining a channel's chat is what makes its stream exist.
        Set<IrcClient> members = channels.get("#" + login);
        if (members == null || members.isEmpty()) {
            return StandIns.json(new JSONObject().put("stream", JSONObject.NULL));
        }
        return StandIns.json(new JSONObject().put("stream", new JSONObject().put("viewers", members.size())
                .put("channel", new JSONObject().put("name", login))));
    }

    private MockResponse globalBadges() throws Exception {
        JSONObject sets = new JSONObject();
        for (String badge : GLOBAL_BADGES) {
            sets.put(badge, badgeSet(badge, new String[] {"1"}));
        }
        sets.put("bits", badgeSet("bits", BITS_VERSIONS));
        return StandIns.json(new JSONObject().put("badge_sets", sets));
    }

    private static JSONObject badgeSet(String name, String[] versions) throws Exception {
        JSONObject set = new JSONObject();
        for (String version : versions) {
            set.put(version, new JSONObject().put("image_url_2x",
                    "https://badges.twitch.tv/images/" + name + "/" + version));
        }
        return new JSONObject().put("versions", set);
    }

    // --- chat ---

    void startIrc(InetAddress address) throws IOException {
        ircServer = tls.getServerSocketFactory().createServerSocket();
        ircServer.setReuseAddress(true);
        ircServer.bind(new InetSocketAddress(address, IRC_PORT));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ircServer.isClosed()) {
                    try {
                        final IrcClient client = new IrcClient(ircServer.accept());
                        Thread thread = new Thread(client::serve, "twitch-irc-client");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "twitch-irc");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stopIrc() throws IOException {
        ircServer.close();
        List<IrcClient> clients = new ArrayList<>();
        synchronized (this) {
            for (Set<IrcClient> members : channels.values()) {
                clients.addAll(members);
            }
        }
        for (IrcClient client : clients) {
            client.close();
        }
    }

    /** The emotes tag for a text: "id:start-end,start-end/id:start-end", ends inclusive. */
    static String emotesTag(String text) {
        Map<String, List<String>> positions = new LinkedHashMap<>();
        Matcher word = Pattern.compile("\\S+").matcher(text);
        while (word.find()) {
            String id = EMOTES.get(word.group());
            if (id != null) {
                if (!positions.containsKey(id)) {
                    positions.put(id, new ArrayList<String>());
                }
                positions.get(id).add(word.start() + "-" + (word.end() - 1));
            }
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, List<String>> emote : positions.entrySet()) {
            parts.add(emote.getKey() + ":" + String.join(",", emote.getValue()));
        }
        return String.join("/", parts);
    }

    private synchronized String badgesTag(String channel, String nick) {
        List<String> badges = new ArrayList<>();
        // Only broadcaster and moderator badges are ever given here; Twitch also tags the
        // speaker's subscriber, bits, turbo and other badges.
        if (channel.equals("#" + nick)) {
            badges.add("broadcaster/1");
        }
        if (moderators.contains(channel.substring(1) + "/" + nick)) {
            badges.add("moderator/1");
        }
        return String.join(",", badges);
    }

    private final class IrcClient {
        private final Socket socket;
        private final Writer writer;
        private final Set<String> caps = new HashSet<>();
        private final Set<String> joined = new LinkedHashSet<>();
        private String pass;
        private String nick;
        private boolean welcomed;

        IrcClient(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void serve() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !handle(line)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // connection gone
            }
            close();
        }

        /** Handles one line; false ends the connection. */
        private boolean handle(String line) {
            String[] words = line.split(" ", 2);
            String command = words[0].toUpperCase();
            String rest = words.length > 1 ? words[1] : "";
            if (command.equals("PASS")) {
                pass = rest.startsWith("oauth:") ? rest.substring(6) : rest;
            } else if (command.equals("NICK")) {
                nick = rest.toLowerCase();
                synchronized (TwitchStandIn.this) {
                    welcomed = nick.equals(tokens.get(pass));
                }
                if (!welcomed) {
                    send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                    return false;
                }
                // Twitch follows 001 to 004 with the message-of-the-day numerics 375, 372 and 376;
                // this stub stops at 004, so a client that waits for 376 before joining would wait
                // forever here.
                for (String number : new String[] {"001", "002", "003", "004"}) {
                    send(":tmi.twitch.tv " + number + " " + nick + " :Welcome, GLHF!");
                }
            } else if (command.equals("CAP")) {
                // Everything after the colon is taken as one capability and acknowledged whatever
                // it is. Twitch splits a space-separated list and answers NAK for capabilities it
                // does not support. A request for tags and commands together is stored here as one
                // string and then fails the "twitch.tv/tags" check when lines are sent.
                String capability = rest.substring(rest.indexOf(':') + 1).trim();
                caps.add(capability);
                send(":tmi.twitch.tv CAP * ACK :" + capability);
            } else if (command.equals("PING")) {
                send("PONG " + rest);
            } else if (!welcomed || command.equals("USER")) {
                return true;
            } else if (command.equals("JOIN")) {
                join(rest.toLowerCase());
            } else if (command.equals("PART")) {
                part(rest.toLowerCase());
            } else if (command.equals("PRIVMSG") && rest.contains(" :")) {
                say(rest.substring(0, rest.indexOf(" :")).toLowerCase(), rest.substring(rest.indexOf(" :") + 2));
            } else if (command.equals("QUIT")) {
                return false;
            }
            return true;
        }

        private String prefix() {
            return ":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv";
        }

        private void join(String channel) {
            List<IrcClient> members;
            synchronized (TwitchStandIn.this) {
                if (!channels.containsKey(channel)) {
                    channels.put(channel, new LinkedHashSet<IrcClient>());
                }
                channels.get(channel).add(this);
                joined.add(channel);
                members = new ArrayList<>(channels.get(channel));
            }
            // Every member gets the other users' JOIN lines whatever capabilities it asked for,
            // whereas Twitch sends them only to clients that requested twitch.tv/membership.
            for (IrcClient member : members) {
                if (member != this) {
                    send(member.prefix() + " JOIN " + channel);
                    member.send(prefix() + " JOIN " + channel);
                }
            }
            send(prefix() + " JOIN " + channel);
        }

        private void part(String channel) {
            List<IrcClient> members;
            synchronized (TwitchStandIn.this) {
                Set<IrcClient> set = channels.get(channel);
                if (set == null || !set.remove(this)) {
                    return;
                }
                joined.remove(channel);
                members = new ArrayList<>(set);
            }
            send(prefix() + " PART " + channel);
            for (IrcClient member : members) {
                member.send(prefix() + " PART " + channel);
            }
        }

        private void say(String channel, String text) {
            List<IrcClient> members;
            synchronized (TwitchStandIn.this) {
                if (!joined.contains(channel)) {
                    return;
                }
                members = new ArrayList<>(channels.get(channel));
            }
            String plain = prefix() + " PRIVMSG " + channel + " :" + text;
            // Twitch's tags carry more keys, such as id, user-id, room-id, tmi-sent-ts, mod,
            // subscriber and turbo, and fill color with the speaker's colour. Here there are only
            // badges, an empty color, display-name, emotes and an empty user-type.
            String tagged = "@badges=" + badgesTag(channel, nick) + ";color=;display-name="
                    + displayNames.get(nick) + ";emotes=" + emotesTag(text) + ";user-type= " + plain;
            for (IrcClient member : members) {
                if (member != this) {
                    member.send(member.caps.contains("twitch.tv/tags") ? tagged : plain);
                }
            }
        }

        synchronized void send(String line) {
            try {
                writer.write(line + "\r\n");
                writer.flush();
            } catch (IOException e) {
                // the client's own reader sees the connection end
            }
        }

        void close() {
            for (String channel : new ArrayList<>(joined)) {
                part(channel);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
