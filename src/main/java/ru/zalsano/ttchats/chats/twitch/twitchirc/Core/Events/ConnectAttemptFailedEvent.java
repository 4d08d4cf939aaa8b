/*
 * Event that carries why a Twitch bot failed to connect: an EChatStartResult and a message text,
 * both fixed at construction, next to the source and bot kept by TwitchBotEvent.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events;

import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

public class ConnectAttemptFailedEvent extends TwitchBotEvent {

	private final EChatStartResult startResult;

	private final String message;

	public ConnectAttemptFailedEvent(Object source, TwitchIRCBot bot, EChatStartResult startResult, String message){

		super(source, bot);
		this.startResult = startResult;
		this.message = message;

	}

	public EChatStartResult getStartResult() {
		return startResult;
	}

	public String getMessage() {
		return message;
	}
}
