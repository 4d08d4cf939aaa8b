package ru.zalsano.ttchats.chats.core.chat_events;

import ru.zalsano.ttchats.chats.core.ChatEvent;
import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.EChatService;

/**
 *  Событие ChatBot'а.
 *  Возникает, когда к ChatBot'у прилетает новое сообщение
 */
public class ChatMessageEvent extends ChatEvent {

    /**
     * Holds the same mutable ChatMessage instance the bot passed in, so any listener's changes to
     * it are visible to later listeners.
     */
    private final ChatMessage mMessage;

    public ChatMessageEvent(Object source, EChatService chatService, ChatMessage message) {
        super(source, chatService);
        mMessage = message;
    }

    /**
     * Вызываем, что бы получить сообщение
     */
    public ChatMessage getMessage() {
        return mMessage;
    }

}
