/*
 * Marker event with no payload; only the source object is forwarded to AppEvent.
 */
package ru.zalsano.ttchats.app.core.app_events;

import ru.zalsano.ttchats.app.core.AppEvent;

public class AppNetworkOfflineEvent extends AppEvent {
    public AppNetworkOfflineEvent(Object source) {
        super(source);
    }
}
