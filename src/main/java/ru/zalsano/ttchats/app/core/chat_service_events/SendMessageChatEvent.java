/*
 * Event bundling a message string with an ArrayList of EChatService targets; both are stored as
 * given, and getChatsToSend hands back that same list, so sender and receivers share one mutable
 * instance.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import java.util.ArrayList;

import ru.zalsano.ttchats.app.core.AppEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

public class SendMessageChatEvent extends AppEvent {
    private final String message;
    private final ArrayList<EChatService> chatsToSend;

    public SendMessageChatEvent(Object source, String message, ArrayList<EChatService> chatsToSend) {
        super(source);
        this.message = message;
        this.chatsToSend = chatsToSend;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<EChatService> getChatsToSend() {
        return chatsToSend;
    }
}
