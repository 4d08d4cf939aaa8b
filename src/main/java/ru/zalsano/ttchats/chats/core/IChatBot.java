package ru.zalsano.ttchats.chats.core;

import java.math.BigInteger;

/**
 * Contract for one service's bot. ChatBotHandler drives start, stop and permission checks, and
 * events come back through the ChatAdapter set on the bot.
 */
public interface IChatBot {
    EChatService getChatServiceType();

    void startChatBot();

    void stopChatBot();

    boolean isChatBotActive();

    void setChatAdapter(ChatAdapter chatAdapter);

    ChatAdapter getChatAdapter();

    ChatSettings getChatBotSettings();

    void sendMessage(String msg);

    BigInteger getChannelViewersCount();

    void checkPermissions();

    interface IChatBotBuilder {
        /**
         * Set User Account Name
         *
         * @param userLogin User Account Name
         */
        IChatBotBuilder setUserLogin(String userLogin);

        /**
         * Set OAuth token
         *
         * @param oauth OAuth token
         */
        IChatBotBuilder setOauth(String oauth);

        /**
         * Your Account Password
         *
         * @param passwd User Account Password
         */
        IChatBotBuilder setPasswd(String passwd);

        /**
         * Set Chat Bots name
         *
         * @param botName Name of ChatBot
         * @deprecated
         */
        @Deprecated
        IChatBotBuilder setBotName(String botName);

        /**
         * Each setter returns the builder, so calls can be chained before build.
         */
        IChatBot build();
    }
}
