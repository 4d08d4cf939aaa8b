/*
 * Wraps Twitch HTTP endpoints behind typed Java calls. Each public method builds a GET URL from
 * the constants below and sends it through the inherited requestGET. Any status other than 200 is
 * treated as a network error, and the body is parsed with org.json into a viewer count, a
 * TwitchUser, a badge-to-URL map or a user name. Read and parse failures are logged and rethrown
 * as ApiException with IO or JSON-parse types, except in the subscriber-badge and OAuth-name
 * lookups, which return null on some parse failures. getUserIdByName builds on getUserInfoByName,
 * subscriber badges build on getChannelBadges, and getChannelNameByOauth builds on
 * getTokenInfoByOauth; no mutable state is held, so calls need no set order.
 */
package ru.zalsano.ttchats.chats.twitch;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.StreamServiceAPIHandler;
import ru.zalsano.ttchats.chats.core.exceptions.ApiException;
import ru.zalsano.ttchats.chats.core.exceptions.EApiExceptionType;
import ru.zalsano.ttchats.chats.twitch.badges.ETwitchGlobalBadge;
import ru.zalsano.ttchats.chats.twitch.badges.ETwitchGlobalBitsBadge;
import ru.zalsano.ttchats.chats.twitch.badges.ETwitchSubscriberBadge;

/**
 * A high-level wrapper for twitch.tv Rest API
 */
public class TwitchAPIHandler extends StreamServiceAPIHandler {

    private static final Logger logger = LoggerFactory.getLogger(TwitchAPIHandler.class);

    /**
     * Root for the stream, user and token-info requests; the stream and user requests append
     * PREFIX_STREAM_INFO or PREFIX_USER_INFO plus a name to it.
     */
    private static final String BASE_API_URL = "https://api.twitch.tv/kraken";
    /**
     * Channel badge URLs are this prefix, then the numeric user id, then POSTFIX_BADGES_API_URL,
     * so user id 12345 ends in /channels/12345/display.
     */
    private static final String BASE_BADGES_API_URL = "https://badges.twitch.tv/v1/badges/channels/";
    /**
     * Read whole by both getGlobalBadgesUrls and getBitsBadgesUrls, and each of them sends its own
     * request for it.
     */
    private static final String BASE_GLOBAL_BADGES_API_URL = "https://badges.twitch.tv/v1/badges/global/display";
    private static final String POSTFIX_BADGES_API_URL = "/display";
    private static final String PREFIX_STREAM_INFO = "/streams/";
    private static final String PREFIX_USER_INFO = "/users/";
    /**
     * Appended after '?' in the stream and user requests, so the query is client_id= followed by
     * TWITCH_CLIENT_ID_KEY; the badge and token requests do not send it.
     */
    private static final String PREFIX_API_CLIENT_ID = "client_id=";

    /**
     * Key read inside each badge version object to get its image URL; every badge method uses this
     * one key, so all returned URLs share one image size.
     */
    private static final String BADGES_IMG_SIZE_TITLE = "image_url_2x";
    private static final String TWITCH_CLIENT_ID_KEY = "YOUR_TWITCH_CLIENT_ID";

    /**
     * Method get concurrent viewers of the stream
     * @param channelIdent Stream name
     * @return Viewers amount
     * @throws ApiException
     */
    @Override
    public BigInteger getChannelViewers(final String channelIdent) throws ApiException {
        // The channel name is inserted as given, so for channel foo the path is /streams/foo,
        // followed by ?client_id= and the key.
        final String fullUrlGET = BASE_API_URL + PREFIX_STREAM_INFO + channelIdent + "?" + PREFIX_API_CLIENT_ID + TWITCH_CLIENT_ID_KEY;

        final Request request = new Request.Builder()
                .url(fullUrlGET)
                .build();

        Response response = super.requestGET(request);

        // Any non-200 status is reported as ERROR_NETWORK_CONNECTION before the body is read.
        if (response.code() != 200) {
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        try {
            String responseBodyText = response.body().string();

            // Viewers sit in the nested stream object; if that key is missing or not an object,
            // getJSONObject throws JSONException, which is mapped to ERROR_JSON_PARSE below.
            JSONObject jsonObject = new JSONObject(responseBodyText).getJSONObject("stream");
            if (jsonObject != null) {
                // getInt yields an int, which is widened to BigInteger to match the overridden
                // signature.
                return BigInteger.valueOf(jsonObject.getInt("viewers"));
            } else {
                throw new ApiException("Network connection error.", EApiExceptionType.ERROR_WRONG_INPUT_DATA);
            }
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new ApiException("IO Exception" + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }
    }

    /**
     * Method get stream info in POJO
     * @param userName Stream name
     * @return TwitchUser info
     * @throws ApiException
     */
    public TwitchUser getUserInfoByName(final String userName) throws ApiException {
        final String fullUrlGET = BASE_API_URL + PREFIX_USER_INFO + userName + "?" + PREFIX_API_CLIENT_ID + TWITCH_CLIENT_ID_KEY;

        final Request request = new Request.Builder()
                .url(fullUrlGET)
                .build();

        Response response = super.requestGET(request);

        if (response.code() != 200) {
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        try {
            // Each getter below throws JSONException when its key is missing, so a reply lacking
            // any of the five fields ends as ERROR_JSON_PARSE instead of a partly filled user.
            TwitchUser.TwitchUserBuilder userBuilder = new TwitchUser.TwitchUserBuilder();
            String responseBodyText = response.body().string();
            JSONObject jsonObject = new JSONObject(responseBodyText);
            // error is handled by jsonObject.getInt("_id") and JSONException
            userBuilder.setUserId(jsonObject.getInt("_id"));
            userBuilder.setName(jsonObject.getString("name"));
            userBuilder.setDisplayName(jsonObject.getString("display_name"));
            userBuilder.setType(jsonObject.getString("type"));
            userBuilder.setLogoURL(jsonObject.getString("logo"));
            return userBuilder.build();
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new ApiException("IO Exception" + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }
    }

    /**
     * Method get stream id
     * @param userName Stream name
     * @return Stream id
     * @throws ApiException
     */
    public int getUserIdByName(String userName) throws ApiException {
        // getUserInfoByName either returns a built user or throws, and any ApiException from it
        // reaches the caller unchanged.
        TwitchUser twitchUser = getUserInfoByName(userName);
        if (twitchUser == null) {
            throw new ApiException("Stream is offline.", EApiExceptionType.ERROR_UNKNOWN);
        }

        return twitchUser.getUserId();
    }

    /**
     * Method to get JSON of stream badges
     * @param userId Stream id
     * @return JSON of channel's badges
     * @throws ApiException
     */
    private JSONObject getChannelBadges(int userId) throws ApiException {
        final String fullUrlGET = BASE_BADGES_API_URL + userId + POSTFIX_BADGES_API_URL;

        final Request request = new Request.Builder()
                .url(fullUrlGET)
                .build();

        Response response = super.requestGET(request);

        if (response.code() != 200) {
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        try {
            String responseBodyText = response.body().string();
            // Returns the whole parsed reply; callers read badge_sets from it themselves.
            return new JSONObject(responseBodyText);
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new ApiException("IO Exception" + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }
    }

    /**
     * Method get subscribers badges urls of the stream
     * @param userId Stream id
     * @return Map with <Badge type, url> values or null if error
     * @throws ApiException
     */
    @Nullable
    public Map<ETwitchSubscriberBadge, String> getChannelSubscribersBadgesUrls(int userId) throws ApiException {
        // Network, status, IO and parse errors from fetching the badge document still throw
        // ApiException; only the lookups below turn missing data into null.
        JSONObject channelBadges = getChannelBadges(userId);
        JSONObject subsBadgesSets;
        try {
            // A missing badge_sets or subscriber key throws JSONException, which is handled below
            // by returning null, the value that stands for a channel with no subscriber badges.
            subsBadgesSets = channelBadges.getJSONObject("badge_sets").getJSONObject("subscriber");
            /*
            If json is null then current stream has no subscribers badges
             */
            if (subsBadgesSets == null) {
                return null;
            }
        } catch (JSONException e) {
            logger.warn("Error: JSON parsing error.", e);
            return null;
        }

        Map<ETwitchSubscriberBadge, String> result = new HashMap<>();
        JSONObject badgesVersions = null;
        try {
            // A missing versions object is only logged; badgesVersions stays null, which makes the
            // whole result null below.
            badgesVersions = subsBadgesSets.getJSONObject("versions");
        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error while getting \"versions\" JSONObject.", e);
        }

        if (badgesVersions != null) {
            // Every enum constant gets an entry, and a version absent from the reply maps to null
            // rather than being left out. For example, if only two constants' BADGE_TIME keys are
            // present, the map still holds every constant, the rest with null values, so callers
            // must check each value.
            for (ETwitchSubscriberBadge badgeVersion : ETwitchSubscriberBadge.values()) {
                String badgeUrl = null;
                try {
                    badgeUrl = badgesVersions.getJSONObject(badgeVersion.BADGE_TIME).getString(BADGES_IMG_SIZE_TITLE);
                } catch (JSONException e) {
                    logger.warn("Warning: JSON parsing error while getting subscriber badge URL.", e);
                }
                result.put(badgeVersion, badgeUrl);
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Method get global badges urls
     * @return Map with <Badge type, url> values
     * @throws ApiException
     */
    public Map<ETwitchGlobalBadge, String> getGlobalBadgesUrls() throws ApiException {
        // No channel id or client id is added; the global display document is requested as is.
        final String fullUrlGET = BASE_GLOBAL_BADGES_API_URL;

        final Request request = new Request.Builder()
                .url(fullUrlGET)
                .build();

        Response response = super.requestGET(request);

        if (response.code() != 200) {
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        try {
            Map<ETwitchGlobalBadge, String> result = new HashMap<>();
            String responseBodyText = response.body().string();
            JSONObject jsonObject = new JSONObject(responseBodyText).getJSONObject("badge_sets");

            // Each global badge is looked up by its own set name and version. If any one is
            // missing, the JSONException ends the loop and the whole call fails with
            // ERROR_JSON_PARSE, so no partial map is returned.
            for (ETwitchGlobalBadge globalBadge : ETwitchGlobalBadge.values()) {
                result.put(globalBadge, jsonObject
                        .getJSONObject(globalBadge.BADGE_NAME)
                        .getJSONObject("versions")
                        .getJSONObject(globalBadge.BADGE_VERSION).getString(BADGES_IMG_SIZE_TITLE));
            }

            return result;
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new ApiException("IO Exception" + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }
    }

    /**
     * Method get global bits badges urls
     * @return Map with <Badge type, url> values
     * @throws ApiException
     */
    public Map<ETwitchGlobalBitsBadge, String> getBitsBadgesUrls() throws ApiException {
        // Same document as getGlobalBadgesUrls, fetched again with a separate request.
        final String fullUrlGET = BASE_GLOBAL_BADGES_API_URL;

        final Request request = new Request.Builder()
                .url(fullUrlGET)
                .build();

        Response response = super.requestGET(request);

        if (response.code() != 200) {
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        try {
            Map<ETwitchGlobalBitsBadge, String> result = new HashMap<>();
            String responseBodyText = response.body().string();
            JSONObject jsonObject = new JSONObject(responseBodyText).getJSONObject("badge_sets");

            // All bits tiers live under the single bits set, and each constant's value is used as
            // the version key; one missing tier fails the whole call, as in getGlobalBadgesUrls.
            for (ETwitchGlobalBitsBadge globalBitsBadge : ETwitchGlobalBitsBadge.values()) {
                result.put(globalBitsBadge, jsonObject
                        .getJSONObject("bits")
                        .getJSONObject("versions")
                        .getJSONObject(globalBitsBadge.value)
                        .getString(BADGES_IMG_SIZE_TITLE));
            }

            return result;
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new ApiException("IO Exception" + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }
    }

    /**
     * Method get oAuth info in JSON
     * @param oauthToken oAuth token
     * @return Token info JSON
     * @throws ApiException
     */
    private JSONObject getTokenInfoByOauth(String oauthToken) throws ApiException {
        // The token is sent as the oauth_token query parameter on the API root, without the client
        // id.
        final String fullUrlGET = BASE_API_URL + "?oauth_token=" + oauthToken;

        final Request request = new Request.Builder()
                .url(fullUrlGET)
                .build();

        Response response = super.requestGET(request);

        if (response.code() != 200) {
            throw new ApiException("Network connection error.", EApiExceptionType.ERROR_NETWORK_CONNECTION);
        }

        try {
            String responseBodyText = response.body().string();

            JSONObject jsonObject = new JSONObject(responseBodyText);
            if (jsonObject != null) {
                return jsonObject;
            } else {
                throw new ApiException("Network connection error.", EApiExceptionType.ERROR_WRONG_INPUT_DATA);
            }
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new ApiException("IO Exception" + e.getMessage(), EApiExceptionType.ERROR_IO_EXCEPTION);
        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error", e);
            throw new ApiException("JSON parsing error.", EApiExceptionType.ERROR_JSON_PARSE);
        }
    }

    /**
     * Method get stream name by oAuth
     * @param oauthToken oAuth token
     * @return Stream name
     * @throws ApiException
     */
    public String getChannelNameByOauth(String oauthToken) throws ApiException {
        // Network, status, IO and top-level parse errors are thrown from getTokenInfoByOauth
        // before any name is read.
        JSONObject json = getTokenInfoByOauth(oauthToken);

        String userName = null;

        // A missing token object or user_name key is only logged and null is returned, unlike the
        // other lookups, which throw ERROR_JSON_PARSE.
        try {
            /*
            If token info is not null, try get userName
             */
            userName = json.getJSONObject("token").getString("user_name");
            logger.warn("UserName = " + userName);
            if (userName == null) {
                throw new ApiException("Wrong oAuth token.", EApiExceptionType.ERROR_WRONG_INPUT_DATA);
            }

        } catch (JSONException e) {
            logger.warn("Warning: JSON parsing error", e);
        }

        // May be null when the token info lacks the name, so callers must check it.
        return userName;
    }
}
