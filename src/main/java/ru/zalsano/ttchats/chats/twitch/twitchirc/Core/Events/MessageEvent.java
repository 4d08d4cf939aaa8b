/*
 * Event carrying one chat message from a Twitch bot: its text, the sender name and a tag map, all
 * stored as passed.
 */
package ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events;

import java.util.Map;

import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

public class MessageEvent extends TwitchBotEvent {

	private final String messageText;
	private final String userName;
	private final Map<String, String> tagsMap;

	public MessageEvent(Object source, TwitchIRCBot bot, String messageText, String userName, Map<String, String> tagsMap){

		super(source, bot);
		this.messageText = messageText;
		this.userName = userName;
		// The map is kept by reference, so getTags gives every listener the same map the creator
		// passed in, and changes to it are seen by all of them.
		this.tagsMap = tagsMap;

	}

	public String getMessage() {
		return messageText;
	}

	public String getUserName() {
		return userName;
	}

	public Map<String, String> getTags() {
		return tagsMap;
	}
}
