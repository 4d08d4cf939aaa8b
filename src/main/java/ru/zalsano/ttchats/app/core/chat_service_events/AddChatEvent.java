/*
 * Event carrying one ChatSettings alongside its source; the settings are kept in a final field by
 * reference and returned unchanged by getChatSettings.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import android.support.annotation.NonNull;

import ru.zalsano.ttchats.app.core.AppEvent;
import ru.zalsano.ttchats.chats.core.ChatSettings;

public class AddChatEvent extends AppEvent {
    private final ChatSettings chatSettings;

    public AddChatEvent(Object source, @NonNull ChatSettings chatSettings) {
        super(source);
        this.chatSettings = chatSettings;
    }

    public ChatSettings getChatSettings() {
        return chatSettings;
    }
}
