/*
 * YouTube chat settings: the Google account credential that the bot builder reads, and the channel
 * name that checkPermissions fills in.
 */
package ru.zalsano.ttchats.chats.youtube;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;

@SuppressWarnings("unused")
public class YoutubeChatSettings extends ChatSettings {

	private GoogleAccountCredential mCredential;

	/**
	 * Starts empty, so getStreamChannelName returns an empty string until checkPermissions stores
	 * the account's channel title.
	 */
	private String streamChannelName = "";

	public YoutubeChatSettings() {

		super(EChatService.YOUTUBE);
	}

	public GoogleAccountCredential getCredential() {
		return mCredential;
	}

	public void setCredential(GoogleAccountCredential credential) {
		mCredential = credential;
	}

	@Override
	public String getStreamChannelName() {
		return streamChannelName;
	}

	public void setStreamChannelName(String streamChannelName) {
		this.streamChannelName = streamChannelName;
	}
}
