/*
 * Stand-in for the YouTube Data API (see StandIns) at https://www.googleapis.com/youtube/v3: live
 * broadcasts, channels, videos' live streaming details and live chat messages, for the account a
 * bearer token belongs to (the tokens of the sign-in stand-in in stubs/android: "signin." and the
 * account name). It keeps the accounts a run sets up, each with a channel and a live broadcast whose
 * chat holds the lines inserted into it (unless a run takes the broadcast away); unknown tokens get
 * 401.
 */
package standins;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.GzipSource;
import okio.Okio;

public final class YoutubeStandIn implements StandIns.WebService {
    private static final String TOKEN_PREFIX = "signin.";
    private static final long POLLING_INTERVAL_MILLIS = 1000;
    /** A viewer is one who listed the chat within this time. */
    private static final long VIEWER_WINDOW_MILLIS = 30000;

    private static final class Account {
        final String name;
        final String channelTitle;
        final String channelId;
        final String broadcastId;
        final String liveChatId;

        Account(String name, String channelTitle, int number) {
            this.name = name;
            this.channelTitle = channelTitle;
            this.channelId = "UC" + number;
            this.broadcastId = "broadcast" + number;
            this.liveChatId = "chat" + number;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    private final Map<String, Map<String, Long>> chatReaders = new HashMap<>();
    private final Set<String> moderators = new HashSet<>();
    private final Set<String> verified = new HashSet<>();
    private final Set<String> offAir = new HashSet<>();

    /** Sets up an account with its channel and live broadcast. */
    public synchronized void addAccount(String name, String channelTitle) {
        Account account = new Account(name, channelTitle, accounts.size() + 1);
        accounts.put(name, account);
        chats.put(account.liveChatId, new ArrayList<JSONObject>());
        chatReaders.put(account.liveChatId, new HashMap<String, Long>());
    }

    /** Makes an account a moderator of the owner's live chat. */
    public synchronized void addModerator(String owner, String name) {
        moderators.add(accounts.get(owner).liveChatId + "/" + name);
    }

    public synchronized void setVerified(String name) {
        verified.add(name);
    }

    /** Takes an account's broadcast away: its channel has none, so no live chat either. */
    public synchronized void removeBroadcast(String name) {
        offAir.add(name);
    }

    /** The live chat of an account's broadcast, which a viewer needs to take part in it. */
    public synchronized String liveChatId(String owner) {
        return accounts.get(owner).liveChatId;
    }

    @Override
    public synchronized MockResponse answer(String host, RecordedRequest request) throws Exception {
        if (!host.equals("www.googleapis.com")) {
            return null;
        }
        String authorization = String.valueOf(request.getHeader("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Account account = token.startsWith(TOKEN_PREFIX) ? accounts.get(token.substring(TOKEN_PREFIX.length())) : null;
        if (account == null) {
            return StandIns.json(new JSONObject().put("error", new JSONObject().put("code", 401)
                    .put("message", "Invalid Credentials").put("errors", new JSONArray().put(new JSONObject()
                            .put("domain", "global").put("reason", "authError").put("message", "Invalid Credentials")))))
                    .setResponseCode(401);
        }
        HttpUrl url = HttpUrl.parse("https://" + host + request.getPath());
        switch (url.encodedPath()) {
            case "/youtube/v3/liveBroadcasts":
                if (offAir.contains(account.name)) {
                    return items();
                }
                return items(new JSONObject().put("kind", "youtube#liveBroadcast").put("id", account.broadcastId)
                        .put("snippet", new JSONObject().put("title", account.channelTitle + " live")
                                .put("liveChatId", account.liveChatId)));
            case "/youtube/v3/channels":
                return items(new JSONObject().put("kind", "youtube#channel").put("id", account.channelId)
                        .put("snippet", new JSONObject().put("title", account.channelTitle)));
            case "/youtube/v3/videos":
                // Compares the id with exactly one broadcast id, while the real videos endpoint
                // accepts a comma-separated list of ids; the real concurrentViewers counts people
                // watching the stream, not chat readers.
                return video(url.queryParameter("id"));
            case "/youtube/v3/liveChat/messages":
                if (request.getMethod().equals("POST")) {
                    return insert(account, new JSONObject(body(request)).getJSONObject("snippet"));
                }
                return list(account, url.queryParameter("liveChatId"), url.queryParameter("pageToken"));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** The request's body as text; the client gzips what it sends. */
    private static String body(RecordedRequest request) throws IOException {
        if ("gzip".equals(request.getHeader("Content-Encoding"))) {
            return Okio.buffer(new GzipSource(request.getBody())).readUtf8();
        }
        return request.getBody().readUtf8();
    }

    private static MockResponse items(JSONObject... items) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return StandIns.json(new JSONObject().put("items", array));
    }

    private Account ownerOf(String liveChatId) {
        for (Account account : accounts.values()) {
            if (account.liveChatId.equals(liveChatId)) {
                return account;
            }
        }
        return null;
    }

    /** Concurrent viewers: the distinct accounts that listed the broadcast's chat lately. */
    private MockResponse video(String broadcastId) throws Exception {
        for (Account owner : accounts.values()) {
            if (owner.broadcastId.equals(broadcastId)) {
                int viewers = 0;
                for (long listed : chatReaders.get(owner.liveChatId).values()) {
                    if (System.currentTimeMillis() - listed < VIEWER_WINDOW_MILLIS) {
                        viewers++;
                    }
                }
                return items(new JSONObject().put("kind", "youtube#video").put("id", broadcastId)
                        .put("liveStreamingDetails", new JSONObject().put("concurrentViewers", String.valueOf(viewers))));
            }
        }
        return items();
    }

    /** The messages after the page token (an index into the chat), and the token for the next page. */
    private MockResponse list(Account reader, String liveChatId, String pageToken) throws Exception {
        List<JSONObject> chat = chats.get(liveChatId);
        if (chat == null) {
            return StandIns.json(new JSONObject().put("error", new JSONObject().put("code", 404)
                    .put("message", "liveChatNotFound"))).setResponseCode(404);
        }
        chatReaders.get(liveChatId).put(reader.name, System.currentTimeMillis());
        // Page tokens are plain decimal indexes into the chat, where the real service issues
        // opaque tokens, and pollingIntervalMillis is fixed at one second instead of varying from
        // response to response.
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        JSONArray items = new JSONArray();
        for (JSONObject message : chat.subList(Math.min(from, chat.size()), chat.size())) {
            items.put(message);
        }
        return StandIns.json(new JSONObject().put("kind", "youtube#liveChatMessageListResponse")
                .put("items", items).put("nextPageToken", String.valueOf(chat.size()))
                .put("pollingIntervalMillis", POLLING_INTERVAL_MILLIS));
    }

    private MockResponse insert(Account author, JSONObject snippet) throws Exception {
        String liveChatId = snippet.getString("liveChatId");
        List<JSONObject> chat = chats.get(liveChatId);
        if (chat == null) {
            return StandIns.json(new JSONObject().put("error", new JSONObject().put("code", 404)
                    .put("message", "liveChatNotFound"))).setResponseCode(404);
        }
        String text = snippet.getJSONObject("textMessageDetails").getString("messageText");
        // Message ids are the chat id plus the message's index, unlike the opaque ids of the real
        // service, and isChatSponsor is always false here.
        JSONObject message = new JSONObject().put("kind", "youtube#liveChatMessage")
                .put("id", liveChatId + "." + chat.size())
                .put("snippet", new JSONObject().put("type", "textMessageEvent").put("liveChatId", liveChatId)
                        .put("authorChannelId", author.channelId).put("publishedAt", Instant.now().toString())
                        .put("displayMessage", text)
                        .put("textMessageDetails", new JSONObject().put("messageText", text)))
                .put("authorDetails", new JSONObject().put("channelId", author.channelId)
                        .put("displayName", author.channelTitle)
                        .put("isChatOwner", ownerOf(liveChatId) == author)
                        .put("isChatModerator", moderators.contains(liveChatId + "/" + author.name))
                        .put("isChatSponsor", false).put("isVerified", verified.contains(author.name)));
        chat.add(message);
        return StandIns.json(message);
    }
}
