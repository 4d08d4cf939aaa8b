/*
 * Declares the two sides of the message screen. The view shows loading state, appends messages and
 * applies text-size and list-size changes. The presenter supplies the message list and those
 * settings, sends messages and matches key words.
 */
package ru.zalsano.ttchats.app.activities.chats;

import java.util.List;

import ru.zalsano.ttchats.app.core.BasePresenter;
import ru.zalsano.ttchats.app.core.BaseView;
import ru.zalsano.ttchats.app.core.ChatMessageWrapper;
import ru.zalsano.ttchats.chats.core.ChatMessage;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface ChatsContract {

    interface View extends BaseView<Presenter> {

        void showLoadingProgress();

        void hideLoadingProgress();

        void updateContents();

        void changeChatMessagesTextSize(int newSize);

        void changeMaxChatMessagesListSize(int newSize);

        void appendChatMessage(ChatMessage msg);

        void onNetworkOffline();

        /**
         * Both sides expose auto-scroll, and ChatsActivity toggles it through the presenter on
         * each send press.
         */
        boolean isAutoScroll();

        void setAutoScroll(boolean autoScroll);
    }

    interface Presenter extends BasePresenter {

        void sendMessageToChat(ChatMessage chatMessage);

        List<ChatMessageWrapper> getMessagesList();

        int getMaxChatMessagesListSize();

        int getChatMessagesTextSize();

        boolean isTextContainsKeyWords(String text);

        boolean isAutoScroll();

        void setAutoScroll(boolean autoScroll);
    }
}
