/*
 * Event with no fields of its own; the constructor just passes the source to AppEvent.
 */
package ru.zalsano.ttchats.app.core.app_events;

import ru.zalsano.ttchats.app.core.AppEvent;

public class AppPrefsLoadingEvent extends AppEvent {
    public AppPrefsLoadingEvent(Object source) {
        super(source);
    }
}
