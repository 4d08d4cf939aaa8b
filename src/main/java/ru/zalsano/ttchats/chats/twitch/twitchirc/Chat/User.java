package ru.zalsano.ttchats.chats.twitch.twitchirc.Chat;

/**
 * An IRC user; toString gives the nick.
 */
public class User {
    private final String name;

    private User(String name) {
        this.name = name;
    }

    public static User getUser(String name) {
        return new User(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
