/*
 * Lists the supported chat services and gives each one a display name through toString, as used in
 * log lines and in ChatMessage.toString.
 */
package ru.zalsano.ttchats.chats.core;

public enum EChatService {
    TWITCH, YOUTUBE, GOODGAME, PEKA2TV;

    @Override
    public String toString() {
        // Because toString returns display names such as "YouTube", use name() when the constant
        // identifier is needed, for example with valueOf.
        String chatServiceStr = "";
        switch (this) {
            case TWITCH:
                chatServiceStr = "Twitch";
                break;

            case YOUTUBE:
                chatServiceStr = "YouTube";
                break;

            case GOODGAME:
                chatServiceStr = "GoodGame";
                break;

            case PEKA2TV:
                chatServiceStr = "Peka2TV";
                break;

            default:
        }
        return chatServiceStr;
    }
}
