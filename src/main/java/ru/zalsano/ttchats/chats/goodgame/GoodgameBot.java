/*
 * Runs a Goodgame chat connection over a WebSocket. Before connecting, it logs in through
 * GoodgameAPIHandler to get a user token and user id, then looks up the stream to get the channel
 * id. Once the socket opens, it sends an auth request with that token and a join request for the
 * channel. Incoming frames of type "message" become ChatMessage objects handed to the
 * GoodgameAdapter. Outgoing chat text and the unjoin on stop go out as JSON requests built by one
 * shared helper, and every start outcome is reported through the chat adapter.
 */
package ru.zalsano.ttchats.chats.goodgame;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.ChatAdapter;
import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.IChatBot;
import ru.zalsano.ttchats.chats.core.MessageAuthor;
import ru.zalsano.ttchats.chats.core.exceptions.ApiException;
import ru.zalsano.ttchats.chats.core.exceptions.EApiExceptionType;
import ru.zalsano.ttchats.chats.core.websocket_chat.WebsocketChatBot;
import ru.zalsano.ttchats.utils.ListPairs;

public class GoodgameBot extends WebsocketChatBot {
    public final static String GG_WS_URL = "ws://chat.goodgame.ru:8081/chat/websocket";
    private final static Logger logger = LoggerFactory.getLogger(GoodgameBot.class);

    /**
     * Handed out by getChatBotSettings and passed along with every start result.
     */
    private GoodgameChatSettings chatSettings;

    // User params
    private String userToken = null;

    /**
     * The login serves three calls: the token request, the stream lookup and the viewer count.
     */
    private String userLogin;
    private String userPassword;
    /**
     * Both ids stay zero until getGoodgameUserData and getStreamData fill them; onOpen,
     * sendMessage and stopChatBot put them into their socket requests.
     */
    private int userId;
    private int channelId;

    private GoodgameAPIHandler apiHandler;
    /**
     * Built around the same apiHandler and passed to each chat adapter set through setChatAdapter.
     */
    private GoodGameEmoticonManager mEmoticonManager;

    /**
     * Outcome of the two HTTP lookups; startChatBot compares these constants by identity to choose
     * an EChatStartResult, and toString returns the text given to each constant, which is what the
     * error logs print.
     */
    private enum BotResponseCodes {
        SUCCESS ("Success"),
        ERROR_NETWORK_CONNECTION ("Wrong user password"),
        WRONG_USER_LOGIN_OR_PASSWORD ("Wrong user login"),
        ERROR_JSON_CAST ("Wrong user login or password"),
        ERROR_IO_EXCEPTION ("Wrong channel name"),
        ERROR_UNKNOWN ("Wrong oAuth code");


        private String text;
        BotResponseCodes(String text) {
            this.text = text;
        }
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The builder supplies login, password and socket URL, while the settings object is kept
     * separately for getChatBotSettings.
     */
    public GoodgameBot(GoodgameBotBuilder builder, GoodgameChatSettings chatSettings) {
        this.userLogin = builder.userLogin;
        this.userPassword = builder.passwd;
        setServerWebSocketUrl(builder.serverWSUrl);
        this.chatSettings = chatSettings;

        apiHandler = new GoodgameAPIHandler();
        mEmoticonManager = new GoodGameEmoticonManager(apiHandler);
    }

    /**
     * Stores the token and user id only when the response field "result" equals the string "true";
     * anything else maps to WRONG_USER_LOGIN_OR_PASSWORD. Parse errors and API failures are caught
     * and turned into codes, so this method does not throw JSONException or ApiException.
     */
    private BotResponseCodes getGoodgameUserData(String userLogin, String userPassword) {
        logger.debug("getGoodgameUserData()");
        BotResponseCodes resultCode;
        try{
            JSONObject responseJson = apiHandler.getAuthorizationToken(userLogin, userPassword);

            if (responseJson.getString("result").equals("true")) {
                userToken = responseJson.getString("token");
                userId = responseJson.getInt("user_id");
                resultCode = BotResponseCodes.SUCCESS;
            } else {
                logger.warn("Error: fail to get user Goodgame token.");
                resultCode = BotResponseCodes.WRONG_USER_LOGIN_OR_PASSWORD;
            }

        } catch (JSONException e) {
            logger.error("Error: can't cast body of POST response string to JSON.", e);
            resultCode = BotResponseCodes.ERROR_JSON_CAST;
        } catch (ApiException e) {
            logger.error("Can't get the user data: " + e.getMessage());
            // ERROR_JSON_PARSE folds into ERROR_JSON_CAST, and any unlisted exception type becomes
            // ERROR_UNKNOWN.
            switch (e.getExceptionType()) {
                case ERROR_IO_EXCEPTION:
                    resultCode = BotResponseCodes.ERROR_IO_EXCEPTION;
                    break;
                case ERROR_NETWORK_CONNECTION:
                    resultCode = BotResponseCodes.ERROR_NETWORK_CONNECTION;
                    break;
                case ERROR_JSON_PARSE:
                    resultCode = BotResponseCodes.ERROR_JSON_CAST;
                    break;
                default:
                    resultCode = BotResponseCodes.ERROR_UNKNOWN;
                    break;
            }
        }

        return resultCode;
    }

    /**
     * Only a network failure keeps its own code here; every other ApiException becomes
     * ERROR_UNKNOWN.
     */
    private BotResponseCodes getStreamData(String userLogin) {
        logger.debug("getStreamData()");
        BotResponseCodes resultCode;

        try {
            JSONObject responseJson = apiHandler.getStreamInfo(userLogin);

            // Reads the object under the response's first key, so for {"k": {"stream_id": 7}}
            // channelId becomes 7; an empty response throws NoSuchElementException, which is
            // caught below.
            String firstKey = responseJson.keys().next();
            JSONObject streamJsonObj = responseJson.getJSONObject(firstKey);
            channelId = streamJsonObj.getInt("stream_id");

            resultCode = BotResponseCodes.SUCCESS;

        } catch (JSONException | NoSuchElementException e) {
            logger.error("Error: can't cast body of GET response string to JSON.", e);
            resultCode = BotResponseCodes.ERROR_JSON_CAST;
        } catch (ApiException e) {
            logger.error("Can't get the user data: " + e.getMessage());
            resultCode = e.getExceptionType() == EApiExceptionType.ERROR_NETWORK_CONNECTION
                    ? BotResponseCodes.ERROR_NETWORK_CONNECTION : BotResponseCodes.ERROR_UNKNOWN;
        }

        return resultCode;
    }

    /**
     * Wraps the pairs as {"type": reqType, "data": {key: value, ...}}; for example, stopChatBot
     * with channelId 42 yields type "unjoin" and data {"channel_id": 42}. Returns null if JSON
     * building fails, and every caller then skips sending.
     */
    private String buildJsonGoodgameApiReq(String reqType, ListPairs dataList) {
        JSONObject reqJsonObject = new JSONObject();
        JSONObject reqDataJsonObject = new JSONObject();

        try {
            reqJsonObject.put("type", reqType);

            for (ListPairs.Pair keyValuePair: dataList.getList()) {
                // Each key must be a String or this cast throws.
                reqDataJsonObject.put((String) keyValuePair.getKey(), keyValuePair.getValue());
            }

            reqJsonObject.put("data", reqDataJsonObject);

        } catch (JSONException e) {
            logger.error("Error: can't parse Goodgame request to JSON format.", e);
            return null;
        }

        return reqJsonObject.toString();
    }


    @Override
    public void startChatBot() {
        logger.debug("Goodgame startChatBot()");

        // A bot that is already active is not restarted; it reports ERROR_UNKNOWN instead.
        if (!isChatBotActive()) {

            // With no token yet, the login must succeed before the stream lookup runs, because the
            // lookup is reached only on SUCCESS.
            if (userToken == null) {
                BotResponseCodes reqResult = getGoodgameUserData(userLogin, userPassword);
                if (reqResult == BotResponseCodes.SUCCESS) {
                    reqResult = getStreamData(userLogin);

                    if (reqResult == BotResponseCodes.SUCCESS) {
                        // The socket is opened only after channelId is known, since onOpen sends
                        // it in the join request.
                        super.start(this);
                        getChatAdapter().fireStartChatBotResult(this, EChatStartResult.SUCCESS, getChatBotSettings());
                    } else if (reqResult == BotResponseCodes.ERROR_NETWORK_CONNECTION) {
                        logger.error("Error: " + reqResult);
                        getChatAdapter().fireStartChatBotResult(this, EChatStartResult.ERROR_NETWORK_CONNECTION, getChatBotSettings());
                    } else {
                        logger.error("Error: " + reqResult);
                        getChatAdapter().fireStartChatBotResult(this, EChatStartResult.ERROR_COMMON, getChatBotSettings());
                    }
                } else if (reqResult == BotResponseCodes.ERROR_NETWORK_CONNECTION) {
                    getChatAdapter().fireStartChatBotResult(this, EChatStartResult.ERROR_NETWORK_CONNECTION, getChatBotSettings());
                } else if (reqResult == BotResponseCodes.WRONG_USER_LOGIN_OR_PASSWORD) {
                    getChatAdapter().fireStartChatBotResult(this, EChatStartResult.WRONG_USER_LOGIN_OR_PASSWORD, getChatBotSettings());
                } else {
                    getChatAdapter().fireStartChatBotResult(this, EChatStartResult.ERROR_COMMON, getChatBotSettings());
                }
            } else {
                // A token kept from an earlier successful login skips both HTTP lookups and reuses
                // the stored ids.
                super.start(this);
                getChatAdapter().fireStartChatBotResult(this, EChatStartResult.SUCCESS, getChatBotSettings());
            }
        } else {
            logger.error("Error: Goodgame chat-bot already started.");
            getChatAdapter().fireStartChatBotResult(this, EChatStartResult.ERROR_UNKNOWN, getChatBotSettings());
        }
    }

    @Override
    public EChatService getChatServiceType() {
        return EChatService.GOODGAME;
    }

    @Override
    public void stopChatBot() {
        if (isChatBotActive()) {
            // An unjoin for the current channel is sent before the socket is stopped; a failed
            // send is only logged and the stop still happens.
            ListPairs dataPairs = new ListPairs(new ArrayList<ListPairs.Pair>());
            dataPairs.add("channel_id", channelId);
            String reqStr = buildJsonGoodgameApiReq("unjoin", dataPairs);

            if (reqStr!= null) {
                if (!super.sendToWebSocket(reqStr)) {
                    logger.error("Error: can't send data to websocket.");
                }
                super.stop();
            }
        }
    }

    @Override
    public void sendMessage(String message) {
        // While the bot is inactive, the text is dropped with no event.
        if (isChatBotActive()) {
            ListPairs dataPairs = new ListPairs(new ArrayList<ListPairs.Pair>());
            // Besides the text, each message carries the channel id and the flags hideIcon and
            // mobile, both false.
            dataPairs.add("channel_id", channelId).add("text", message).add("hideIcon", false).add("mobile", false);
            String reqStr = buildJsonGoodgameApiReq("send_message", dataPairs);

            if (reqStr!= null) {
                if (!super.sendToWebSocket(reqStr)) {
                    logger.error("Error: can't send data to websocket.");
                    // A failed send is reported to the adapter as an IOException.
                    getChatAdapter().fireChatException(this, EChatService.GOODGAME, new IOException("Error: can't send data to websocket."));
                }
            }
        }
    }

    @Override
    public ChatSettings getChatBotSettings() {
        return chatSettings;
    }

    @Override
    public BigInteger getChannelViewersCount() {
        BigInteger channelViewers;
        try {
            // Any ApiException gives zero rather than an error.
            channelViewers = apiHandler.getChannelViewers(userLogin);
        } catch (ApiException e) {
            logger.warn("TwitchBot: " + e.getMessage());
            channelViewers = BigInteger.ZERO;
        }
        return channelViewers;
    }


    @Override
    public void checkPermissions() {
        // Always reports that permission is not granted.
        getChatAdapter().firePermissionEvent(this, EChatService.GOODGAME, false);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        logger.debug("GoodgameBot onOpen()");

        // The auth request is sent first with the stored user id and token; the join for channelId
        // is built and sent only if the auth request could be built.
        ListPairs dataPairs = new ListPairs(new ArrayList<ListPairs.Pair>());
        dataPairs.add("user_id", userId).add("token", userToken);
        String reqStr = buildJsonGoodgameApiReq("auth", dataPairs);

        if (reqStr!= null) {
            // The auth request carries the user token, so it is not logged
            logger.debug("GoodgameBot send auth request to websocket.");
            webSocket.send(reqStr);

            ListPairs joinDataPairs = new ListPairs(new ArrayList<ListPairs.Pair>());
            // The join is sent with hidden set to true.
            joinDataPairs.add("channel_id", channelId).add("hidden", true);
            reqStr = buildJsonGoodgameApiReq("join", joinDataPairs);

            if (reqStr!= null) {
                logger.debug("GoodgameBot send to websocket: " + reqStr);
                webSocket.send(reqStr);
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        logger.debug("Get message: " + text);

        try {
            JSONObject chatMessageJsonObj = new JSONObject(text);

            // A frame without a "type" field throws JSONException, which is caught and logged
            // below.
            String messageTypeStr = (String)chatMessageJsonObj.get("type");

            // Only frames of type "message" reach the adapter; all other types are ignored.
            if (messageTypeStr != null && messageTypeStr.equals("message")) {

                JSONObject messageDataJsonObj = chatMessageJsonObj.getJSONObject("data");
                String messageText = (String)messageDataJsonObj.get("text");
                String messageAuthorName = (String)messageDataJsonObj.get("user_name");

                // This cast requires the adapter to be a GoodgameAdapter. Each message is created
                // with an empty list.
                GoodgameAdapter adapter = (GoodgameAdapter) super.getChatAdapter();
                adapter.onMessage(this, new ChatMessage(new MessageAuthor(messageAuthorName), messageText, EChatService.GOODGAME, new ArrayList<>()));
            }

        } catch (JSONException e) {
            logger.error("Error: can't parse input websocket text to JSON.", e);
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {

    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        logger.debug("Websocket ofFailure");
        // The socket failure is wrapped in an Exception and passed to the adapter.
        super.getChatAdapter().fireChatException(this, EChatService.GOODGAME, new Exception(t));
    }

    @Override
    public void setChatAdapter(ChatAdapter adapter) {
        super.setChatAdapter(adapter);
        // This runs after super.setChatAdapter, so the emoticon manager goes to the newly set
        // adapter.
        getChatAdapter().injectEmoticonManager(mEmoticonManager);
    }

    /**
     * Builder pattern
     * */
    public static class GoodgameBotBuilder implements WebsocketChatBot.WebsocketChatBotBuilder {

        private String userLogin;
        private String passwd;
        private String serverWSUrl;
        private GoodgameChatSettings chatSettings;

        /**
         * With this constructor chatSettings stays null, so the built bot's getChatBotSettings
         * returns null.
         */
        public GoodgameBotBuilder() {

        }

        /**
         * Copies login, password and server address from the settings; the setters can override
         * them before build.
         */
        public GoodgameBotBuilder(GoodgameChatSettings chatSettings) {
            this.userLogin = chatSettings.getUserLoginName();
            this.passwd = chatSettings.getUserPassword();
            this.serverWSUrl = chatSettings.getServerAddr();
            this.chatSettings = chatSettings;
        }

        @Override
        public IChatBot build()
        {
            return new GoodgameBot(this, chatSettings);
        }

        @Override
        public GoodgameBotBuilder setUserLogin(String userLogin)
        {
            this.userLogin = userLogin;
            return this;
        }
        @Override
        public GoodgameBotBuilder setPasswd(String passwd)
        {
            this.passwd = passwd;
            return this;
        }

        @Override
        public GoodgameBotBuilder setOauth(String oauth) {
            // The oauth value is ignored here, and setBotName below ignores its name too; both
            // only return the builder.
            return this;
        }
        @Override
        public GoodgameBotBuilder setBotName(String botName) {
            return this;
        }
        @Override
        public GoodgameBotBuilder setServerWSUrl(String serverWSUrl) {
            this.serverWSUrl = serverWSUrl;
            return this;
        }
    }
}
