/*
 * Base for chat bots that talk to a chat server over one OkHttp WebSocket. The URL must be set
 * before start, which opens the socket with a listener chosen by the subclass and marks the bot
 * active. stop closes the socket with a normal closure code. sendToWebSocket writes text over the
 * socket that start opened.
 */
package ru.zalsano.ttchats.chats.core.websocket_chat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.ChatAdapter;
import ru.zalsano.ttchats.chats.core.IChatBot;

public abstract class WebsocketChatBot extends WebSocketListener implements IChatBot {

    private static final Logger logger = LoggerFactory.getLogger(WebsocketChatBot.class);
    // WebSocket close code for normal end of connection
    private static final int NORMAL_CLOSURE_STATUS = 1000;

    private WebSocket botWebSocket;
    private WebscoketChatListenerAdapter adapter;
    private boolean isChatBotStarted = false;
    private OkHttpClient httpClient;

    private String serverWebSocketUrl;

    public interface WebsocketChatBotBuilder extends IChatBotBuilder  {


        WebsocketChatBotBuilder setServerWSUrl(String serverWSUrl);
    }

    /**
     * Стандартный конструктор ChatBot
     */
    public WebsocketChatBot() {
        // A read timeout of zero disables it, so a quiet chat connection stays open instead of
        // failing after OkHttp's default timeout.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    // создание собственного listener'a
    // для того, что бы потом переопределить метод onMessage
    public void start(WebSocketListener webSocketListener) {

        // The flag stops a second socket from opening, and a repeated call only logs. Only stop
        // clears it, not a close from the server side.
        if (!isChatBotStarted) {
            Request request = new Request.Builder()
                    .url(serverWebSocketUrl)
                    .build();
            // newWebSocket returns at once and connects in the background, so the flag is true
            // before the connection is established.
            botWebSocket = httpClient.newWebSocket(request, webSocketListener);
            isChatBotStarted = true;
            logger.debug("WebsocketChatBot is started");
        } else {
            logger.debug("WebsocketChatBot is already started");
        }
    }


    public void stop() {
        if (isChatBotStarted) {
            botWebSocket.close(NORMAL_CLOSURE_STATUS, "Exiting");
            isChatBotStarted = false;
            logger.debug("WebsocketChatBot is stopped");
        } else {
            logger.debug("WebsocketChatBot is already stopped");
        }
    }

    /**
     * @param dataUtf8 данные, в виде строки, предназначеной для отправки на сервер
     * @return bool val успешности отправки данных
     */
    public boolean sendToWebSocket(String dataUtf8) {
        logger.debug("WebsocketChatBot sended: " + dataUtf8);
        // OkHttp returns false when it refuses the message, for example while the socket is
        // closing or its outgoing buffer is full.
        return botWebSocket.send(dataUtf8);
    }

    public String getServerWebSocketUrl() {
        return serverWebSocketUrl;
    }

    public void setServerWebSocketUrl(String webSocketUrl) {
        this.serverWebSocketUrl = webSocketUrl;
    }

    @Override
    public boolean isChatBotActive() {
        return isChatBotStarted;
    }

    @Override
    public ChatAdapter getChatAdapter() {
        return adapter;
    }

    @Override
    public void setChatAdapter(ChatAdapter adapter) {
        // Any adapter that is not a WebscoketChatListenerAdapter throws ClassCastException here.
        this.adapter = (WebscoketChatListenerAdapter) adapter;
    }
}
