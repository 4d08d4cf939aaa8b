/*
 * Holds an immutable Twitch user record. TwitchUserBuilder collects the id, name, display name,
 * type and logo URL through chained setters. build copies them into a new TwitchUser through the
 * private constructor, which only the builder can reach.
 */
package ru.zalsano.ttchats.chats.twitch;

/**
 * A Twitch user as the REST API describes it; built by TwitchAPIHandler.
 */
public class TwitchUser {
    private final int userId;
    private final String name;
    private final String displayName;
    private final String type;
    private final String logoURL;

    /**
     * Any field whose setter was never called keeps the builder's default: 0 for userId, null for
     * the strings.
     */
    private TwitchUser(TwitchUserBuilder builder) {
        userId = builder.userId;
        name = builder.name;
        displayName = builder.displayName;
        type = builder.type;
        logoURL = builder.logoURL;
    }

    public int getUserId() {
        return userId;
    }

    public static class TwitchUserBuilder {
        private int userId;
        private String name;
        private String displayName;
        private String type;
        private String logoURL;

        public TwitchUserBuilder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public TwitchUserBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public TwitchUserBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public TwitchUserBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public TwitchUserBuilder setLogoURL(String logoURL) {
            this.logoURL = logoURL;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several users.
         */
        public TwitchUser build() {
            return new TwitchUser(this);
        }
    }
}
