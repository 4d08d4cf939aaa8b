/*
 * Reads a YouTube live chat through the YouTube Data API, authorized by a Google account
 * credential, and fires each message to a ChatAdapter. YoutubeBotBuilder gathers the credential,
 * adapter and settings; the constructor builds the API client and badge bitmaps only when a
 * credential is present. startChatBot starts a new thread running run, which looks up the live
 * chat id and then alternates pollMessages with sleeps of the server-given interval, paging by
 * nextPageToken. checkPermissions, sendMessage and getChannelViewersCount send their requests on
 * the caller's thread and share the cached mLiveChatId and mVideoId with the poll loop. Failures
 * reach the adapter as chat exceptions or are only logged.
 */
package ru.zalsano.ttchats.chats.youtube;

import android.graphics.Bitmap;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.ChatAdapter;
import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.IChatBot;
import ru.zalsano.ttchats.chats.core.MessageAuthor;
import ru.zalsano.ttchats.utils.CredentialManager;

public class YoutubeBot extends Thread implements IChatBot {

    private final static Logger logger = LoggerFactory.getLogger(YoutubeBot.class);

    /**
     * Starts true, so isChatBotActive reports true from construction on; startChatBot sets it,
     * stopChatBot and a failed chat id lookup in run clear it, and the poll loop checks it once
     * per round.
     */
    private boolean isRunning = true;
    /** The thread polling now; a loop left from an earlier start ends when it sees another. */
    private volatile Thread pollThread;
    /**
     * Stays null when the credential was null; otherwise it holds the local bitmaps for all three
     * badges, loaded in the constructor.
     */
    private YoutubeBadgesManager badgesManager;

    private YoutubeChatSettings chatSettings;

    private GoogleAccountCredential mCredential;
    private YouTube mService = null;

    /**
     * Shared by run, checkPermissions and sendMessage; whichever looks it up stores it, and
     * sendMessage fetches it only while it is still null.
     */
    private String mLiveChatId;
    /**
     * Filled by checkPermissions or by the first getChannelViewersCount call, and not looked up
     * again once it holds a value.
     */
    private String mVideoId;
    /**
     * Null for the first request, which then returns the current page; afterwards it holds the
     * last response's token, so the next poll continues where the previous one ended.
     */
    private String mNextPageToken = null;
    /**
     * Delay between polls in milliseconds: 3000 for the first round, then replaced by each
     * response's pollingIntervalMillis.
     */
    private long mPollingTime = 3000;

    /**
     * Partial-response mask, so only these fields come back. pollMessages reads displayName, the
     * moderator, owner and verified flags, displayMessage, nextPageToken and
     * pollingIntervalMillis, so removing any of them leaves that value unset in the response.
     */
    private static String LIVE_CHAT_FIELDS =
            "items("
                    + "authorDetails("
                    + "channelId,"
                    + "displayName,"
                    + "isChatModerator,"
                    + "isChatOwner,"
                    + "isChatSponsor,"
                    + "isVerified,"
                    + "profileImageUrl"
                    + "),"
                    + "snippet("
                    + "displayMessage,"
                    + "superChatDetails,"
                    + "publishedAt"
                    + ")"
                    + "),"
                    + "nextPageToken,"
                    + "pollingIntervalMillis";

    private ChatAdapter chatAdapter;

    /**
     * Collects the credential, adapter and settings for a bot; the login, password, oauth and
     * bot-name setters store nothing and only return the builder for chaining.
     */
    public static class YoutubeBotBuilder implements IChatBotBuilder {

        private ChatAdapter chatAdapter;

        private GoogleAccountCredential credential;

        private YoutubeChatSettings chatSettings;

        public YoutubeBotBuilder() {

        }

        /**
         * Takes the credential from the settings at this point, so it must be set on them first; a
         * later setCredentialManager call replaces it, and whichever runs last wins.
         */
        public YoutubeBotBuilder(YoutubeChatSettings chatSettings) {

            this.credential = chatSettings.getCredential();

            this.chatSettings = chatSettings;
        }

        @Override
        public IChatBot build() {

            // With the no-argument constructor chatSettings is still null here, and the bot keeps
            // that as its settings.
            return new YoutubeBot(this, chatSettings);
        }

        @Override
        public YoutubeBotBuilder setUserLogin(String userLogin) {
            return this;
        }

        @Override
        public YoutubeBotBuilder setPasswd(String passwd) {
            return this;
        }

        @Override
        public YoutubeBotBuilder setOauth(String oauth) {
            return this;
        }

        public YoutubeBotBuilder setCredentialManager(CredentialManager manager) {

            this.credential = manager.getCredential();
            return this;
        }

        public YoutubeBotBuilder setChatAdapter(ChatAdapter adapter) {

            this.chatAdapter = adapter;
            return this;
        }

        @Override
        public YoutubeBotBuilder setBotName(String botName) {
            return this;
        }
    }

    /**
     * The settings come in as a separate argument, not from the builder. With a null credential
     * the API client, settings and badge manager stay unset and only the error is logged.
     */
    public YoutubeBot(YoutubeBotBuilder builder, YoutubeChatSettings chatSettings) {

        this.mCredential = builder.credential;
        this.chatAdapter = builder.chatAdapter;

        if(mCredential == null){
            logger.error("Discarding youtube adapter (null credential)");
        }else {

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            mService = new YouTube.Builder(transport, jsonFactory, mCredential)
                    .setApplicationName("ttchats")
                    .build();

            this.chatSettings = chatSettings;

            badgesManager = new YoutubeBadgesManager();
            // true decodes the bundled badge bitmaps, once per bot.
            badgesManager.initManager(true);

        }
    }

    @Override
    public void startChatBot() {

        // Same test as the constructor: without a credential there is no API client, so the start
        // is reported as ERROR_COMMON at once and no thread is started.
        if(mCredential == null){
            logger.error("Discarding youtube adapter (null credential)");
            getChatAdapter().fireStartChatBotResult(this, EChatStartResult.ERROR_COMMON, getChatBotSettings());
        }else {
            // Reset so that a bot stopped earlier can be started again.
            isRunning = true;
            // A new thread for each start, since a Thread can be started only once. SUCCESS is
            // fired before the live chat id is fetched; later failures arrive as chat exceptions.
            pollThread = new Thread(this);
            pollThread.start();
            getChatAdapter().fireStartChatBotResult(this, EChatStartResult.SUCCESS, getChatBotSettings());
        }

    }

    @Override
    public EChatService getChatServiceType() {
        return EChatService.YOUTUBE;
    }

    @Override
    public void run() {

        // A failed lookup is reported to the adapter; polling still goes ahead with mLiveChatId as
        // it stands. Without any live chat id the bot stops and reports that instead.
        try {
            mLiveChatId = getLiveChatId();
        } catch (IOException e) {
            chatAdapter.fireChatException(this, EChatService.YOUTUBE, e);
        }
        if (mLiveChatId == null) {
            isRunning = false;
            chatAdapter.fireChatException(this, EChatService.YOUTUBE, new IOException("No live chat found."));
            return;
        }

        // Ends when stopChatBot clears isRunning or a later startChatBot installs a new
        // pollThread; both are checked only here, so a stop takes effect after the current poll
        // and sleep finish.
        while(isRunning && Thread.currentThread() == pollThread){

            pollMessages();

            try {
                // sleep is static and pauses the polling thread itself; an interrupt is only
                // logged and the loop goes on.
                sleep(mPollingTime);
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Fetches one page of chat messages, turns each into a ChatMessage whose author carries badge
     * bitmaps, fires it, then stores the page token and interval for the next round.
     */
    private void pollMessages() {

        logger.debug("Grabbing Chat messages for [" + mLiveChatId + "]");

        LiveChatMessageListResponse chatMessagesResponse;

        try {
            chatMessagesResponse = mService.liveChatMessages()
                    .list(mLiveChatId, "snippet, authorDetails")
                    .setPageToken(mNextPageToken)
                    .setFields(LIVE_CHAT_FIELDS)
                    .execute();
        } catch (IOException e) {
            // On failure the token and interval stay as they were, so the next round asks for the
            // same page after the same delay.
            logger.error("Error getting livechat messages: " + e.getMessage());
            chatAdapter.fireChatException(this, EChatService.YOUTUBE, e);
            return;
        }

        List<LiveChatMessage> messages = chatMessagesResponse.getItems();

        for (int i = 0; i < messages.size(); i++) {
            LiveChatMessage message = messages.get(i);
            LiveChatMessageSnippet snippet = message.getSnippet();

            // Badges are added in the order moderator, owner, verified; an owner who is also
            // verified, for example, gets the OWNER then the VERIFIED bitmap, and an author with
            // none gets null.
            List<Bitmap> badgesList = new ArrayList<>();

            if (message.getAuthorDetails().getIsChatModerator()) {
                badgesList.add(badgesManager.getBitmap(EYoutubeBadges.MODERATOR));
            }

            if (message.getAuthorDetails().getIsChatOwner()) {
                badgesList.add(badgesManager.getBitmap(EYoutubeBadges.OWNER));
            }

            if (message.getAuthorDetails().getIsVerified()) {
                badgesList.add(badgesManager.getBitmap(EYoutubeBadges.VERIFIED));
            }

            String displayName = message.getAuthorDetails().getDisplayName();

            if(badgesList.isEmpty()){
                badgesList = null;
            }

            MessageAuthor messageAuthor = new MessageAuthor(displayName, badgesList);

            chatAdapter.fireChatMessage(this, EChatService.YOUTUBE, new ChatMessage(messageAuthor, snippet.getDisplayMessage(), EChatService.YOUTUBE, new ArrayList<>()));
        }
        // Updated only after the whole page was fired; the new interval sets the length of the
        // next sleep in run.
        mNextPageToken = chatMessagesResponse.getNextPageToken();
        mPollingTime = chatMessagesResponse.getPollingIntervalMillis();
    }

    @Override
    public void stopChatBot() {
        // Only clears the flag; the polling thread exits at its next loop check.
        isRunning = false;
    }

    @Override
    public boolean isChatBotActive() {
        return isRunning;
    }

    /**
     * Lists broadcasts of every type and status, trimmed to liveChatId, and returns the first
     * non-empty chat id in the order returned, or null when there is none; a failed request
     * propagates as IOException.
     */
    public String getLiveChatId() throws IOException {

        YouTube.LiveBroadcasts.List broadcastList =  mService.liveBroadcasts()
                .list("snippet")
                .setFields("items/snippet/liveChatId")
                .setBroadcastType("all")
                .setBroadcastStatus("all");

        LiveBroadcastListResponse broadcastListResponse = broadcastList.execute();
        for (LiveBroadcast b : broadcastListResponse.getItems()  ) {
            logger.debug("video id is " + b.getId());
            String liveChatId = b.getSnippet().getLiveChatId();
            if (liveChatId != null && !liveChatId.isEmpty()) {
                return liveChatId;
            }
        }
        return null;
    }

    /**
     * Same broadcast listing, asking only for ids, as a separate request; returns the first
     * non-empty broadcast id, or null.
     */
    public String getVideoId() throws IOException{
        YouTube.LiveBroadcasts.List broadcastList =  mService.liveBroadcasts()
                .list("id")
                .setBroadcastType("all")
                .setBroadcastStatus("all");

        LiveBroadcastListResponse broadcastListResponse = broadcastList.execute();

        for (LiveBroadcast b : broadcastListResponse.getItems()  ) {
            final String id = b.getId();
            if (id != null && !id.isEmpty()) {
                return id;
            }
        }
        return null;
    }

    /**
     * Any IOException from the three lookups, or an account without a channel, fires a permission
     * event with true, then the exception; success fires it with false. Values set before the
     * failing call are kept.
     */
    @Override
    public void checkPermissions() {


        try {
            mLiveChatId = getLiveChatId();
            mVideoId = getVideoId();
            // Stored in the shared settings object, so getStreamChannelName returns this title
            // afterwards.
            chatSettings.setStreamChannelName(getChannelName());
        } catch (IOException | IndexOutOfBoundsException e) {

            chatAdapter.firePermissionEvent(this, EChatService.YOUTUBE, true);
            chatAdapter.fireChatException(this, EChatService.YOUTUBE, e);
            return;
        }

        chatAdapter.firePermissionEvent(this, EChatService.YOUTUBE, false);
    }

    @Override
    public void sendMessage(String message) {

        // Looked up once and reused; a failed lookup is fired to the adapter and nothing is sent.
        if (mLiveChatId == null) {
            try {
                mLiveChatId = getLiveChatId();
            } catch (IOException e) {
                logger.error(e.getMessage());
                chatAdapter.fireChatException(this, EChatService.YOUTUBE, e);
                return;
            }
        }

        // Create a new, empty liveChatMessage
        LiveChatMessage liveChatMessage = new LiveChatMessage();

        // Create a new, empty liveChatMessageSnippet
        LiveChatMessageSnippet snippet = new LiveChatMessageSnippet();

        // textMessageEvent is the snippet type for a plain text chat message.
        snippet.setType("textMessageEvent");

        snippet.setLiveChatId(mLiveChatId);

        LiveChatTextMessageDetails details = new LiveChatTextMessageDetails();
        details.setMessageText(message);
        snippet.setTextMessageDetails(details);
        liveChatMessage.setSnippet(snippet);

        YouTube.LiveChatMessages.Insert insert = null;
        try {
            // Unlike the lookup above, failures while building or running the insert are only
            // logged, not fired to the adapter.
            insert = mService.liveChatMessages()
                    .insert("snippet", liveChatMessage);
        } catch (IOException e) {
            logger.error(e.getMessage());
            return;
        }

        LiveChatMessage response = null;

        try {
            response = insert.execute();
        } catch (IOException e) {
            logger.error(e.getMessage());
            return;
        }

        // Print information from the API response.
        System.out.println("Inserted message id " + response.getId());
    }

    /**
     * Lists the channels of the credential's own account and returns the first one's title; an
     * account without a channel gives an empty list, so get(0) throws IndexOutOfBoundsException,
     * which checkPermissions catches.
     */
    private String getChannelName() throws IOException {

        ChannelListResponse channelListResponse = mService.channels()
                .list("id,snippet,statistics,contentDetails")
                .setMine(true).execute();

        return channelListResponse.getItems().get(0).getSnippet().getTitle();

    }

    @Override
    public void setChatAdapter(ChatAdapter adapter) {
        // Replaces the adapter set by the builder; events from then on go to the new one.
        chatAdapter = adapter;
    }

    @Override
    public ChatAdapter getChatAdapter() {
        return chatAdapter;
    }

    @Override
    public ChatSettings getChatBotSettings() {
        return chatSettings;
    }

    /**
     * Returns BigInteger.ZERO when there is no broadcast, a request fails or the video reports no
     * concurrent viewer count.
     */
    @Override
    public BigInteger getChannelViewersCount() {

        try {
            // Reuses the id cached by checkPermissions or an earlier call, so only the first call
            // that finds a broadcast needs the extra request.
            if (mVideoId == null) {
                mVideoId = getVideoId();
            }

            // Without a broadcast there is no video to ask about.
            if (mVideoId == null) {
                return BigInteger.ZERO;
            }

            VideoListResponse videoListResponse = mService.videos()
                    .list("liveStreamingDetails")
                    .setId(mVideoId)
                    .execute();

            // A video that is gone or is no live stream has no viewer count either.
            if (videoListResponse.getItems().isEmpty()
                    || videoListResponse.getItems().get(0).getLiveStreamingDetails() == null) {
                return BigInteger.ZERO;
            }

            BigInteger viewers = videoListResponse.getItems().get(0).getLiveStreamingDetails().getConcurrentViewers();

            if(viewers != null) {

                return viewers;
            }
        } catch (IOException ignored) {

        }

        return BigInteger.ZERO;
    }
}
