/*
 * A chat exception tagged with its chat service; one constructor leaves the message unset, the
 * other passes text to the base exception.
 */
package ru.zalsano.ttchats.chats.core.exceptions;

import ru.zalsano.ttchats.chats.core.EChatService;

public class ChatBotAlreadyStartedException extends ChatException {
    public ChatBotAlreadyStartedException(EChatService chatService) {
        super(chatService);
    }

    public ChatBotAlreadyStartedException(String message, EChatService chatService) {
        super(message, chatService);
    }
}
