/*
 * Receives chat bot events of one general type and hands each to a handler made for its concrete
 * event kind. A subclass overrides whichever of the five empty handlers it needs. Events that
 * match none of the five kinds are dropped with no handler called.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core;

import ru.zalsano.ttchats.chats.core.ChatAdapter;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ConnectAttemptFailedEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ConnectEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ExceptionEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.JoinEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.MessageEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.TwitchBotEvent;

/**
 * Dispatches incoming events to separate handler methods,
 * so subclasses override only the handlers they need
 */
public abstract class TwitchIRCAdapter extends ChatAdapter {

	/**
	 * Checks run in the order shown and stop at the first match. An event that is an instance of
	 * more than one listed class reaches only the earliest handler.
	 */
	public void onEvent(final TwitchBotEvent event) {
		if (event instanceof ConnectEvent) {
			onConnect((ConnectEvent) event);
		} else if (event instanceof ConnectAttemptFailedEvent) {
			onConnectAttemptFailed((ConnectAttemptFailedEvent) event);
		} else if (event instanceof MessageEvent) {
			onMessage((MessageEvent) event);
		} else if (event instanceof JoinEvent) {
			onJoin((JoinEvent) event);
		} else if (event instanceof ExceptionEvent) {
			onException((ExceptionEvent) event);
		}
	}

	/**
	 * Empty defaults, so a subclass that does not override a handler ignores that event kind.
	 */
	public void onConnect(final ConnectEvent event) {

	}

	public void onConnectAttemptFailed(final ConnectAttemptFailedEvent event) {

	}

	public void onMessage(final MessageEvent event) {

	}

	public void onJoin(final JoinEvent event) {

	}

	public void onException(final ExceptionEvent event) {

	}

}
