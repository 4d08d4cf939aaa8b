/*
 * Callback contract for chat subscribers. ChatAdapter calls the message, exception, start-result,
 * permission and join methods, each with an event object or with the raw start result and
 * settings. onStreamViewersCount takes the same per-service count map that ChatsManager hands to
 * IApiCallResultListener.
 */
package ru.zalsano.ttchats.chats.core;

import java.math.BigInteger;
import java.util.Map;

import ru.zalsano.ttchats.chats.core.chat_events.ChatBotPermissionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatMessageEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatUserJoinEvent;

public interface ChatListener {
    /*
     *  New message in chat
     */
    void onChatMessage(ChatMessageEvent event);

    /*
     *  Exception from ChatBot
     */
    void onChatException(ChatExceptionEvent event);

    /*
     * Result of starting the ChatBot
     */
    void onStartChatBotResult(EChatStartResult chatStartResult, ChatSettings chatSettings);

    /*
     *  Bot permissions changed
     */
    void onChatBotPermissionEvent(ChatBotPermissionEvent event);

    void onUserJoinChat(ChatUserJoinEvent event);

    void onStreamViewersCount(Map<EChatService, BigInteger> mapViewerCount);
}
