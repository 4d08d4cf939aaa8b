/*
 * Event pairing a ChatSettings with an EChatStartResult, both fixed in final fields at
 * construction and handed back as given through the two getters; neither value is checked for
 * null.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import ru.zalsano.ttchats.app.core.AppEvent;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatStartResult;

public class AddChatResultEvent extends AppEvent {
    private final ChatSettings chatSettings;
    private final EChatStartResult result;

    public AddChatResultEvent(Object source, ChatSettings chatSettings, EChatStartResult result) {
        super(source);
        this.chatSettings = chatSettings;
        this.result = result;
    }

    public ChatSettings getChatSettings() {
        return chatSettings;
    }

    public EChatStartResult getResult() {
        return result;
    }
}
