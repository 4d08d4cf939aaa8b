/*
 * Turns chat-layer events received over EventBus into ChatMessage objects and hands them to the
 * view. It also turns app events about preference loading and network loss into view calls. Events
 * arrive only between start and stop. The three app events are sticky, so one posted before start
 * is still delivered on registration and is then removed so it is not handled again. The presenter
 * also keeps the set of chat services that outgoing messages go to, and serves the view the list,
 * cap and text size held by App.
 */
package ru.zalsano.ttchats.app.activities.chats;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.ChatMessageWrapper;
import ru.zalsano.ttchats.app.core.app_events.AppNetworkOfflineEvent;
import ru.zalsano.ttchats.app.core.app_events.AppPrefsLoadedEvent;
import ru.zalsano.ttchats.app.core.app_events.AppPrefsLoadingEvent;
import ru.zalsano.ttchats.chats.core.ChatEvent;
import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.MessageAuthor;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatMessageEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatUserJoinEvent;

/**
 * Chats presenter
 */
public class ChatsPresenter
    implements ChatsContract.Presenter {
    private static final String USER_JOINED_TO_TWITCH_CHAT = "Joined to Twitch chat.";
    private static final Logger logger = LoggerFactory.getLogger(ChatsPresenter.class);

    @NonNull
    private final ChatsContract.View mChatsView;
    /**
     * Services the next outgoing message goes to; every add is guarded, so each service appears at
     * most once.
     */
    private ArrayList<EChatService> mChatsToSend = new ArrayList<>();
    /**
     * Set to true by the selecting methods and cleared only by clearChatsToSend; isAnyChatSelected
     * returns this flag rather than checking the list.
     */
    private boolean mAnyChatSelected;


    public ChatsPresenter(@NonNull ChatsContract.View chatsView) {
        mChatsView = chatsView;
        mAnyChatSelected = false;
    }
    private void processChatEvent(ChatEvent e) {
        // Regular messages pass through unchanged. A user join becomes a message authored by the
        // joining user with a fixed text, and a chat error becomes a message whose author name is
        // the service itself. Any other ChatEvent type is ignored.
        if (e instanceof ChatMessageEvent) {
            ChatMessageEvent chatMessageEvent = (ChatMessageEvent) e;
            sendMessageToChat(chatMessageEvent.getMessage());
        } else if (e instanceof ChatUserJoinEvent) {
            ChatUserJoinEvent chatOnJoinEvent = (ChatUserJoinEvent) e;
            sendMessageToChat(
                    new ChatMessage(new MessageAuthor(chatOnJoinEvent.getUserName()),
                                    USER_JOINED_TO_TWITCH_CHAT,
                                    chatOnJoinEvent.getChatService(),
                                    null)
            );
        } else if (e instanceof ChatExceptionEvent) {
            sendMessageToChat(
                    new ChatMessage(
                            // В случае ошибки в чате автором сообщения выводим его сервис
                            new MessageAuthor(e.getChatService().toString()),
                            App.getInstance().getString(R.string.msg_chatbot_error),
                            e.getChatService(),
                            null)
            );
        }
    }
    @Override
    public void start() {
        logger.debug("start()");
        // The guard lets onResume call start repeatedly without a second registration, which
        // EventBus would reject with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    @Override
    public void stop() {
        logger.debug("stop()");
        EventBus.getDefault().unregister(this);
    }
    // Добавляем сообщение в список сообщений для RecyclerView
    @Override
    public void sendMessageToChat(ChatMessage chatMessage) {
        logger.debug("sendMessageToChat(): " + chatMessage.toString());
        mChatsView.appendChatMessage(chatMessage);
    }
    // Отправка сообщения в выбранные чаты
    public void sendMessage(String message) {
        logger.debug("sendMessage():");
        // Sends to whatever services are selected at the moment; an empty selection is passed on
        // as well.
        App.getInstance()
                    .fireSendChatMessageEvent(message, mChatsToSend);
    }
    @Override
    public void setAutoScroll(boolean flag) {
        mChatsView.setAutoScroll(flag);
    }
    @Override
    public boolean isAutoScroll(){
        return mChatsView.isAutoScroll();
    }
    @Override
    public boolean isTextContainsKeyWords(String text) {
        // Each keyword from the user's settings is tested as a case-sensitive substring, and the
        // loop stops at the first hit. Empty text or an empty keyword list gives false. Example:
        // the keyword "hi" matches "this".
        if (!text.isEmpty()) {
            List<String>
                    userSettingsKeyWordsList = App.getInstance()
                    .getUserKeyWordsList();

            for (String keyWord : userSettingsKeyWordsList) {
                if (text.contains(keyWord)) {
                    return true;
                }
            }
        }
        return false;
    }
    public void clearChatsToSend() {
        mChatsToSend.clear();
        mAnyChatSelected = false;
    }
    public void setChatToSendAll() {
        logger.debug("setChatToSendAll():");
        // Adds every EChatService value not already present, so earlier selections are kept and no
        // duplicates arise.
        for (EChatService service: EChatService.values()) {
            if(!mChatsToSend.contains(service)) {
                mChatsToSend.add(service);
            }
        }
        mAnyChatSelected = true;
    }
    public void setChatToSend(EChatService chatToSend) {
        // Clearing first makes this service the only selection, unlike loadChatToSend, which adds
        // to the existing ones.
        clearChatsToSend();
        logger.debug("setChatToSend(" + chatToSend + ")");
        if(!mChatsToSend.contains(chatToSend)) {
            mChatsToSend.add(chatToSend);
        }
        mAnyChatSelected = true;
    }
    public void loadChatToSend(EChatService chatToSend) {
        if(!mChatsToSend.contains(chatToSend)) {
            mChatsToSend.add(chatToSend);
        }
        mAnyChatSelected = true;
    }
    public boolean isAnyChatSelected() {
        return mAnyChatSelected;
    }
    public boolean isChatSelected(EChatService chatService) {
        return mChatsToSend.contains(chatService);
    }
    @Override
    public List<ChatMessageWrapper> getMessagesList() {
        return App.getInstance().getMessagesList();
    }
    @Override
    public int getMaxChatMessagesListSize() {
        return App.getInstance().getMaxChatMessagesListSize();
    }
    @Override
    public int getChatMessagesTextSize() {
        return App.getInstance().getChatMessagesTextSize();
    }
    // Подписки на события EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatEvent(ChatEvent e) {
        // Delivered on the main thread, so the view calls reached from processChatEvent can update
        // widgets directly.
        processChatEvent(e);
    }
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAppPrefsLoadingEvent(AppPrefsLoadingEvent e) {
        logger.debug("showing progressbar");
        mChatsView.showLoadingProgress();
        // Removing the sticky event keeps it from being replayed on the next registration, for
        // example when start runs again after returning from another screen.
        EventBus.getDefault().removeStickyEvent(e);
    }
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAppPrefsLoadedEvent(AppPrefsLoadedEvent e) {
        logger.debug("hiding progressbar");
        // The dialog goes away first, then the newly loaded cap and text size are pushed to the
        // view, and finally the activity's bottom toolbar is rebuilt.
        mChatsView.hideLoadingProgress();
        mChatsView.changeMaxChatMessagesListSize(getMaxChatMessagesListSize());
        mChatsView.changeChatMessagesTextSize(getChatMessagesTextSize());
        mChatsView.updateContents();
        EventBus.getDefault().removeStickyEvent(e);
    }
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAppNetworkOfflineEvent(AppNetworkOfflineEvent e) {
        logger.debug("network offline");
        // As in the other sticky handlers, the event is removed once it has been handled.
        mChatsView.onNetworkOffline();
        EventBus.getDefault().removeStickyEvent(e);
    }
}
