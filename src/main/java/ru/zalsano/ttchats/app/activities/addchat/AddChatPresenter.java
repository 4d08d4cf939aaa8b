package ru.zalsano.ttchats.app.activities.addchat;

import android.os.Handler;
import android.os.Message;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.chat_service_events.AddChatResultEvent;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.chat_events.ChatBotPermissionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;

/**
 * Sends add-chat requests through App and waits up to 15 s for a result before telling the current
 * view it timed out.
 */
public class AddChatPresenter implements AddChatContract.Presenter {
    private static final Logger logger = LoggerFactory.getLogger(AddChatPresenter.class);

    private AddChatContract.View view;
    private volatile boolean isTimerTicking = false;
    private Timer mTimer;
    /**
     * A no-argument Handler binds to the creating thread's looper. It is built in
     * AddChatActivity.onCreate, so the timeout reaches the view on the main thread. The flag is
     * cleared there too, as for results, so a view never gets both a result and the timeout.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isTimerTicking) {
                isTimerTicking = false;
                view.onAddChatTimeout();
            }
        }
    };

    /**
     * Runs on the Timer's own thread and hands off to mHandler.
     */
    private class AddChatTimeoutTask extends TimerTask {
        @Override
        public void run() {
            mHandler.obtainMessage().sendToTarget();
        }
    }

    @Override
    public void start() {
        logger.debug("start()");
        // The check is needed because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // A pending add gets its timeout window again once the screen is back.
        if (isTimerTicking) {
            mTimer = new Timer();
            mTimer.schedule(new AddChatTimeoutTask(), 15 * 1000);
        }
    }

    @Override
    public void stop() {
        logger.debug("stop()");
        EventBus.getDefault().unregister(this);
        // No timeout reaches a stopped screen; start() sets it again.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public List<EChatService> getAvailableChatsList() {
        return App.getInstance().getAvailableChatsList();
    }

    @Override
    public void setCurrentView(AddChatContract.View view) {
        this.view = view;
    }

    @Override
    public void addNewChat(ChatSettings chatSettings) {
        logger.debug("addNewChat()");
        App.getInstance().fireAddChatEvent(chatSettings);
        // starting timeout timer; an earlier request's timer goes, so only this one times out
        if (mTimer != null) {
            mTimer.cancel();
        }
        isTimerTicking = true;
        mTimer = new Timer();
        // The delay is 15 * 1000 = 15000 ms.
        mTimer.schedule(new AddChatTimeoutTask(), 15 * 1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddChatResultEvent(AddChatResultEvent addChatResultEvent) {
        // Only the first result while the timer runs is delivered; clearing the flag drops later
        // ones.
        if (isTimerTicking) {
            logger.warn("onAddChatResultEvent()");
            view.onAddChatResult(addChatResultEvent);
            // if chat was successfully added we save his settings
            if (addChatResultEvent.getResult() == EChatStartResult.SUCCESS) {
                // Settings are persisted only when the chat started successfully.
                App.getInstance().saveChatSettings(addChatResultEvent.getChatSettings());
            }
            isTimerTicking = false;
            // Cancelling stops the pending timeout from reaching the view.
            mTimer.cancel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatExceptionEvent(ChatExceptionEvent chatExceptionEvent) {
        // Only a recoverable Google auth error during a pending add asks the view for permission.
        if (isTimerTicking && chatExceptionEvent.getEventException() instanceof UserRecoverableAuthIOException) {
            view.onPermissionRequired(chatExceptionEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatBotPermissionEvent(ChatBotPermissionEvent chatBotPermissionEvent) {
        if (isTimerTicking && !chatBotPermissionEvent.isPermissionRequired()) {
            // The chat is started right away when no bot permission is needed.
            App.getInstance().fireStartChatEvent(chatBotPermissionEvent.getChatService());
        }
    }
}
