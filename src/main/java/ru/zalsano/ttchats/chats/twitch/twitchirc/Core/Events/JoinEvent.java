/*
 * Join event holding one user name next to the Twitch bot and source; the name is stored unchanged
 * and read back by getUserName.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events;

import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

public class JoinEvent extends TwitchBotEvent {

	private final String userName;

	public JoinEvent(Object source, TwitchIRCBot bot, String userName){

		super(source, bot);
		this.userName = userName;

	}

	public String getUserName() {
		return userName;
	}
}
