/*
 * Enumerates Twitch global chat badges, each with a tag name and version "1". It maps a name
 * string back to its constant and renders a constant as "name/version".
 */
package ru.zalsano.ttchats.chats.twitch.badges;

import android.support.annotation.Nullable;

public enum ETwitchGlobalBadge
{
	BROADCASTER("broadcaster", "1"),
	GLOBAL_MOD("global_mod", "1"),
	MODERATOR("moderator", "1"),
	PARTNER("partner", "1"),
	PREMIUM("premium", "1"),
	STAFF("staff", "1"),
	TURBO("turbo", "1"),
	TWITCHBOT("twitchbot", "1"),
	SUBSCRIBER("subscriber", "1"),
	BITS("bits", "1");
	
	
	/**
	 * Each constant's BADGE_NAME is exactly the string that getBadgeByName maps back to that
	 * constant.
	 */
	public final String BADGE_NAME;
	public final String BADGE_VERSION;
	
	ETwitchGlobalBadge(String name, String version)
	{
		BADGE_NAME = name;
		BADGE_VERSION = version;
	}
	
	
	@Nullable
	public static ETwitchGlobalBadge getBadgeByName(String globalBadgeNameStr)
	{
		ETwitchGlobalBadge badge;
		
		switch (globalBadgeNameStr)
		{
			case "broadcaster":	badge = BROADCASTER;	break;
			case "global_mod":	badge = GLOBAL_MOD;		break;
			case "moderator":	badge = MODERATOR;		break;
			case "partner":		badge = PARTNER;		break;
			case "premium":		badge = PREMIUM;		break;
			case "staff":		badge = STAFF;			break;
			case "turbo":		badge = TURBO;			break;
			case "twitchbot":	badge = TWITCHBOT;		break;
			case "subscriber":	badge = SUBSCRIBER;		break;
			case "bits":		badge = BITS;			break;
			default:			badge = null;			break;
		}
		
		return badge;
	}
	
	
	@Override
	public String toString()
	{
		// For example, MODERATOR gives "moderator/1".
		return  BADGE_NAME + "/" + BADGE_VERSION;
	}
	
	
}
