/*
 * Connects to a GoodGame chat as a separate user, without going through the app. The constructor
 * gets a token over HTTP, looks up the channel's numeric id and opens the chat WebSocket, then
 * authenticates and joins before it returns. Every incoming frame is parsed and queued by the
 * listener. say sends lines, and expect consumes queued frames until one matches. close ends the
 * socket, so instances are used in try-with-resources.
 */
package ru.zalsano.ttchats;

import org.json.JSONObject;

import java.io.Closeable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** A viewer in a GoodGame chat: signs in and joins a channel over the chat WebSocket, no app. */
final class GoodgameViewer implements Closeable {
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Holds frames in the order they arrived. The listener adds them on OkHttp's thread, and
     * expect takes them on the test thread.
     */
    private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
    private final WebSocket socket;
    private final int channelId;

    GoodgameViewer(String login, String password, String channel) throws Exception {
        // The chat login answer carries the user_id and token that the WebSocket auth frame needs.
        JSONObject auth = new JSONObject(client.newCall(new Request.Builder().url("https://goodgame.ru/ajax/chatlogin")
                .post(new FormBody.Builder().add("login", login).add("password", password).build()).build())
                .execute().body().string());
        JSONObject status = new JSONObject(client.newCall(new Request.Builder()
                .url("http://goodgame.ru/api/getchannelstatus/?fmt=json&id=" + channel).build()).execute().body().string());
        // The status answer is keyed by channel. The first key's object gives stream_id, which is
        // used as the channel id when joining and saying.
        channelId = status.getJSONObject(status.keys().next()).getInt("stream_id");
        socket = client.newWebSocket(new Request.Builder().url("ws://chat.goodgame.ru:8081/chat/websocket").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            // A frame that is not valid JSON fails with an AssertionError on the
                            // listener's thread.
                            frames.add(new JSONObject(text));
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                });
        // The auth and join frames may be sent before the socket has opened, because OkHttp queues
        // outgoing messages until the connection is up. Each expect makes sure a step has
        // succeeded before the next is sent.
        send("auth", new JSONObject().put("user_id", auth.getInt("user_id")).put("token", auth.getString("token")));
        expect("success_auth", null);
        send("join", new JSONObject().put("channel_id", channelId));
        expect("success_join", null);
    }

    void say(String text) throws Exception {
        send("send_message", new JSONObject().put("channel_id", channelId).put("text", text));
    }

    private void send(String type, JSONObject data) throws Exception {
        socket.send(new JSONObject().put("type", type).put("data", data).toString());
    }

    /** The data of the next frame of that type (and text, if given), skipping others. */
    JSONObject expect(String type, String text) throws Exception {
        // Each poll waits up to 10 seconds. Frames that don't match are consumed and lost, so a
        // later expect cannot find them.
        for (JSONObject frame; (frame = frames.poll(10, TimeUnit.SECONDS)) != null; ) {
            JSONObject data = frame.getJSONObject("data");
            // A null text matches any frame of that type. optString returns "" when there is no
            // text field, and that never equals a given text.
            if (frame.getString("type").equals(type) && (text == null || text.equals(data.optString("text")))) {
                return data;
            }
        }
        throw new AssertionError("no " + type + " frame " + text);
    }

    @Override
    public void close() {
        // Closes with code 1000, a normal closure.
        socket.close(1000, null);
    }
}
