/*
 * Wraps one IChatBot and starts it in one of two ways: on a fresh thread, whose run() leads to
 * startChatBot, or directly on the caller's thread. Whether run() has executed decides how stopBot
 * shuts the bot down. isActive tracks start and stop calls for ChatsManager.
 */
package ru.zalsano.ttchats.chats.core;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatBotHandler extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(ChatBotHandler.class);

    /**
     * Volatile because run() sets it on the started thread while stopBot reads and clears it from
     * another thread.
     */
    private volatile boolean isThreadStarted;
    private boolean isActive;

    private IChatBot chatBot = null;

    public ChatBotHandler(IChatBot chatBot) {
        this.chatBot = chatBot;
        isThreadStarted = false;
        isActive = false;
    }

    private void startBot() {
        logger.debug("startBot()");
        // Marked active before startChatBot, so a stop issued while the bot is still starting
        // finds the handler active.
        isActive = true;
        chatBot.startChatBot();
    }

    @Override
    public void run() {
        logger.debug("run()");
        isThreadStarted = true;
        startBot();
    }

    public void startBotInThread() {
        logger.debug("startBotInThread()");
        // A new thread for each start, since a Thread can be started only once.
        new Thread(this).start();
    }

    public void startBotWithoutThread() {
        logger.debug("startBotWithoutThread()");
        startBot();
    }

    public void stopBot() {
        logger.debug("stopBot()");
        // After a threaded start, the bot is stopped only if it reports itself active. After a
        // direct start, where run() never set the flag, it is stopped unconditionally.
        if (isThreadStarted) {
            if (chatBot.isChatBotActive()) {
                chatBot.stopChatBot();
                interrupt();
            }
            isThreadStarted = false;
        } else {
            chatBot.stopChatBot();
        }
        isActive = false;
    }

    public boolean isActive() {
        return isActive;
    }

    public BigInteger getBotStreamViewersCount() {
        return chatBot.getChannelViewersCount();
    }

    public void putMessage(String msg) {
        chatBot.sendMessage(msg);
    }

    public void checkPermissions() {
        chatBot.checkPermissions();
    }
}
