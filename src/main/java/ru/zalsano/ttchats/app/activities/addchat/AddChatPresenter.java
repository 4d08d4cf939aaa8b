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
    private boolean isTimerTicking = false;
    private Timer mTimer;
    /**
     * A no-argument Handler binds to the creating thread's looper. It is built in
     * AddChatActivity.onCreate, so the timeout reaches the view on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            view.onAddChatTimeout();
        }
    };

    @Override
    public void start() {
        logger.debug("start()");
        // The check is needed because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void stop() {
        logger.debug("stop()");
        EventBus.getDefault().unregister(this);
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
        // starting timeout timer
        isTimerTicking = true;
        mTimer = new Timer();
        // TimerTask runs on the Timer's own thread and hands off to mHandler. The delay is 15 *
        // 1000 = 15000 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                isTimerTicking = false;
                mHandler.obtainMessage().sendToTarget();
            }
        }, 15 * 1000);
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
