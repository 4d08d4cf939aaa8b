package ru.zalsano.ttchats.app.core;

import ru.zalsano.ttchats.chats.core.ChatMessage;

/**
 * @see ChatMessage wrapper for indicate on the contains any of the keywords
 */
public class ChatMessageWrapper {
    /**
     * The keyword flag is fixed when the wrapper is built and never recomputed from the message.
     */
    private final ChatMessage chatMessage;
    private final boolean isContainKeyWords;

    public ChatMessageWrapper(ChatMessage chatMessage, boolean isContainKeyWords) {
        this.chatMessage = chatMessage;
        this.isContainKeyWords = isContainKeyWords;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public boolean isContainKeyWords() {
        return isContainKeyWords;
    }
}
