/*
 * Couples one chat's settings with whether the chat is active and its last known viewer count.
 * getService reads the service from the settings, so a null settings object fails there. The
 * viewer count starts at zero, and changeState flips the active flag.
 */
package ru.zalsano.ttchats.app.core;

import java.math.BigInteger;

import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;

public class ChatItem {

    private ChatSettings chatSettings;
    private boolean active;
    private BigInteger viewersCount = BigInteger.ZERO;

    public ChatItem(ChatSettings chatSettings, boolean active) {
        this.chatSettings = chatSettings;
        this.active = active;
    }

    public EChatService getService() {
        return chatSettings.getChatService();
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void changeState() {
        this.active = !this.active;
    }

    public ChatSettings getChatSettings() {
        return chatSettings;
    }

    public BigInteger getViewersCount() {
        return viewersCount;
    }

    public void setViewersCount(BigInteger viewersCount) {
        this.viewersCount = viewersCount;
    }
}
