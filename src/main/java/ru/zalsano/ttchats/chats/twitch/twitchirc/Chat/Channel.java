package ru.zalsano.ttchats.chats.twitch.twitchirc.Chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

/**
 * An IRC channel, one instance per name, shared by the bots. toString gives the name as it was given, so "#chan"
 * keeps its '#'.
 */
public class Channel {
    private static final Map<String, Channel> channels = new LinkedHashMap<>();

    private final String name;

    private Channel(String name) {
        this.name = name;
    }

    public static synchronized Channel getChannel(String name, TwitchIRCBot bot) {
        Channel channel = channels.get(name);
        if (channel == null) {
            channel = new Channel(name);
            channels.put(name, channel);
        }
        return channel;
    }

    public static synchronized List<Channel> getChannels() {
        return new ArrayList<>(channels.values());
    }

    @Override
    public String toString() {
        return name;
    }
}
