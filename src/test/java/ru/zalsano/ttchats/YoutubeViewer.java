/*
 * Posts lines to a live chat and lists it through the YouTube Data API liveChat/messages endpoint,
 * as an account other than the app's. Both go through call, which adds a bearer token of the form
 * the GoogleAuthUtil stub issues, "signin." followed by the account name. It then returns the
 * response body as text.
 */
package ru.zalsano.ttchats;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Another YouTube account in a live chat, no app: inserts lines and lists the chat. */
final class YoutubeViewer {
    private static final String API = "https://www.googleapis.com/youtube/v3/liveChat/messages";
    private final OkHttpClient client = new OkHttpClient();
    private final String account;
    private final String liveChatId;

    YoutubeViewer(String account, String liveChatId) {
        this.account = account;
        this.liveChatId = liveChatId;
    }

    void say(String text) throws Exception {
        // Follows the liveChatMessages insert shape: a textMessageEvent snippet naming the chat
        // and holding the text; only the snippet part is asked for back.
        JSONObject message = new JSONObject().put("snippet", new JSONObject().put("type", "textMessageEvent")
                .put("liveChatId", liveChatId).put("textMessageDetails", new JSONObject().put("messageText", text)));
        call(new Request.Builder().url(API + "?part=snippet")
                .post(RequestBody.create(MediaType.parse("application/json"), message.toString())));
    }

    JSONArray list() throws Exception {
        return new JSONObject(call(new Request.Builder()
                .url(API + "?part=snippet,authorDetails&liveChatId=" + liveChatId))).getJSONArray("items");
    }

    private String call(Request.Builder request) throws IOException {
        // execute blocks the calling thread, and body().string() reads the whole body and closes
        // the response.
        return client.newCall(request.header("Authorization", "Bearer signin." + account).build())
                .execute().body().string();
    }
}
