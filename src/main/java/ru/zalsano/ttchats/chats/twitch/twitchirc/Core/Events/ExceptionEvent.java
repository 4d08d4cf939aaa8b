/*
 * Event carrying an exception raised around a Twitch bot, together with that bot and the source;
 * the exception is fixed at construction and returned as given.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events;

import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

@SuppressWarnings("unused")
public class ExceptionEvent extends TwitchBotEvent {
	private final Exception exception;

	public ExceptionEvent(Object source, TwitchIRCBot bot, Exception exception) {
		super(source, bot);
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
}
