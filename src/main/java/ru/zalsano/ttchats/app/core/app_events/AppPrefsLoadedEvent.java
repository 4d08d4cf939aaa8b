/*
 * Payload-free event that carries nothing beyond the source handed to AppEvent.
 */
package ru.zalsano.ttchats.app.core.app_events;

import ru.zalsano.ttchats.app.core.AppEvent;

public class AppPrefsLoadedEvent extends AppEvent{
    public AppPrefsLoadedEvent(Object source) {
        super(source);
    }
}
