/*
 * Base checked exception for chat bots that records which chat service raised it. Subclasses pick
 * a constructor with or without a message, and callers read the service back through the getter.
 */
package ru.zalsano.ttchats.chats.core.exceptions;

import ru.zalsano.ttchats.chats.core.EChatService;

/**
 * Базовый класс исключений для ChatBot'ов
 */
public abstract class ChatException extends Exception {

    private final EChatService chatService;

    public ChatException( EChatService chatService) {
        super();
        this.chatService = chatService;
    }

    public ChatException(String message, EChatService chatService) {
        super(message);
        this.chatService = chatService;
    }

    public EChatService getChatService() {
        return chatService;
    }
}
