/*
 * YouTube variant of ChatAdapter with a logger and a Google account credential field; its emoticon
 * manager override has an empty body, so a manager passed in is not kept.
 */
package ru.zalsano.ttchats.chats.youtube;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.ChatAdapter;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonManager;

public class YoutubeAdapter extends ChatAdapter {

	private final static Logger logger = LoggerFactory.getLogger(YoutubeAdapter.class);

	private GoogleAccountCredential mCredential;

	@Override
	public void injectEmoticonManager(EmoticonManager emoticonManager) {

	}
}
