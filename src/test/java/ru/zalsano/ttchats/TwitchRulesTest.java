package ru.zalsano.ttchats;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zalsano.ttchats.chats.core.EChatStartResult;
import ru.zalsano.ttchats.chats.core.IChatBot;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonToken;
import ru.zalsano.ttchats.chats.twitch.TwitchAPIHandler;
import ru.zalsano.ttchats.chats.twitch.TwitchAdapter;
import ru.zalsano.ttchats.chats.twitch.TwitchAuthWebserver;
import ru.zalsano.ttchats.chats.twitch.TwitchChatSettings;
import ru.zalsano.ttchats.chats.twitch.TwitchEmoticonManager;
import ru.zalsano.ttchats.chats.twitch.badges.TwitchBadgesManager;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.Events.MessageEvent;
import ru.zalsano.ttchats.chats.twitch.twitchirc.Core.TwitchIRCBot;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TwitchRulesTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void emotesTagBecomesTokensSortedByStartWithExclusiveEnds() {
        TwitchAPIHandler api = new TwitchAPIHandler();
        TwitchAdapter adapter = new TwitchAdapter();
        adapter.injectEmoticonManager(new TwitchEmoticonManager(api));
        adapter.injectBadgesManager(new TwitchBadgesManager(api));
        ChatEvents messages = new ChatEvents();
        adapter.addListener(messages);
        Map<String, String> tags = new HashMap<>();
        // With an empty display-name, the author falls back to the IRC nick "viewer", as the first
        // assertion expects.
        tags.put("display-name", "");
        tags.put("badges", "");
        // Id 25 covers 0-4 and 12-16, and id 1902 covers 6-10. The inclusive ends become
        // exclusive, so 0-4 gives start 0 and end 5. Tokens are sorted by start to 25, 1902, 25,
        // even though the tag lists both ranges of 25 first.
        tags.put("emotes", "25:0-4,12-16/1902:6-10");

        adapter.onMessage(new MessageEvent(this, null, "Kappa Keepo Kappa", "viewer", tags));

        assertEquals("viewer", messages.events.get(0).getMessage().getMessageAuthor().getName());
        List<EmoticonToken> emotes = messages.events.get(0).getMessage().getEmotesInMessage();
        assertEquals(3, emotes.size());
        int[][] expected = {{0, 5}, {6, 11}, {12, 17}};
        String[] ids = {"25", "1902", "25"};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], emotes.get(i).getId());
            assertEquals(expected[i][0], emotes.get(i).getStart());
            assertEquals(expected[i][1], emotes.get(i).getEnd());
        }
    }

    @Test
    public void badgesComeInTagOrderWithSubscriberAndBitsLast() throws Exception {
        StandIns standIns = AppHost.startStandIns();
        try {
            TwitchBadgesManager badges = new TwitchBadgesManager(new TwitchAPIHandler());
            badges.loadGlobalBadgesUrls();
            badges.loadSubscribersBadgesUrls(1000);

            // The tag has five entries, four of them known. unknown/1 is dropped, moderator and
            // broadcaster keep tag order, and subscriber and bits come last even though the tag
            // lists them first.
            List<Bitmap> list = badges.parseBadgesTags("bits/100,subscriber/0,moderator/1,unknown/1,broadcaster/1");

            assertEquals(4, list.size());
            // assertSame requires each badge bitmap to be the same instance on every parse, not a
            // fresh decode.
            assertSame(badges.parseBadgesTags("moderator/1").get(0), list.get(0));
            assertSame(badges.parseBadgesTags("broadcaster/1").get(0), list.get(1));
            assertSame(badges.parseBadgesTags("subscriber/0").get(0), list.get(2));
            assertSame(badges.parseBadgesTags("bits/100").get(0), list.get(3));
        } finally {
            standIns.stop();
        }
    }

    /**
     * Builds a bot whose user and channel share one name, with its adapter reporting to the given
     * events.
     */
    private static IChatBot ircBot(String user, String token, ChatEvents events) {
        TwitchChatSettings settings = new TwitchChatSettings();
        settings.setUserName(user);
        settings.setChannelName(user);
        settings.setOauth(token);
        TwitchAdapter adapter = new TwitchAdapter();
        adapter.addListener(events);
        return new TwitchIRCBot.TwitchBotBuilder(settings).setChatAdapter(adapter).build();
    }

    @Test
    public void aChatThatCannotConnectOrIsRefusedReportsTheErrorAndEndsItsThread() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread that dies with an uncaught exception is recorded here, so the final check
        // also sees crashes on bot threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ChatEvents events = new ChatEvents();
        try {
            // nothing listens yet
            ircBot("streamer", "token", events).startChatBot();
            // Each failed start must report exactly one result, and the count is waited on before
            // the next bot starts.
            AppHost.waitFor(() -> events.startResults.size() == 1, 5000);
            StandIns standIns = AppHost.startStandIns();
            try {
                standIns.twitch.addUser("Streamer");
                // This time the service is up and the user exists, but the token is rejected. The
                // expected result is the same one reported for the unreachable server.
                ircBot("streamer", "not-a-token", events).startChatBot();
                AppHost.waitFor(() -> events.startResults.size() == 2, 10000);
            } finally {
                standIns.stop();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        assertEquals(Arrays.asList(EChatStartResult.ERROR_NETWORK_CONNECTION, EChatStartResult.ERROR_NETWORK_CONNECTION),
                events.startResults);
        // No thread may have died, so each bot's failure must end without an uncaught exception.
        assertEquals("[]", crashes.toString());
    }

    /** Starts the webserver and records what its listener hears. */
    private static List<String> runWebserver(TwitchAuthWebserver[] server) {
        final List<String> heard = new ArrayList<>();
        server[0] = new TwitchAuthWebserver(new TwitchAuthWebserver.WebserverListener() {
            @Override
            public void webserverStarted() {
                heard.add("started");
            }

            @Override
            public void webserverStopped() {
                heard.add("stopped");
            }

            @Override
            public void webserverError(String error) {
                heard.add("error");
            }

            @Override
            public void webserverTokenReceived(String token, String error) {
                // Each token callback is stored as token|error, so a missing value shows as null.
                heard.add(token + "|" + error);
            }
        });
        new Thread(server[0]).start();
        return heard;
    }

    @Test
    public void authWebserverHandsOnTheTokenOrTheErrorFromTheFragment() throws Exception {
        TwitchAuthWebserver[] server = new TwitchAuthWebserver[1];
        List<String> heard = runWebserver(server);
        try {
            Browser.followFragmentRedirect("http://127.0.0.1:10888/token/#access_token=abc&scope=chat_login");
            // A plus in the query decodes to a space, so the error_description Not+now reaches the
            // listener as "Not now", in place of the error code.
            Browser.get("http://127.0.0.1:10888/token/?error=access_denied&error_description=Not+now");
            // Without a description, the error code itself, server_error, is handed on.
            Browser.get("http://127.0.0.1:10888/token/?error=server_error");
            // Four events are expected: started, plus one for each of the three requests.
            AppHost.waitFor(() -> heard.size() == 4, 5000);
            assertEquals("[started, abc|null, null|Not now, null|server_error]", heard.toString());
            assertEquals(404, Browser.get("http://127.0.0.1:10888/other").code);
        } finally {
            server[0].stop();
        }
        // The stopped callback may come after stop() returns, so the test waits for it.
        AppHost.waitFor(() -> heard.contains("stopped"), 5000);
    }

    @Test
    public void authWebserverReportsAnErrorWhenThePortIsTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(10888, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            List<String> heard = runWebserver(new TwitchAuthWebserver[1]);
            AppHost.waitFor(() -> !heard.isEmpty(), 5000);
            assertEquals("[error]", heard.toString());
        }
    }
}
