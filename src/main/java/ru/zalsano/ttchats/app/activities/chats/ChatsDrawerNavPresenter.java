/*
 * Feeds the drawer with the launched chats and their viewer counts.
 * fireRequestStreamsViewersCounts posts a request event on the default EventBus, and a response
 * event reaches onResponseStreamsViewersCounts on the main thread, but only while this presenter
 * is registered between start and stop. The handler copies each chat's count from the response map
 * into the shared launched list, then pushes that list to the view again.
 */
package ru.zalsano.ttchats.app.activities.chats;

import android.support.annotation.NonNull;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.ChatItem;
import ru.zalsano.ttchats.app.core.chat_service_events.RequestStreamsViewersCountEvent;
import ru.zalsano.ttchats.app.core.chat_service_events.ResponseStreamsViewersCountEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

public class ChatsDrawerNavPresenter implements ChatsDrawerNavContracts.Presenter {
    private static final Logger logger = LoggerFactory.getLogger(ChatsDrawerNavPresenter.class);

    private ChatsDrawerNavContracts.View mView;


    public ChatsDrawerNavPresenter(@NonNull ChatsDrawerNavContracts.View view) {
        mView = view;
    }

    @Override
    public void start() {
        logger.debug("start()");
        // Both the fragment's onResume and ChatsActivity's onRestart call start, and EventBus
        // throws if the same subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void stop() {
        logger.debug("stop()");
        // unsubscribing
        EventBus.getDefault().unregister(this);
    }

    // --- Commands ---

    @Override
    public void updateDrawerChatsList() {
        logger.debug("updateDrawerChatsList()");
        mView.updateDrawerChatsList(App.getInstance().getLaunchedChatsList());
    }

    @Override
    public void fireRequestStreamsViewersCounts() {
        logger.debug("fireRequestStreamsViewersCounts()");
        // Passes this presenter into the event. The call comes from a background AsyncTask in
        // ChatsActivity, not from the main thread.
        EventBus.getDefault().post(new RequestStreamsViewersCountEvent(this));
    }

// --- Handle responses from Broadcast ---

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponseStreamsViewersCounts (ResponseStreamsViewersCountEvent e) {
        logger.debug("onResponseStreamsViewersCounts()");
        List<ChatItem> launchedChatsList = App.getInstance().getLaunchedChatsList();

        Map<EChatService,BigInteger> viewersCountsMap = e.getViewersCountMap();
        for (int i = 0; i < launchedChatsList.size(); i++) {
            ChatItem launchedChatItem = launchedChatsList.get(i);
            logger.debug(launchedChatItem.getChatSettings() + ":" + launchedChatItem.getService());
            // A service missing from the map yields null, which is stored as that chat's count;
            // chats that share a service all get the same value.
            launchedChatItem.setViewersCount(viewersCountsMap.get(launchedChatItem.getService()));
        }
        updateDrawerChatsList();
    }
}
