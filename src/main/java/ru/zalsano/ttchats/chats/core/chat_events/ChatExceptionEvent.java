/*
 * Carries an exception caught while a chat bot works, plus an accompanying text, to event
 * listeners; both are set once in the constructor.
 */
package ru.zalsano.ttchats.chats.core.chat_events;

import ru.zalsano.ttchats.chats.core.ChatEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

/**
 * Событие ChatBot'а.
 * Возникает, когда ChatBot обнаруживает исключение во время работы
 */
public class ChatExceptionEvent extends ChatEvent {

    private final Exception eventException;
    private final String eventMsg;


    /**
     * Neither argument is checked, so a null exception or message comes back unchanged from the
     * getters.
     */
    public ChatExceptionEvent(Object source, EChatService chatService, Exception e, String msg) {
        super(source, chatService);
        eventException = e;
        eventMsg = msg;
    }

    public Exception getEventException() {
        return eventException;
    }


    public String getEventMsg() {
        return eventMsg;
    }
}
