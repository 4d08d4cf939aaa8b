/*
 * Base for the Twitch bot events: EventObject keeps the source, and this adds the bot the event
 * concerns, fixed at construction.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events;

import java.util.EventObject;

import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

public class TwitchBotEvent extends EventObject {

	private final TwitchIRCBot bot;

	public TwitchBotEvent(Object source, TwitchIRCBot bot){

		super(source);

		this.bot = bot;
	}

	@SuppressWarnings("unused")
	public TwitchIRCBot getBot() {
		return bot;
	}
}
