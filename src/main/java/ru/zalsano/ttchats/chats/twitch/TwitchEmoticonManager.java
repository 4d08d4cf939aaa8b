/*
 * Builds Twitch emote image addresses by placing an emote id between a fixed prefix and a size
 * suffix. It also reports scale factors to the EmoticonManager base, which receives the API
 * handler at construction.
 */
package ru.zalsano.ttchats.chats.twitch;

import ru.zalsano.ttchats.chats.core.emoticons.EmoticonManager;

public class TwitchEmoticonManager extends EmoticonManager
{
	private static String LOCATION = "http://static-cdn.jtvnw.net/emoticons/v1/";
	// size suffix of the emote image
	private static String LOCATION_END = "/2.0";
	
	/**
	 * Width and height use the same 1.4 factor, so the two scale overrides always return equal
	 * values.
	 */
	private static final float ICON_WIDTH_SCALE = 1.4f;
	private static final float ICON_HEIGHT_SCALE = 1.4f;
	
	public TwitchEmoticonManager(TwitchAPIHandler apiHandler)
	{
		super(apiHandler);
	}
	
	@Override
	protected String constructUrl(String emoteId)
	{
		// Plain concatenation: id "25" gives the prefix, then "25", then "/2.0"; a null id becomes
		// the text "null".
		return LOCATION + emoteId + LOCATION_END;
	}
	
	@Override
	protected float getWidthScale() {return ICON_WIDTH_SCALE;}
	@Override
	protected float getHeightScale() {return ICON_HEIGHT_SCALE;}
}
