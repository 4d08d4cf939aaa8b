package ru.zalsano.ttchats.chats.goodgame;

import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;

/**
 * Goodgame account of the user. The bot joins the login's own channel, so the login is also the
 * stream channel name.
 */
public class GoodgameChatSettings extends ChatSettings {

    private String userLoginName;
    private String userPassword;

    public GoodgameChatSettings() {
        super(EChatService.GOODGAME);
    }

    public String getUserLoginName() {
        return userLoginName;
    }

    public void setUserLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    @Override
    public String getStreamChannelName() {
        return userLoginName;
    }
}
