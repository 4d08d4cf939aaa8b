/*
 * Event carrying an EChatService and a boolean result fixed at construction; getResult returns the
 * primitive flag and getService the service reference, with no validation of either value.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import ru.zalsano.ttchats.app.core.AppEvent;
import ru.zalsano.ttchats.chats.core.EChatService;

public class PermissionResultChatEvent extends AppEvent {
    private final EChatService service;
    private final boolean result;

    public PermissionResultChatEvent(Object source, EChatService service, boolean result) {
        super(source);
        this.service = service;
        this.result = result;
    }

    public boolean getResult() {
        return result;
    }
    public EChatService getService() {
        return service;
    }
}
