/*
 * Payload-free event; the constructor only forwards the source object to AppEvent.
 */
package ru.zalsano.ttchats.app.core.chat_service_events;

import ru.zalsano.ttchats.app.core.AppEvent;

public class RequestStreamsViewersCountEvent extends AppEvent {
    public RequestStreamsViewersCountEvent(Object source) {
        super(source);
    }
}
