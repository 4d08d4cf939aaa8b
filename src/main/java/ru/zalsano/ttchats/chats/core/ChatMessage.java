/*
 * Holds one chat line: its author, text and source service, which are fixed at construction, plus
 * a list of emoticon tokens that may be null and can be replaced later.
 */
package ru.zalsano.ttchats.chats.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.zalsano.ttchats.chats.core.emoticons.EmoticonToken;

public class ChatMessage {
    private final MessageAuthor messageAuthor;
    private final String text;
    private final EChatService chatService;
    /**
     * The only mutable field. It is null when the message was built without emote data, and
     * setEmotesInMessage can replace it after construction.
     */
    private List<EmoticonToken> emotesInMessage;

    public ChatMessage(@NonNull final MessageAuthor author, @NonNull final String text,
                       @NonNull final EChatService chatService,
                       @Nullable List<EmoticonToken> emoteTags) {
        this.messageAuthor = author;
        this.text = text;
        this.chatService = chatService;
        this.emotesInMessage = emoteTags;
    }

    public MessageAuthor getMessageAuthor() {
        return messageAuthor;
    }

    public String getText() {
        return text;
    }

    public EChatService getChatService() {
        return chatService;
    }

    @Nullable
    public List<EmoticonToken> getEmotesInMessage() {
        return emotesInMessage;
    }

    public void setEmotesInMessage(List<EmoticonToken> emotesInMessage) {
        this.emotesInMessage = emotesInMessage;
    }

    @Override
    public String toString() {
        // Builds "(service) author: text" using the display names from EChatService. For example,
        // a Twitch message by user1 saying hi gives "(Twitch) user1: hi".
        StringBuffer sBuff = new StringBuffer();
        sBuff.append("(");
        sBuff.append(chatService.toString());
        sBuff.append(") ");
        sBuff.append(messageAuthor.getName());
        sBuff.append(": ");
        sBuff.append(text);
        return sBuff.toString();
    }
}
