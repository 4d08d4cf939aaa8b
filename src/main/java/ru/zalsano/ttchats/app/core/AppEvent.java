/*
 * Base for app events; source is the object raising the event.
 */
package ru.zalsano.ttchats.app.core;

import java.util.EventObject;

public abstract class AppEvent  extends EventObject {

    public AppEvent(Object source) {
        super(source);
    }
}
