/*
 * Tells chat event listeners that a user joined the chat and carries that user's name, which is
 * fixed at construction.
 */
package ru.zalsano.ttchats.chats.core.chat_events;

import ru.zalsano.ttchats.chats.core.ChatEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

/**
 * Событие ChatBot'а.
 * Возникает, когда пользователь подключается к чату
 */
public class ChatUserJoinEvent extends ChatEvent {
    private final String userName;

    public ChatUserJoinEvent(Object source, EChatService chatService, String userName) {
        super(source, chatService);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
