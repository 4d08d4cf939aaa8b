/*
 * Exercises the GoodGame classes directly, without any screens. One test feeds a message to
 * GoodgameAdapter and reads the smile tokens that the listener receives. The other tests build a
 * GoodgameBot through the bot helper and read its start results, permission reports, exceptions
 * and channel viewer count from a shared ChatEvents. Where the bot needs the service, standIns are
 * started with AppHost.startStandIns and stopped in a finally block.
 */
package ru.zalsano.ttchats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.IChatBot;
import ru.zalsano.ttchats.chats.core.MessageAuthor;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonToken;
import ru.zalsano.ttchats.chats.goodgame.GoodGameEmoticonManager;
import ru.zalsano.ttchats.chats.goodgame.GoodgameAPIHandler;
import ru.zalsano.ttchats.chats.goodgame.GoodgameAdapter;
import ru.zalsano.ttchats.chats.goodgame.GoodgameBot;
import ru.zalsano.ttchats.chats.goodgame.GoodgameChatSettings;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoodgameRulesTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void smilesAreFoundBetweenColonsWithTheColonsInTheirSpan() {
        GoodgameAdapter adapter = new GoodgameAdapter();
        adapter.injectEmoticonManager(new GoodGameEmoticonManager(new GoodgameAPIHandler()));
        ChatEvents events = new ChatEvents();
        adapter.addListener(events);

        // ":no space:" has a space between its colons and is not taken as a smile. The colon in
        // "c:" also does not pair with the colon that follows it.
        adapter.onMessage(null, new ChatMessage(new MessageAuthor("viewer"), "a :smile: b :x: :lol: c: :no space:",
                EChatService.GOODGAME, new ArrayList<EmoticonToken>()));

        List<EmoticonToken> smiles = events.events.get(0).getMessage().getEmotesInMessage();
        assertEquals(3, smiles.size());
        String[] ids = {"smile", "x", "lol"};
        // Each span is [start, end) and includes both colons. For example, ":smile:" starts at
        // index 2 and is 7 characters long, so it ends at 9. The ids leave the colons out.
        int[][] spans = {{2, 9}, {12, 15}, {16, 21}};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], smiles.get(i).getId());
            assertEquals(spans[i][0], smiles.get(i).getStart());
            assertEquals(spans[i][1], smiles.get(i).getEnd());
        }
    }

    /**
     * Builds a bot for the GoodGame WebSocket address with the given login. Its adapter reports to
     * the events object that is passed in, so several bots can collect their results in one list.
     */
    private static IChatBot bot(String login, String password, ChatEvents events) {
        GoodgameChatSettings settings = new GoodgameChatSettings();
        settings.setUserLoginName(login);
        settings.setUserPassword(password);
        settings.setServerAddr(GoodgameBot.GG_WS_URL);
        IChatBot bot = new GoodgameBot.GoodgameBotBuilder(settings).build();
        GoodgameAdapter adapter = new GoodgameAdapter();
        adapter.addListener(events);
        bot.setChatAdapter(adapter);
        return bot;
    }

    @Test
    public void loginResultsFollowTheServiceAnswer() throws Exception {
        ChatEvents events = new ChatEvents();
        // This start runs before any standIns are started, and its expected result is
        // ERROR_NETWORK_CONNECTION.
        bot("streamer", "secret", events).startChatBot();
        StandIns standIns = AppHost.startStandIns();
        try {
            standIns.goodgame.addAccount("streamer", "secret");
            // A wrong password and an unknown login both give WRONG_USER_LOGIN_OR_PASSWORD. Only
            // the matching pair gives SUCCESS.
            bot("streamer", "wrong", events).startChatBot();
            bot("nobody", "secret", events).startChatBot();
            bot("streamer", "secret", events).startChatBot();
        } finally {
            standIns.stop();
        }
        // All four bots share one ChatEvents, so the results are listed in the order of the
        // starts.
        assertEquals("[" + EChatStartResult.ERROR_NETWORK_CONNECTION + ", " + EChatStartResult.WRONG_USER_LOGIN_OR_PASSWORD
                + ", " + EChatStartResult.WRONG_USER_LOGIN_OR_PASSWORD + ", " + EChatStartResult.SUCCESS + "]",
                events.startResults.toString());
    }

    @Test
    public void botJoinsItsChannelAndLeavesItOnStop() throws Exception {
        StandIns standIns = AppHost.startStandIns();
        try {
            standIns.goodgame.addAccount("streamer", "secret");
            ChatEvents events = new ChatEvents();
            IChatBot bot = bot("streamer", "secret", events);
            bot.checkPermissions();
            bot.startChatBot();
            // A count of one is the bot's own login in the channel, and it drops to zero after
            // stopChatBot.
            AppHost.waitFor(() -> BigInteger.ONE.equals(bot.getChannelViewersCount()), 5000);

            bot.stopChatBot();
            assertFalse(bot.isChatBotActive());
            AppHost.waitFor(() -> BigInteger.ZERO.equals(bot.getChannelViewersCount()), 5000);
            // checkPermissions reports false exactly once, and the whole run raises no exceptions.
            assertEquals("[false]", events.permissions.toString());
            assertTrue(events.exceptions.isEmpty());
        } finally {
            standIns.stop();
        }
    }
}
