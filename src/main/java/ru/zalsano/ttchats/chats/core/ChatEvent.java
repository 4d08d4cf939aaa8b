package ru.zalsano.ttchats.chats.core;

import java.util.EventObject;

/**
 * Base for chat events. The source is the adapter that fired the event, and the service says where
 * it came from.
 */
public class ChatEvent extends EventObject {
    /*
     *  Chat service type
     *  @see {@link EChatService}
     */
    private final EChatService chatService;

    public ChatEvent(Object source, EChatService chatService) {
        super(source);
        this.chatService = chatService;
    }

    /*
     * Return ChatService type
     * @see {@link EChatService}
     */
    public EChatService getChatService() {
        return chatService;
    }
}
