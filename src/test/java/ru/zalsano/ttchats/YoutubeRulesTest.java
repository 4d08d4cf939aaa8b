package ru.zalsano.ttchats;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import ru.zalsano.ttchats.chats.core.IChatBot;
import ru.zalsano.ttchats.chats.core.chat_events.ChatMessageEvent;
import ru.zalsano.ttchats.chats.youtube.EYoutubeBadges;
import ru.zalsano.ttchats.chats.youtube.YoutubeAdapter;
import ru.zalsano.ttchats.chats.youtube.YoutubeBadgesManager;
import ru.zalsano.ttchats.chats.youtube.YoutubeBot;
import ru.zalsano.ttchats.chats.youtube.YoutubeChatSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YoutubeRulesTest extends StandInsTest {
    /**
     * The bot signs in as this account, and the live chat the tests read belongs to it, since
     * every YoutubeViewer is aimed at liveChatId(OWNER).
     */
    private static final String OWNER = "owner@example.com";
    /**
     * The tests read its events and exceptions lists, which fill after startChatBot returns, so
     * they poll with AppHost.waitFor instead of asserting at once.
     */
    private final ChatEvents events = new ChatEvents();
    private IChatBot bot;

    @Before
    public void setUp() throws Exception {
        standIns.youtube.addAccount(OWNER, "Owner");
        standIns.youtube.addAccount("fan@example.com", "Fan");
        // GoogleAccountCredential.setSelectedAccountName looks the name up among the device's
        // accounts of type "com.google", so the shadow AccountManager must hold the owner first or
        // the selection would not take.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(OWNER, "com.google"));

        YoutubeChatSettings settings = new YoutubeChatSettings();
        settings.setCredential(GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
                Collections.singletonList("https://www.googleapis.com/auth/youtube")).setSelectedAccountName(OWNER));
        YoutubeAdapter adapter = new YoutubeAdapter();
        adapter.addListener(events);
        // The listener is added to the adapter before the bot is built, so no event can arrive
        // unseen.
        bot = new YoutubeBot.YoutubeBotBuilder(settings).setChatAdapter(adapter).build();
        bot.checkPermissions();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including the one where the bot has already stopped itself on an
        // error.
        bot.stopChatBot();
    }

    /**
     * Text of the i-th reported message in arrival order; throws IndexOutOfBoundsException when
     * fewer have arrived.
     */
    private String text(int i) {
        return events.events.get(i).getMessage().getText();
    }

    @Test
    public void badgesComeModeratorOwnerVerified() throws Exception {
        // Making the owner a moderator of their own chat and verified gives one author all three
        // roles, so the assertions can check the order the badges come in: moderator, owner,
        // verified.
        standIns.youtube.addModerator(OWNER, OWNER);
        standIns.youtube.setVerified(OWNER);
        new YoutubeViewer(OWNER, standIns.youtube.liveChatId(OWNER)).say("all three");
        bot.startChatBot();
        AppHost.waitFor(() -> events.events.size() == 1, 10000);

        List<Bitmap> badges = events.events.get(0).getMessage().getMessageAuthor().getBadgesList();
        YoutubeBadgesManager expected = new YoutubeBadgesManager();
        // The reference bitmaps come from a fresh manager; Bitmap.sameAs compares size, config and
        // pixels, so the bot's badges must be drawn from the same images.
        expected.initManager(true);
        assertEquals(3, badges.size());
        assertTrue(expected.getBitmap(EYoutubeBadges.MODERATOR).sameAs(badges.get(0)));
        assertTrue(expected.getBitmap(EYoutubeBadges.OWNER).sameAs(badges.get(1)));
        assertTrue(expected.getBitmap(EYoutubeBadges.VERIFIED).sameAs(badges.get(2)));
    }

    @Test
    public void eachPollAsksForTheLinesAfterTheLastPage() throws Exception {
        YoutubeViewer fan = new YoutubeViewer("fan@example.com", standIns.youtube.liveChatId(OWNER));
        fan.say("a");
        fan.say("b");
        bot.startChatBot();
        AppHost.waitFor(() -> events.events.size() == 2, 10000);
        // This line is said only after the first two have arrived, so it can reach the bot only
        // through a later poll.
        fan.say("c");
        AppHost.waitFor(() -> events.events.size() == 3, 10000);
        // The extra 2.5 seconds let more polls run; a count still at three shows none of them
        // handed back a, b or c a second time.
        Thread.sleep(2500);

        assertEquals(3, events.events.size());
        assertEquals("a b c", text(0) + " " + text(1) + " " + text(2));
        for (ChatMessageEvent event : events.events) {
            // An author with no roles is expected to have a null badge list, not an empty one.
            assertEquals(null, event.getMessage().getMessageAuthor().getBadgesList());
        }
    }

    @Test
    public void withoutABroadcastTheBotStopsWithAnErrorAndCountsNoViewers() throws Exception {
        // checkPermissions is called again after the removal, because setUp's call ran while the
        // broadcast still existed.
        standIns.youtube.removeBroadcast(OWNER);
        bot.checkPermissions();
        bot.startChatBot();

        // Exactly one exception must be reported; after it the bot is expected to be inactive with
        // a viewer count of zero.
        AppHost.waitFor(() -> events.exceptions.size() == 1, 10000);
        assertFalse(bot.isChatBotActive());
        assertEquals(BigInteger.ZERO, bot.getChannelViewersCount());
    }
}
