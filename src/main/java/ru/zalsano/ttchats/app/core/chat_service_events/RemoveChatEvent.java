/*
 * Event naming a single EChatService, stored in a final field at construction and returned by
 * getService; no other state is held besides the source.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import android.support.annotation.NonNull;

import ru.zalsano.ttchats.app.core.AppEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

public class RemoveChatEvent  extends AppEvent {
    private final EChatService service;

    public RemoveChatEvent(Object source, @NonNull EChatService service) {
        super(source);
        this.service = service;
    }

    public EChatService getService() {
        return service;
    }
}
