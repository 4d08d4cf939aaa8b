/*
 * Keeps an ordered list of ChatListener subscribers and turns chat-bot callbacks into
 * notifications for them. Each fire method builds one event object, with this adapter as its
 * source, and hands that same object to every registered listener. Listeners are called in the
 * order they were added, on the thread that called fire. Subclasses must also accept an
 * EmoticonManager through injectEmoticonManager.
 */
package ru.zalsano.ttchats.chats.core;

import java.util.ArrayList;
import java.util.List;

import ru.zalsano.ttchats.chats.core.chat_events.ChatBotPermissionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatMessageEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatUserJoinEvent;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonManager;

public abstract class ChatAdapter {

    /*
     *  List of listeners, which subscribed to chat
     */
    private List<ChatListener> mChatListenersList;

    public ChatAdapter() {
        mChatListenersList = new ArrayList<>();
    }

    /*
     *  Notify subscribers about new message
     */
    public void fireChatMessage(IChatBot chatBot,
                                EChatService chatService,
                                ChatMessage message) {
        ChatMessageEvent event = new ChatMessageEvent(this,
                chatService,
                message);

        for (ChatListener chatListener : mChatListenersList) {
            chatListener.onChatMessage(event);
        }
    }

    /*
     * Notify subscribers about exception from ChatBot
     */
    public void fireChatException(IChatBot chatBot,
                                  EChatService chatService,
                                  Exception exception) {
        // The exception must not be null, because its message is read here; a null message is
        // passed on as null.
        ChatExceptionEvent event = new ChatExceptionEvent(this,
                chatService,
                exception,
                exception.getMessage());

        for (ChatListener chatListener : mChatListenersList) {
            chatListener.onChatException(event);
        }
    }

    /*
     * Notify subscribers about the result of starting the ChatBot
     */
    public void fireStartChatBotResult(IChatBot chatBot,
                                       EChatStartResult chatStartResult,
                                       ChatSettings chatSettings) {

        // Unlike the other fire methods, no event object is built here: the start result and
        // settings go to each listener unchanged.
        for (ChatListener chatListener : mChatListenersList)
            chatListener.onStartChatBotResult(chatStartResult,
                    chatSettings);
    }

    /*
     *  Notify subscribers about changes in permissions of ChatBot
     */
    public void firePermissionEvent(IChatBot chatBot,
                                    EChatService chatService,
                                    boolean isOperator) {
        ChatBotPermissionEvent chatBotEvent = new ChatBotPermissionEvent(this,
                chatService,
                isOperator);

        for (ChatListener chatListener : mChatListenersList) {
            chatListener.onChatBotPermissionEvent(chatBotEvent);
        }
    }

    /**
     * Builds one join event carrying the joined user's name and delivers it to each listener in
     * turn.
     */
    public void fireUserJoinChatEvent(IChatBot chatBot,
                                      EChatService chatService,
                                      String userName) {
        ChatUserJoinEvent event = new ChatUserJoinEvent(this,
                chatService,
                userName);

        for (ChatListener chatListener : mChatListenersList) {
            chatListener.onUserJoinChat(event);
        }
    }

    /*
     *  Add new ChatListener
     */
    public void addListener(ChatListener chatListener) {
        // Duplicates are kept, so a listener added twice is called twice per event. Every fire
        // method loops over this unsynchronized ArrayList. A listener that adds or removes
        // listeners from inside a callback therefore makes the running loop throw
        // ConcurrentModificationException.
        mChatListenersList.add(chatListener);
    }

    /*
     * Remove exist ChatListener
     */
    public void delListener(ChatListener chatListener) {
        // List.remove drops only the first match, so a listener added twice stays subscribed once
        // after one call. Removing a listener that is not present does nothing.
        mChatListenersList.remove(chatListener);
    }

    public ChatListener[] getListenersArr() {
        // Returns a snapshot array sized to the current list, so later add or delete calls do not
        // change it. With no listeners the array is empty.
        return mChatListenersList.toArray(new ChatListener[mChatListenersList.size()]);
    }

    public abstract void injectEmoticonManager(EmoticonManager emoticonManager);
}
