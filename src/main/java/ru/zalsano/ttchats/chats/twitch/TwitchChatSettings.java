/*
 * Holds the connection settings for a Twitch chat: target channel, OAuth token, user name and
 * numeric id, plus show-on-join and debug flags. The constructor tags the object as a TWITCH
 * service, and the inherited stream-channel lookup is answered from the same channel field.
 */
package ru.zalsano.ttchats.chats.twitch;

import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;

public class TwitchChatSettings extends ChatSettings
{
	/**
	 * getChannelName and the getStreamChannelName override both read this field, so setting it
	 * changes both results.
	 */
	private String channelName;
	private String oauth;
	
	@Deprecated private String botName;
	private String userName;
	/**
	 * Stays 0 until setUserId is called, because int fields default to zero.
	 */
	private int userID;
	
	private boolean isShowOnJoin;
	private boolean isDebug;
	
	
	/**
	 * Passes EChatService.TWITCH to the parent; all other fields start as null, false or 0.
	 */
	public TwitchChatSettings() {super(EChatService.TWITCH);}
	
	public String getChannelName() {return channelName;}
	public void setChannelName(String channelName) {this.channelName = channelName;}
	
	public String getOauth() {return oauth;}
	public void setOauth(String oauth) {this.oauth = oauth;}
	
	@Deprecated
	public String getBotName() {return botName;}
	public void setBotName(String botName) {this.botName = botName;}
	
	public boolean isShowOnJoin() {return isShowOnJoin;}
	public void setShowOnJoin(boolean showOnJoin) {isShowOnJoin = showOnJoin;}
	
	@Override
	public String getStreamChannelName()
	{
		return channelName;
	}
	
	public String getUserName() {return userName;}
	public void setUserName(String userName) {this.userName = userName;}
	
	public void setIsDebug(boolean isDebug) {this.isDebug = isDebug;}
	public boolean isDebug() {return isDebug;}
	
	public int getUserId() {return userID;}
	public void setUserId(int userId) {userID = userId;}
}
