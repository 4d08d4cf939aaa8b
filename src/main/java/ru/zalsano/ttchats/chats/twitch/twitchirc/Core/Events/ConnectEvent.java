/*
 * Event marking a Twitch bot connection; it adds nothing to the source and bot of TwitchBotEvent.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events;

import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

@SuppressWarnings("WeakerAccess")
public class ConnectEvent extends TwitchBotEvent {
	public ConnectEvent(Object source, TwitchIRCBot bot) {
		super(source, bot);

	}
}
