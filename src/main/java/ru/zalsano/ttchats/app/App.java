/*
 * Holds the process-wide state of the chat app and turns UI calls into EventBus events for
 * ChatsService. onCreate stores the single instance, then initApp builds the chat lists, registers
 * for events, binds ChatsService, and either loads preferences or posts a sticky offline event.
 * The available list holds services not yet launched: addActiveChat moves a service out of it and
 * fireRemoveChatEvent puts it back. While appSettings reports that preferences are loading, the
 * subscriber methods add each returned chat as active and start chats that need no bot permission.
 * The settings getters and setters pass straight through to appSettings.
 */
package ru.zalsano.ttchats.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.app.core.AppSettings;
import ru.zalsano.ttchats.app.core.ChatItem;
import ru.zalsano.ttchats.app.core.ChatMessageWrapper;
import ru.zalsano.ttchats.app.core.ChatsService;
import ru.zalsano.ttchats.app.core.app_events.AppNetworkOfflineEvent;
import ru.zalsano.ttchats.app.core.app_events.AppPrefsLoadedEvent;
import ru.zalsano.ttchats.app.core.app_events.AppPrefsLoadingEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.AddChatEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.AddChatResultEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.RemoveChatEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.SendMessageChatEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.StatusChangeChatEvent;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.chat_events.ChatBotPermissionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;

public final class App extends Application {
    private static final Logger logger = LoggerFactory.getLogger(App.class);

    // App fields

    private static App instance = null;
    /**
     * Created in initApp, so every pass-through method below needs onCreate to have run first.
     */
    private AppSettings appSettings;
    /**
     * Services that can still be added, in the order initApp adds them: TWITCH, GOODGAME, YOUTUBE.
     * Unlike the other two lists, it is a plain list.
     */
    private List<EChatService> availableChatsList;
    /**
     * Wrapped as a synchronized list in initApp, because event handlers reach it from other
     * threads.
     */
    private List<ChatItem> launchedChatsList;
    private List<ChatMessageWrapper> messagesList;

    // binding fields

    private boolean mBound;
    /**
     * Stays null until onServiceConnected runs, and binding is asynchronous, so it is still null
     * for a while after onCreate.
     */
    private ChatsService mChatsService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.debug("TRIGGERED!");
            // We've bound to ChatsService, cast the IBinder and get ChatsService instance
            ChatsService.ChatsBinder binder = (ChatsService.ChatsBinder) service;
            mChatsService = binder.getService();
            // mBound becomes true only after mChatsService is set, so a caller that checks mBound
            // first always finds a service.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and mChatsService keeps the old reference, so every use of
            // it below is guarded by mBound.
            mBound = false;
        }
    };

    // static methods

    public static synchronized App getInstance() {
        // Returns null before onCreate has run.
        return instance;
    }

    // private methods

    private void initApp() {
        logger.debug("initApp()");
        launchedChatsList = Collections.synchronizedList(new ArrayList<ChatItem>());
        availableChatsList = new ArrayList<>();
        availableChatsList.add(EChatService.TWITCH);
        availableChatsList.add(EChatService.GOODGAME);
        availableChatsList.add(EChatService.YOUTUBE);
        messagesList = Collections.synchronizedList(new ArrayList<ChatMessageWrapper>());
        // Registering here lets the three @Subscribe methods at the end receive events. Under
        // EventBus's default thread mode they run on whichever thread posts.
        EventBus.getDefault().register(this);

        Intent callService = new Intent(this, ChatsService.class);
        // BIND_AUTO_CREATE creates ChatsService if it is not running. The connection callback
        // arrives later on the main thread, so mChatsService is still null when initApp returns.
        this.bindService(callService, mConnection, Context.BIND_AUTO_CREATE);
        // mount AppSettings and read app settings from preferences
        appSettings = new AppSettings(getApplicationContext());
        // With no connection, preferences are not loaded at all, and only the sticky offline event
        // is posted for later subscribers.
        if (isNetworkOnline()) {
            appSettings.loadPreferences();
        } else {
            fireAppNetworkOfflineEvent();
        }
    }

    public boolean isServiceBound() {
        return mBound;
    }

    public boolean isServiceStarted() {
        // The && short-circuits, so mChatsService is never touched before the service is bound.
        return mBound && mChatsService.isStarted();
    }

    private boolean isNetworkOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // When there is no active network, getActiveNetworkInfo gives null, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public List<EChatService> getAvailableChatsList() {
        // Returns the field itself, so changes made by addActiveChat and fireRemoveChatEvent show
        // to whoever holds it, such as the add-chat spinner adapter.
        return availableChatsList;
    }

    public List<ChatItem> getLaunchedChatsList() {
        return launchedChatsList;
    }

    // events firing methods

    public void fireAddChatEvent(ChatSettings chatSettings) {
        EventBus.getDefault().post(new AddChatEvent(this, chatSettings));
    }

    public void addActiveChat(ChatItem chatItem) {
        launchedChatsList.add(chatItem);
        // Removing the service keeps it from being offered again while it runs. remove(Object)
        // drops only the first match and does nothing if the service is absent.
        availableChatsList.remove(chatItem.getService());
    }

    public void changeChatState(EChatService service) {
        // Each launched chat of the service gets its own event carrying that chat's current active
        // flag. If no chat matches, nothing is posted.
        for (ChatItem chat : launchedChatsList) {
            if (chat.getService() == service) {
                EventBus.getDefault().post(new StatusChangeChatEvent(this, service, chat.isActive()));
            }
        }
    }

    public void fireSendChatMessageEvent(String message, ArrayList<EChatService> chatServicesList) {
        EventBus.getDefault().post(new SendMessageChatEvent(this, message, chatServicesList));
    }

    public void fireRemoveChatEvent(EChatService chatService) {
        // The service goes back on the available list before the removal event is posted, so it
        // can be picked again.
        availableChatsList.add(chatService);
        EventBus.getDefault().post(new RemoveChatEvent(this, chatService));
    }

    public void fireStartChatEvent(EChatService chatService) {
        // Always asks for the active state true, unlike changeChatState, which passes the chat's
        // own flag.
        EventBus.getDefault().post(new StatusChangeChatEvent(this, chatService, true));
    }

    public void fireAppPrefsLoadingEvent() {
        // EventBus keeps sticky posts, so a screen that registers later still gets the latest
        // loading, loaded or offline event.
        EventBus.getDefault().postSticky(new AppPrefsLoadingEvent(this));
    }

    public void fireAppPrefsLoadedEvent() {
        EventBus.getDefault().postSticky(new AppPrefsLoadedEvent(this));
    }

    private void fireAppNetworkOfflineEvent() {
        EventBus.getDefault().postSticky(new AppNetworkOfflineEvent(this));
    }

    // overriding methods

    @Override
	public final void onCreate() {
        logger.debug("onCreate()");
        super.onCreate();
        // Set before initApp(), whose settings loading runs on its own thread and reaches for it.
        instance = this;
        initApp();
    }

    public void pauseService() {
        // Without a bound service the call does nothing.
        if (mBound) {
            mChatsService.pause();
        }
    }

    public void resumeService() {
        // Same guard as pauseService.
        if (mBound) {
            mChatsService.resume();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void wipeChatSettings(EChatService service) {
        appSettings.wipeChatSettings(service);
    }

    public void saveChatSettings(ChatSettings chatSettings) {
        appSettings.saveChatSettings(chatSettings);
    }

    public List<String> getUserKeyWordsList() {
        return appSettings.getUserKeyWordsList();
    }

    public void setUserKeyWordsList(List<String> userKeyWordsList) {
        appSettings.setUserKeyWordsList(userKeyWordsList);
    }

    public List<ChatMessageWrapper> getMessagesList() {
        return messagesList;
    }

    public int getMaxChatMessagesListSize() {
        return appSettings.getMaxChatMessagesListSize();
    }

    public void setMaxChatMessagesListSize(int newSize) {
        appSettings.setMaxChatMessagesListSize(newSize);
    }

    public int getChatMessagesTextSize() {
        return appSettings.getChatMessagesTextSize();
    }

    public void setChatMessagesTextSize(int textSize) {
        appSettings.setChatMessagesTextSize(textSize);
    }

    public EncryptedPreferences getEncryptedPreferences() {
        return appSettings.getEncryptedPreferences();
    }

    @Subscribe
    public void onChatBotPermissionEvent(ChatBotPermissionEvent chatBotPermissionEvent) {
        // Acts only while appSettings reports loading. Outside that window, AddChatPresenter
        // handles these events during its own add flow.
        if (appSettings.isPrefsLoading()) {
            logger.debug("started");
            if (!chatBotPermissionEvent.isPermissionRequired()) {
                fireStartChatEvent(chatBotPermissionEvent.getChatService());
            }
        }
    }

    @Subscribe
    public void onAddChatResult(AddChatResultEvent addChatResultEvent) {
        if (appSettings.isPrefsLoading()) {
            logger.debug("started");
            // Each result that arrives during loading becomes an active launched chat, and
            // addActiveChat takes its service off the available list.
            addActiveChat(new ChatItem(addChatResultEvent.getChatSettings(), true));
            appSettings.updateLoading();
        }
    }

    @Subscribe
    public void onChatExceptionEvent(ChatExceptionEvent chatExceptionEvent) {
        // A chat error marks every launched chat of that service inactive. It comes on a chat's
        // thread, so the list is held while it is walked.
        synchronized (launchedChatsList) {
            for (ChatItem chatItem : launchedChatsList) {
                if (chatItem.getService() == chatExceptionEvent.getChatService()) {
                    chatItem.setActive(false);
                }
            }
        }
    }
}
