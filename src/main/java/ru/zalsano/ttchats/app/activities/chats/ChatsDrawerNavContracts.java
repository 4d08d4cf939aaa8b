/*
 * Declares the drawer's view, which displays a list of chat items, and its presenter, which pushes
 * that list and fires the viewers-count request whose answer later refreshes it.
 */
package ru.zalsano.ttchats.app.activities.chats;

import java.util.List;

import ru.zalsano.ttchats.app.core.BasePresenter;
import ru.zalsano.ttchats.app.core.BaseView;
import ru.zalsano.ttchats.app.core.ChatItem;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface ChatsDrawerNavContracts {

    interface View extends BaseView<Presenter> {

        void updateDrawerChatsList(List<ChatItem> chatsList);
    }

    interface Presenter extends BasePresenter {

        void updateDrawerChatsList();

        void fireRequestStreamsViewersCounts();
    }
}
