/*
 * Pairs the add-chat form with its presenter: the presenter takes settings through addNewChat and
 * answers the current view with a result or a timeout, plus a permission callback when a chat
 * needs one.
 */
package ru.zalsano.ttchats.app.activities.addchat;

import android.content.Context;

import java.util.List;

import ru.zalsano.ttchats.app.core.BasePresenter;
import ru.zalsano.ttchats.app.core.BaseView;
import ru.zalsano.ttchats.app.core.chat_service_events.AddChatResultEvent;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;

public interface AddChatContract {
    interface View extends BaseView<Presenter> {
        Context getViewContext();

        void onAddChatResult(AddChatResultEvent e);

        void onPermissionRequired(ChatExceptionEvent e);

        void onAddChatTimeout();
    }

    interface Presenter extends BasePresenter {
        List<EChatService> getAvailableChatsList();

        void setCurrentView(View view);

        void addNewChat(ChatSettings chatSettings);
    }
}
