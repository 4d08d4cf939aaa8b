/*
 * The three author badges YoutubeBot can show; YoutubeBadgesManager maps each one to a bitmap.
 */
package ru.zalsano.ttchats.chats.youtube;

@SuppressWarnings("unused")
public enum EYoutubeBadges {
	MODERATOR,
	OWNER,
	VERIFIED
}
