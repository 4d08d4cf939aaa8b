/*
 * Receives IRC events from the Twitch chat bot and turns them into the app's chat callbacks.
 * Connect results become start results, joins optionally become join events, and errors are
 * forwarded; each chat message is enriched before it is passed on. For a message, the author name
 * and badges come from the message tags, the emotes tag is parsed into position tokens sorted by
 * start, and the injected emoticon manager attaches images to those tokens. onMessage uses the
 * emoticon and badge managers without null checks, so both inject methods must be called before
 * the first message arrives.
 */
package ru.zalsano.ttchats.chats.twitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.MessageAuthor;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonManager;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonToken;
import ru.zalsano.ttchats.chats.twitch.badges.TwitchBadgesManager;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ConnectAttemptFailedEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ConnectEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.ExceptionEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.JoinEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.MessageEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCAdapter;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;

public class TwitchAdapter extends TwitchIRCAdapter {

    private static final Logger logger = LoggerFactory.getLogger(TwitchAdapter.class);

    private TwitchEmoticonManager mEmoticonManager;
    private TwitchBadgesManager mBadgesManager;

    /**
     * Defaults to false, so joins are dropped until setShowOnJoinEvent(true) is called.
     */
    private boolean isShowOnJoinEvent = false;

    public boolean isShowOnJoinEvent() {
        return isShowOnJoinEvent;
    }

    public void setShowOnJoinEvent(boolean showOnJoinEvent) {
        isShowOnJoinEvent = showOnJoinEvent;
    }

    @Override
    public void onConnect(ConnectEvent event) {
        logger.debug("onConnect()");
        TwitchIRCBot bot = event.getBot();
        // Reports SUCCESS together with the bot's own settings.
        super.fireStartChatBotResult(bot, EChatStartResult.SUCCESS, bot.getChatBotSettings());
    }

    @Override
    public void onConnectAttemptFailed(ConnectAttemptFailedEvent event) {
        logger.warn("onConnectAttemptFailed(): {}", event.toString());
        TwitchIRCBot bot = event.getBot();
        // A failed attempt is always reported as ERROR_NETWORK_CONNECTION, whatever the event
        // carries.
        super.fireStartChatBotResult(bot, EChatStartResult.ERROR_NETWORK_CONNECTION, bot.getChatBotSettings());
    }

    @Override
    public void onMessage(MessageEvent event) {
        logger.debug("onMessage(): " + event.getMessage());
        TwitchIRCBot bot = event.getBot();
        Map<String, String> tagsMap = event.getTags();
        // Stays '?' only when the message has no tags; otherwise display-name is used, falling
        // back to the IRC user name when it is empty.
        String authorName = "?";
        if (tagsMap != null) {
            if (tagsMap.get("display-name").isEmpty()) {
                authorName = event.getUserName();
            } else {
                authorName = tagsMap.get("display-name");
            }
        }
        // Without tags no badges are parsed and the author gets a null list.
        List badges = tagsMap != null ? mBadgesManager.parseBadgesTags(tagsMap.get("badges")) : null;
        MessageAuthor messageAuthor = new MessageAuthor(authorName, badges);
        // With no emotes the list is empty, not null, so fillEmotesWithImages always receives a
        // list.
        ArrayList<EmoticonToken> emotesInMessage = preProcessMessage(tagsMap != null ? tagsMap.get("emotes") : null);
        mEmoticonManager.fillEmotesWithImages(emotesInMessage);
        fireChatMessage(bot, EChatService.TWITCH, new ChatMessage(messageAuthor, event.getMessage(), EChatService.TWITCH, emotesInMessage));
    }

    /**
     * Parses the emotes tag, a slash-separated list of id:ranges where the ranges are
     * comma-separated inclusive start-end pairs. For 25:0-4,12-16/1902:6-10 it first yields
     * (25,0,5), (25,12,17) and (1902,6,11), then sorts them to 25 at 0, 1902 at 6 and 25 at 12.
     */
    private ArrayList<EmoticonToken> preProcessMessage(String emoteTags) {
        ArrayList<EmoticonToken> emoteTokens = new ArrayList<>();

        if (emoteTags != null && emoteTags.length() > 0) {
            List<String> emotes = Arrays.asList(emoteTags.split("/"));
            if (!emotes.isEmpty()) {
                for (String s : emotes) {
                    String[] emoteTagParts = s.split(":");
                    String emoteId = emoteTagParts[0];
                    String[] emoteTagPositionsPairs = emoteTagParts[1].split(",");

                    for (String p : emoteTagPositionsPairs) {
                        int start = Integer.parseInt(p.split("-")[0]);
                        // Adding one makes the end exclusive: 0-4 covers five characters and gives
                        // end 5.
                        int end = Integer.parseInt(p.split("-")[1]) + 1;
                        emoteTokens.add(new EmoticonToken(emoteId, start, end));
                    }
                }

                //sort tokens list, because of unsorted IDs
                Collections.sort(emoteTokens, new Comparator<EmoticonToken>() {
                    @Override
                    public int compare(EmoticonToken t1, EmoticonToken t2) {
                        // Ordering by start is needed because the tag groups positions by emote
                        // id, not by where they appear in the text.
                        return t1.getStart() - t2.getStart();
                    }
                });
            }
        }

        return emoteTokens;
    }

    @Override
    public void onJoin(JoinEvent event) {
        logger.debug("onJoin(): " + event.getUserName() + "; " + isShowOnJoinEvent);
        TwitchIRCBot bot = event.getBot();
        if (isShowOnJoinEvent()) {
            super.fireUserJoinChatEvent(bot, EChatService.TWITCH, event.getUserName());
        }
    }

    @Override
    public void onException(ExceptionEvent event) {
        super.fireChatException(event.getBot(), EChatService.TWITCH, event.getException());
    }

    @Override
    public void injectEmoticonManager(EmoticonManager emoticonManager) {
        // Only a TwitchEmoticonManager is accepted, since onMessage calls its
        // fillEmotesWithImages; any other type raises ClassCastException and leaves the previous
        // manager in place.
        if (emoticonManager instanceof TwitchEmoticonManager) {
            mEmoticonManager = (TwitchEmoticonManager)emoticonManager;
        } else {
            throw new ClassCastException("Can't cast EmoticonManager to TwitchEmoticonManager.");
        }
    }

    public void injectBadgesManager(TwitchBadgesManager badgesManager) {
        mBadgesManager = badgesManager;
    }
}
