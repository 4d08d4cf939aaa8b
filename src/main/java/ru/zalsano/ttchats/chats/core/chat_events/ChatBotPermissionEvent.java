package ru.zalsano.ttchats.chats.core.chat_events;

import ru.zalsano.ttchats.chats.core.ChatEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

/**
 * Событие ChatBot'а.
 * Возникает, когда ChatBot запрашивает разрешение
 * в любой момент работы сервиса
 */
public class ChatBotPermissionEvent extends ChatEvent {
    /**
     * Fixed at construction; listeners read it through isPermissionRequired().
     */
    private final boolean isRequired;

    public ChatBotPermissionEvent(Object source, EChatService chatService, boolean isRequired) {
        super(source, chatService);
        this.isRequired = isRequired;
    }

    public boolean isPermissionRequired() {
        return isRequired;
    }


}
