package ru.zalsano.ttchats.app.core;

/**
 * Interface for the MVP pattern
 */

public interface BaseView<T> {

    /**
     * Links the view to its presenter; isActive reports whether the view counts as active.
     */
    void setPresenter(T presenter);

    boolean isActive();
}
