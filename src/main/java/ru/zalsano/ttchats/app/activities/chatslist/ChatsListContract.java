/*
 * Pairs the chats-list view and presenter. The view adds nothing to BaseView, and the presenter
 * also supplies the launched chats.
 */
package ru.zalsano.ttchats.app.activities.chatslist;

import java.util.List;

import ru.zalsano.ttchats.app.core.BasePresenter;
import ru.zalsano.ttchats.app.core.BaseView;
import ru.zalsano.ttchats.app.core.ChatItem;

public interface ChatsListContract {

    interface View extends BaseView<Presenter> {

    }

    interface Presenter extends BasePresenter {

        List<ChatItem> getLaunchedChatsList();

    }

}
