package ru.zalsano.ttchats.chats.core.websocket_chat;

import ru.zalsano.ttchats.chats.core.ChatAdapter;

/**
 * WebsocketChatBot.setChatAdapter casts to this type, so every adapter given to a websocket bot
 * must extend it.
 */
public abstract class WebscoketChatListenerAdapter extends ChatAdapter {

        /* пустой класс, нужен для того, что бы вся система работала в общем, вне зависимости от сервиса.
        для переопределения методов могут создаваться в рамках конкретного сервиса,
        от которого зависит ChatBot */
}
