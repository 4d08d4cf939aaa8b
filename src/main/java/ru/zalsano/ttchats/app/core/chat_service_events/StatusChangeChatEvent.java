/*
 * Event pairing an EChatService with a boolean status, both fixed in final fields when the event
 * is built and read back through getService and getStatus; nothing is validated.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import android.support.annotation.NonNull;

import ru.zalsano.ttchats.app.core.AppEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

public class StatusChangeChatEvent extends AppEvent {
    private final EChatService service;
    private final boolean status;

    public StatusChangeChatEvent(Object source, @NonNull EChatService service, @NonNull boolean status) {
        super(source);
        this.service = service;
        this.status = status;
    }

    public EChatService getService() {
        return service;
    }

    public boolean getStatus() {
        return status;
    }

}
