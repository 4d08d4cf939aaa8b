/*
 * Records a chat adapter's callbacks for tests to inspect. Messages, start results,
 * permission-required flags and exception events each go into their own list. Join and
 * viewer-count callbacks are ignored.
 */
package ru.zalsano.ttchats;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zalsano.ttchats.chats.core.ChatListener;
import ru.zalsano.ttchats.chats.core.ChatSettings;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.chat_events.ChatBotPermissionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatMessageEvent;
import ru.zalsano.ttchats.chats.core.chat_events.ChatUserJoinEvent;

/** Collects what a chat adapter hands on to its listeners. */
class ChatEvents implements ChatListener {
    /**
     * Copy-on-write lists let the test thread read and iterate them without locking while other
     * threads add to them.
     */
    final List<ChatMessageEvent> events = new CopyOnWriteArrayList<>();
    final List<EChatStartResult> startResults = new CopyOnWriteArrayList<>();
    final List<Boolean> permissions = new CopyOnWriteArrayList<>();
    final List<ChatExceptionEvent> exceptions = new CopyOnWriteArrayList<>();

    @Override
    public void onChatMessage(ChatMessageEvent e) {
        events.add(e);
    }

    @Override
    public void onChatException(ChatExceptionEvent e) {
        exceptions.add(e);
    }

    @Override
    public void onStartChatBotResult(EChatStartResult result, ChatSettings chatSettings) {
        // Only the result is kept; the settings passed with it are dropped.
        startResults.add(result);
    }

    @Override
    public void onUserJoinChat(ChatUserJoinEvent e) {
    }

    @Override
    public void onStreamViewersCount(Map<EChatService, BigInteger> viewersCountMap) {
    }

    @Override
    public void onChatBotPermissionEvent(ChatBotPermissionEvent e) {
        // Only the flag is kept, not the event itself.
        permissions.add(e.isPermissionRequired());
    }
}
