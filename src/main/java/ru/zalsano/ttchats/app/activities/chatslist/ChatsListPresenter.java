/*
 * Supplies the chats-list view with launched chats, asking the App singleton afresh on each call.
 * start and stop do nothing, and the stored view is not otherwise used.
 */
package ru.zalsano.ttchats.app.activities.chatslist;

import android.support.annotation.NonNull;

import java.util.List;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.ChatItem;

public class ChatsListPresenter implements ChatsListContract.Presenter {
    private final ChatsListContract.View chatsListView;

    public ChatsListPresenter(@NonNull ChatsListContract.View chatsListView) {
        this.chatsListView = chatsListView;
    }


    // ChatsListContract.Presenter interface
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public List<ChatItem> getLaunchedChatsList() {
        return App.getInstance().getLaunchedChatsList();
    }



}
