/*
 * Enumerates subscriber badge tiers by their time string, maps a string back to its tier and
 * renders a tier as "subscriber/time".
 */
package ru.zalsano.ttchats.chats.twitch.badges;

import android.support.annotation.Nullable;

public enum ETwitchSubscriberBadge
{
	SUB_0("0"),
	SUB_3("3"),
	SUB_6("6"),
	SUB_12("12"),
	SUB_24("24");
	
	
	public static final String BADGE_TAG_NAME = "subscriber";
	
	public final String BADGE_TIME;
	
	@Nullable
	public static ETwitchSubscriberBadge getBadgeByTime(String time)
	{
		ETwitchSubscriberBadge badge;
		
		switch (time)
		{
			case "0":	badge = SUB_0;	break;
			case "3":	badge = SUB_3;	break;
			case "6":	badge = SUB_6;	break;
			case "12":	badge = SUB_12;	break;
			case "24":	badge = SUB_24;	break;
			default:	badge = null;	break;
		}
		
		return badge;
	}
	
	ETwitchSubscriberBadge(String badgeTime)
	{
		BADGE_TIME = badgeTime;
	}
	
	
	@Override
	public String toString()
	{
		// For example, SUB_12 gives "subscriber/12".
		return BADGE_TAG_NAME + "/" + BADGE_TIME;
	}
}
