package ru.zalsano.ttchats.app.core;

/**
 * Interface for MVP pattern
 */

public interface BasePresenter {

    /**
     * start and stop mark the span in which the presenter is in use.
     */
    void start();

    void stop();
}
