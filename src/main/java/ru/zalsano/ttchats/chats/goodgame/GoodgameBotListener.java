/*
 * Callback contract for a GoodgameBot's incoming chat messages and errors.
 */
package ru.zalsano.ttchats.chats.goodgame;

import ru.zalsano.ttchats.chats.core.ChatMessage;

public interface GoodgameBotListener {
    void onMessage(GoodgameBot bot, ChatMessage chatMessage);
    void onError(GoodgameBot bot, Exception e);
}
