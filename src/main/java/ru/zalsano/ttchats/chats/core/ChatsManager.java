/*
 * Process-wide registry that keeps at most one ChatBotHandler per chat service in a HashMap. It
 * routes start, stop, removal and outgoing messages to the handler for a service. A bot must be
 * added with addChatBot before any other call for its service has an effect. Viewer counts are
 * gathered from every handler into one map and pushed to the registered IApiCallResultListener
 * callbacks. Apart from singleton creation and removeCallBack, none of these methods synchronize.
 */
package ru.zalsano.ttchats.chats.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatsManager {
    private final static Logger logger = LoggerFactory.getLogger(ChatsManager.class);
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager to
     * other threads.
     */
    private static volatile ChatsManager instance = null;
    private HashMap<EChatService, ChatBotHandler> chatBotsHandlersMap;
    private List<IApiCallResultListener> apiReqsCallBacksList;

    private ChatsManager() {
        chatBotsHandlersMap = new HashMap<>();
        apiReqsCallBacksList = new ArrayList<>();
    }

    public static ChatsManager getInstance() {
        if (instance == null) {
            synchronized (ChatsManager.class) {
                if (instance == null) {
                    instance = new ChatsManager();
                }
            }
        }
        return instance;
    }

    public void registerCallBack(IApiCallResultListener callBack) {
        apiReqsCallBacksList.add(callBack);
    }

    public synchronized boolean removeCallBack(IApiCallResultListener callBack) {
        return apiReqsCallBacksList.remove(callBack);
    }

    public void addChatBot(EChatService chatService, IChatBot chatBot) {
        ChatBotHandler botHandler;
        logger.debug("addChatBot(): adding" + chatService.toString());
        // Only the three handled services create a handler; PEKA2TV falls to default and nothing
        // is stored. Adding a service that is already present replaces its handler in the map
        // without stopping the old one.
        switch (chatService) {
            case TWITCH:
                botHandler = new ChatBotHandler(chatBot);
                chatBotsHandlersMap.put(chatService, botHandler);
                // Permissions are checked right after registration, before the bot is started.
                botHandler.checkPermissions();
                break;
            case YOUTUBE:
                botHandler = new ChatBotHandler(chatBot);
                chatBotsHandlersMap.put(chatService, botHandler);
                botHandler.checkPermissions();
                break;
            case GOODGAME:
                botHandler = new ChatBotHandler(chatBot);
                chatBotsHandlersMap.put(chatService, botHandler);
                botHandler.checkPermissions();
                break;
            default:
                break;
        }
    }

    public void stopChatBot(EChatService chatService) {
        logger.debug("stopChatBot(): stopping bot " + chatService.toString());
        ChatBotHandler chatBotHandler = chatBotsHandlersMap.get(chatService);
        if (chatBotHandler != null) {
            // An unknown service is ignored. A known but inactive handler is only logged as an
            // error.
            if (chatBotHandler.isActive()) {
                chatBotHandler.stopBot();
            } else {
                logger.error("stopChatBot(): already stopped");
            }
        }
    }

    public void stopAllChats() {
        logger.debug("stopAllChats(): stopping all bots");
        for (EChatService key : chatBotsHandlersMap.keySet()) {
            logger.debug("stopAllChats(): stopping " + key.toString());
            ChatBotHandler chatBotHandler = chatBotsHandlersMap.get(key);
            // Stops every handler whether or not it is active. Handlers stay in the map, so they
            // can be started again.
            chatBotHandler.stopBot();
        }
    }

    public void startAllChats() {
        logger.debug("startAllChats(): starting all chats");
        // Each handler starts its bot on a new thread of its own.
        for (EChatService key : chatBotsHandlersMap.keySet()) {
            ChatBotHandler chatBotHandler = chatBotsHandlersMap.get(key);
            // Unlike startChatBot, this loop does not check isActive, so a handler that is already
            // running is started again on another thread.
            switch (key) {
                case TWITCH:
                    logger.debug("startAllChats(): starting " + key.toString());
                    chatBotHandler.startBotInThread();
                    break;

                case YOUTUBE:
                    logger.debug("startAllChats(): starting " + key.toString());
                    chatBotHandler.startBotInThread();
                    break;

                case GOODGAME:
                    logger.debug("startAllChats(): starting " + key.toString());
                    chatBotHandler.startBotInThread();
                    break;

                default:
            }
        }
    }

    public void startChatBot(EChatService service) {
        logger.debug("started");
        ChatBotHandler chatBotHandler = chatBotsHandlersMap.get(service);
        // The service must have been added first. For an absent service, get returns null and this
        // call throws NullPointerException.
        if (chatBotHandler.isActive()) {
            logger.error("already active");
        } else {
            switch (service) {
                case TWITCH:
                    logger.debug("starting " + service.toString());
                    chatBotHandler.startBotInThread();
                    break;

                case YOUTUBE:
                    logger.debug("starting " + service.toString());
                    chatBotHandler.startBotInThread();
                    break;

                case GOODGAME:
                    logger.debug("starting " + service.toString());
                    chatBotHandler.startBotInThread();
                    break;

                default:
                    break;
            }
        }
    }

    public void removeChatBot(final EChatService service) {
        logger.debug("started");
        ChatBotHandler chatBotHandler = chatBotsHandlersMap.get(service);
        if (chatBotHandler != null &&
                chatBotHandler.isActive()) {
            chatBotHandler.stopBot();
        }
        // Removing an absent service is harmless, because HashMap.remove simply returns null.
        chatBotsHandlersMap.remove(service);
    }

    public void requestAllStreamsViewersCount() {
        HashMap<EChatService, BigInteger> viewersCountMap = new HashMap<>();
        for (EChatService key : chatBotsHandlersMap.keySet()) {
            BigInteger viewers;
            ChatBotHandler chatBotHandler = chatBotsHandlersMap.get(key);
            // Each count is fetched synchronously on the calling thread, one service after
            // another, and stored exactly as returned, including null.
            viewers = chatBotHandler.getBotStreamViewersCount();
            logger.warn(key + " viewers: " + viewers);
            viewersCountMap.put(key, viewers);
        }

        // Every callback receives the same map instance. With no bots registered the map is empty,
        // but the callbacks are still called.
        for (IApiCallResultListener callBack : apiReqsCallBacksList) {
            callBack.onStreamViewersCount(viewersCountMap);
        }
    }

    public void putMessageToChat(EChatService service, String msg) {
        ChatBotHandler chatBotHandler = chatBotsHandlersMap.get(service);
        // A message for an absent or inactive service is dropped without notice.
        if (chatBotHandler != null &&
                chatBotHandler.isActive()) {
            chatBotHandler.putMessage(msg);
        }
    }

}
