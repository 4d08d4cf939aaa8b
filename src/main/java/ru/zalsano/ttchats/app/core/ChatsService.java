/*
 * Background Android service that owns the chat bots through the ChatsManager singleton and
 * connects them to the rest of the app over the default EventBus. Commands arrive as bus events
 * (add, start or stop, remove, viewer count request, send message) and become ChatsManager calls.
 * Bot callbacks arrive through the ChatListener and IApiCallResultListener methods and are posted
 * back onto the bus. onCreate registers with both the bus and ChatsManager, and onDestroy undoes
 * that. pause and resume stop or start every chat while leaving or rejoining the bus, so they must
 * alternate. Clients reach the instance through ChatsBinder.
 */
package ru.zalsano.ttchats.app.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.math.BigInteger;
import java.util.EventObject;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.app.core.chat_service_events.AddChatEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.AddChatResultEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.RemoveChatEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.RequestStreamsViewersCountEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.ResponseStreamsViewersCountEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.SendMessageChatEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.StatusChangeChatEvent;
import ru.zalsano.ttchats.chats.core.ChatListener;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.ChatsManager;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.IApiCallResultListener;
import ru.zalsano.ttchats.chats.core.IChatBot;
import ru.zalsano.ttchats.chats.core.chat_events.ChatBotPermissionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatMessageEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatUserJoinEvent;
import ru.zalsano.ttchats.chats.goodgame.GoodgameAdapter;
import ru.zalsano.ttchats.chats.goodgame.GoodgameBot;
import ru.zalsano.ttchats.chats.goodgame.GoodgameChatSettings;
import ru.zalsano.ttchats.chats.twitch.TwitchAdapter;
import ru.zalsano.ttchats.chats.twitch.TwitchChatSettings;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;
import ru.zalsano.ttchats.chats.youtube.YoutubeAdapter;
import ru.zalsano.ttchats.chats.youtube.YoutubeBot;
import ru.zalsano.ttchats.chats.youtube.YoutubeChatSettings;

public class ChatsService extends Service implements ChatListener, IApiCallResultListener {

    private static final Logger logger = LoggerFactory.getLogger(ChatsService.class);

    /**
     * Set in onCreate; nothing here sets it back to false.
     */
    private boolean isStarted = false;

    /**
     * Returned from every onBind.
     */
    private ChatsBinder mBinder = new ChatsBinder();

    /**
     * Wraps the settings in a service-specific adapter that reports to this service, builds the
     * bot and registers it under its service with ChatsManager. Settings of any other class are
     * ignored.
     */
    private void addChatBot(ChatSettings chatSettings) {
        logger.debug(chatSettings.getChatService().toString());

        if (chatSettings instanceof TwitchChatSettings) {

            TwitchChatSettings twitchChatSettings = (TwitchChatSettings) chatSettings;

            TwitchAdapter twitchAdapter = new TwitchAdapter();
            twitchAdapter.addListener(this);
            // The Twitch adapter carries the show-on-join choice from the stored settings.
            twitchAdapter.setShowOnJoinEvent(twitchChatSettings.isShowOnJoin());

            TwitchIRCBot.TwitchBotBuilder twitchBotBuilder = new TwitchIRCBot.TwitchBotBuilder(twitchChatSettings);
            twitchBotBuilder.setChatAdapter(twitchAdapter);
            IChatBot twitchBot = twitchBotBuilder.build();

            ChatsManager.getInstance().addChatBot(EChatService.TWITCH, twitchBot);
        }
        else if(chatSettings instanceof  GoodgameChatSettings) {
            GoodgameChatSettings goodgameChatSettings = (GoodgameChatSettings) chatSettings;

            // The Goodgame server address is set on the settings before the bot is built from
            // them.
            goodgameChatSettings.setServerAddr(GoodgameBot.GG_WS_URL);

            GoodgameAdapter ggBotAdapter = new GoodgameAdapter();
            ggBotAdapter.addListener(this);

            GoodgameBot.GoodgameBotBuilder ggBotBuilder = new GoodgameBot.GoodgameBotBuilder(goodgameChatSettings);
            IChatBot goodgameBot = ggBotBuilder.build();
            // Unlike the other two, the Goodgame adapter is attached to the built bot rather than
            // through the builder.
            goodgameBot.setChatAdapter(ggBotAdapter);

            ChatsManager.getInstance().addChatBot(EChatService.GOODGAME, goodgameBot);
        }
        else if (chatSettings instanceof YoutubeChatSettings) {
            YoutubeChatSettings youtubeChatSettings = (YoutubeChatSettings) chatSettings;

            YoutubeAdapter youtubeAdapter = new YoutubeAdapter();
            youtubeAdapter.addListener(this);

            YoutubeBot.YoutubeBotBuilder youtubeBotBuilder = new YoutubeBot.YoutubeBotBuilder(youtubeChatSettings);
            youtubeBotBuilder.setChatAdapter(youtubeAdapter);
            IChatBot youtubeBot = youtubeBotBuilder.build();

            ChatsManager.getInstance().addChatBot(EChatService.YOUTUBE, youtubeBot);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn("onCreate()");

        // Registering here lets the @Subscribe handlers below receive commands; ChatsManager gets
        // this service as its result callback.
        EventBus.getDefault().register(this);
        ChatsManager.getInstance().registerCallBack(this);
        isStarted = true;
    }


    @Override
    public void onStartChatBotResult(EChatStartResult result, ChatSettings chatService) {
        logger.debug("onStartChatBotResult(): " + result);
        EventBus.getDefault().post(new AddChatResultEvent(this, chatService, result));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Stops every chat and leaves the bus; commands posted while paused are not delivered here.
     */
    public void pause() {
        logger.warn("pause()");
        ChatsManager.getInstance().stopAllChats();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Restarts all chats and rejoins the bus. EventBus rejects registering a subscriber twice, so
     * call this only after pause.
     */
    public void resume() {
        logger.warn("resume()");
        ChatsManager.getInstance().startAllChats();
        EventBus.getDefault().register(this);
    }

    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDestroy() {
        logger.warn("onDestroy()");
        // Stops the chats before detaching from the bus and from ChatsManager.
        ChatsManager.getInstance().stopAllChats();
        EventBus.getDefault().unregister(this);
        ChatsManager.getInstance().removeCallBack(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("onStartCommand()");

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here.
        return START_STICKY;
    }

    /**
     * All bot callbacks are posted onto the default bus through this method.
     */
    private void fireEventInBus(EventObject e) {
        EventBus.getDefault().post(e);
    }

    @Override
    public void onChatMessage(ChatMessageEvent e) {
        fireEventInBus(e);
    }

    @Override
    public void onChatException(ChatExceptionEvent e) {
        // A recoverable authorization error (user consent needed) is passed on while the bot keeps
        // running. Any other error first stops that service's bot and is then passed on.
        if(e.getEventException() instanceof UserRecoverableAuthIOException) {
            logger.warn("Handle UserRecoverableAuthIOException");
            fireEventInBus(e);
        }
        else {
            logger.error("Error with chat-bot: " + e.getChatService().toString(), e.getEventException());
            ChatsManager.getInstance().stopChatBot(e.getChatService());
            fireEventInBus(e);
        }
    }

    @Override
    public void onUserJoinChat(ChatUserJoinEvent e) {
        logger.debug("Joined to Twitch chat: " + e.getUserName());
        fireEventInBus(e);
    }

    @Override
    public void onStreamViewersCount(Map<EChatService, BigInteger> viewersCountMap) {
        logger.debug("onStreamViewersCount()");
        ResponseStreamsViewersCountEvent e = new ResponseStreamsViewersCountEvent(this, viewersCountMap);
        fireEventInBus(e);
    }

    @Override
    public void onChatBotPermissionEvent(ChatBotPermissionEvent e) {
        logger.debug("Permission need? " + e.isPermissionRequired());
        fireEventInBus(e);
    }

    @Subscribe
    public void onAddChatToService(AddChatEvent addChatEvent) {
        logger.debug(addChatEvent.getChatSettings().toString());
        addChatBot(addChatEvent.getChatSettings());
    }

    @Subscribe
    public void onChangeChatStatus(StatusChangeChatEvent statusChangeChatEvent) {
        logger.debug("onChangeChatStatus():");
        // True starts the service's bot, and false stops it.
        if(statusChangeChatEvent.getStatus()) {
            ChatsManager.getInstance().startChatBot(statusChangeChatEvent.getService());
        }
        else {
            ChatsManager.getInstance().stopChatBot(statusChangeChatEvent.getService());
        }
    }

    @Subscribe
    public void onRemoveChatService(RemoveChatEvent removeChatEvent) {
        logger.debug("onRemoveChatService():");
        ChatsManager.getInstance().removeChatBot(removeChatEvent.getService());
    }

    @Subscribe
    public void onRequestAllStreamsViewersCount(RequestStreamsViewersCountEvent requestStreamViewersCountEvent) {
        logger.debug("onRequestAllStreamViewersCount()");
        ChatsManager.getInstance().requestAllStreamsViewersCount();
    }

    @Subscribe
    public void sendChatMessage(SendMessageChatEvent sendMessageChatEvent) {
        logger.debug("sendChatMessage():");

        // Queues the same message to each listed service in order; an empty list sends nothing.
        for(EChatService service: sendMessageChatEvent.getChatsToSend()) {
            ChatsManager.getInstance().putMessageToChat(service, sendMessageChatEvent.getMessage());
        }
    }

    /**
     * Binder handed to bound clients; getService returns the running service itself.
     */
    public class ChatsBinder extends Binder {
        public ChatsService getService() {
            // Return this instance of ChatsService so clients can call public methods
            return ChatsService.this;
        }
    }

}
