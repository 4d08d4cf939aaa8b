/*
 * Drives the chats screens through Robolectric: the services list, the message list, the
 * navigation drawer, the options menu and the about screen. Each test begins from launchChats with
 * two GoodGame accounts added to standIns. Chats are added through ChatFlows, and chat traffic
 * from outside the app comes from a GoodgameViewer. Messages, row changes and viewer counts appear
 * later than the action that causes them, so most checks first wait on a condition through
 * AppHost.waitFor and then assert on views or on the lists held by App.
 */
package ru.zalsano.ttchats;

import android.support.design.widget.NavigationView;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.List;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.ChatMessageWrapper;
import ru.zalsano.ttchats.app.activities.about.AboutActivity;
import ru.zalsano.ttchats.app.activities.addchat.AddChatActivity;
import ru.zalsano.ttchats.app.activities.appsettings.AppSettingsActivity;
import ru.zalsano.ttchats.app.activities.chats.ChatsActivity;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.goodgame.GoodgameAPIHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatsScreensTest extends StandInsTest {

    @Before
    public void setUp() throws Exception {
        standIns.goodgame.addAccount("streamer", "secret");
        standIns.goodgame.addAccount("viewer", "pass");
        launchChats();
    }

    /**
     * Looks the list up through chats.get() on every call, so it always comes from the activity
     * that the controller currently holds.
     */
    private RecyclerView messages() {
        return chats.get().findViewById(R.id.chatsMessageListView);
    }

    /**
     * Returns the drawable resource id behind the first row's status icon. The toggle test
     * compares it with presence_busy and presence_online.
     */
    private static int statusIcon(RecyclerView rows) {
        return shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.chatServiceStatusIcon)).getDrawable())
                .getCreatedFromResId();
    }

    /** Viewers GoodGame reports for the channel, asked through the app's own API handler. */
    private static boolean viewers(String channel, long count) {
        try {
            // The comparison is exact, so each wait holds until the reported count is exactly the
            // one asked for. Any exception from the lookup is turned into an AssertionError.
            return BigInteger.valueOf(count).equals(new GoodgameAPIHandler().getChannelViewers(channel));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void backToChats() {
        // Takes the chats activity through pause, stop, restart, start and resume, the same path
        // as leaving the screen and coming back. The bottom toolbar is checked only after this
        // round trip.
        chats.pause().stop().restart().start().resume();
    }

    @Test
    public void tappingARowTurnsTheChatOffAndOnAgain() throws Exception {
        ChatsListActivity list = ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        RecyclerView rows = list.findViewById(R.id.chatsServicesListView);
        AppHost.waitFor(() -> rows.getChildCount() == 1, 5000);
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            // The first tap turns the chat off. The status icon becomes presence_busy and the
            // launched chat reports itself inactive.
            rows.getChildAt(0).performClick();
            AppHost.waitFor(() -> statusIcon(rows) == android.R.drawable.presence_busy, 5000);
            assertFalse(App.getInstance().getLaunchedChatsList().get(0).isActive());
            // The service still echoes the viewer's line back. Once the chats screen is back, the
            // bottom toolbar has no icons while the only chat is off.
            viewer.say("while off");
            viewer.expect("message", "while off");
            backToChats();
            assertEquals(0, ((ViewGroup) chats.get().findViewById(R.id.chatsBottomToolbarLayout)).getChildCount());

            // The second tap turns the chat on again. A viewer count of 2 means the app's login is
            // back in the channel with the viewer, and the new line then shows as the only row.
            rows.getChildAt(0).performClick();
            AppHost.waitFor(() -> statusIcon(rows) == android.R.drawable.presence_online, 5000);
            AppHost.waitFor(() -> viewers("streamer", 2), 5000);
            viewer.say("back on");
            AppHost.waitFor(() -> messages().getChildCount() == 1, 10000);
            assertEquals("viewer: back on", ((TextView) messages().getChildAt(0)
                    .findViewById(R.id.chatsMessageListMessageText)).getText().toString());
            backToChats();
            // With the chat active again, the toolbar holds exactly one icon.
            assertEquals(1, ((ViewGroup) chats.get().findViewById(R.id.chatsBottomToolbarLayout)).getChildCount());
        }
    }

    @Test
    public void removeStopsTheChatWipesItsLoginAndOffersTheServiceAgain() throws Exception {
        ChatsListActivity list = ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        list.findViewById(R.id.button_chat_add).performClick();
        Spinner offered = AppHost.follow(list, AddChatActivity.class).findViewById(R.id.addchat_chatsServices_spinner);
        // While GoodGame is added, the spinner offers 2 services.
        assertEquals(2, offered.getCount());
        RecyclerView rows = list.findViewById(R.id.chatsServicesListView);
        AppHost.waitFor(() -> rows.getChildCount() == 1, 5000);

        // Removing the only row should stop that chat, empty the launched list and delete the
        // login saved in the encrypted preferences.
        rows.getChildAt(0).findViewById(R.id.chatServiceRemoveButton).performClick();

        AppHost.waitFor(() -> rows.getChildCount() == 0, 5000);
        assertTrue(App.getInstance().getLaunchedChatsList().isEmpty());
        assertNull(App.getInstance().getEncryptedPreferences().getString("GoodGame_userLoginName", null));
        // A count of 0 shows that the app's login has left the channel.
        AppHost.waitFor(() -> viewers("streamer", 0), 5000);
        list.findViewById(R.id.button_chat_add).performClick();
        offered = AppHost.follow(list, AddChatActivity.class).findViewById(R.id.addchat_chatsServices_spinner);
        // After the removal, 3 services are offered, and GoodGame comes back last at position 2.
        assertEquals(3, offered.getCount());
        assertEquals(EChatService.GOODGAME, offered.getItemAtPosition(2));
    }

    @Test
    public void drawerListsChatsWithLongNamesCutAndItsMenuOpensScreens() throws Exception {
        standIns.goodgame.addAccount("averyverylongname", "secret");
        ChatFlows.addGoodgameChat(chats, "averyverylongname", "secret");
        DrawerLayout drawer = chats.get().findViewById(R.id.chats_drawer_layout);

        // Home opens the drawer. computeScroll is called in each check to move the drawer's slide
        // forward, so that isDrawerOpen can become true.
        shadowOf(chats.get()).clickMenuItem(android.R.id.home);
        AppHost.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5000);
        RecyclerView drawerList = chats.get().findViewById(R.id.chatsdrawer_recycler_list);
        // A viewer count of "1" is the app's own login, the only one in the channel.
        AppHost.waitFor(() -> drawerList.getChildCount() == 1 && "1".equals(
                ((TextView) drawerList.getChildAt(0).findViewById(R.id.drawernav_viewrsCounter)).getText().toString()), 10000);
        // The 17-letter login is cut to its first 14 letters, "averyverylongn", followed by "...".
        assertEquals("averyverylongn...", ((TextView) drawerList.getChildAt(0)
                .findViewById(R.id.drawernav_userChannelTitle)).getText().toString());

        NavigationView menu = chats.get().findViewById(R.id.chats_nav_inner_view);
        // The chats list item opens ChatsListActivity, and the drawer must then close. The
        // settings item afterwards opens AppSettingsActivity.
        menu.getMenu().performIdentifierAction(R.id.chatslist_navigation_menu_item, 0);
        AppHost.follow(chats.get(), ChatsListActivity.class);
        AppHost.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        }, 5000);
        menu.getMenu().performIdentifierAction(R.id.settings_navigation_menu_item, 0);
        AppHost.follow(chats.get(), AppSettingsActivity.class);
    }

    @Test
    public void linesAreKeptWhileScrolledUpAndTrimmedBackAtTheBottom() throws Exception {
        // With a limit of 40, the 45 lines below leave only the newest 40.
        App.getInstance().setMaxChatMessagesListSize(40);
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        RecyclerView messages = messages();
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            for (int i = 1; i <= 45; i++) {
                viewer.say("line " + i);
            }
            viewer.expect("message", "line 45");
            AppHost.waitFor(() -> lastLine().equals("line 45"), 10000);
            assertEquals(40, messages.getAdapter().getItemCount());

            // While the list is scrolled to the top, new lines are not trimmed, so 10 more lines
            // make 50.
            messages.smoothScrollToPosition(0);
            AppHost.waitFor(() -> messages.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && ((LinearLayoutManager) messages.getLayoutManager()).findFirstVisibleItemPosition() == 0, 5000);
            for (int i = 46; i <= 55; i++) {
                viewer.say("line " + i);
            }
            AppHost.waitFor(() -> lastLine().equals("line 55"), 10000);
            assertEquals(50, messages.getAdapter().getItemCount());

            messages.smoothScrollToPosition(49);
            AppHost.waitFor(() -> messages.getAdapter().getItemCount() == 40, 5000);
            assertEquals("line 55", lastLine());
        }
    }

    private static String lastLine() {
        // An empty list gives "" instead of reading index -1, so the wait condition can run before
        // any line has arrived.
        List<ChatMessageWrapper> kept = App.getInstance().getMessagesList();
        return kept.isEmpty() ? "" : kept.get(kept.size() - 1).getChatMessage().getText();
    }

    @Test
    public void aboutOpensFromTheMenuAndUpReturns() throws Exception {
        shadowOf(chats.get()).clickMenuItem(R.id.menu_about);
        AboutActivity about = AppHost.follow(chats.get(), AboutActivity.class);
        assertEquals(about.getString(R.string.about_title), about.getSupportActionBar().getTitle());

        // Up must be handled. The parent declared for AboutActivity, which NavUtils reads from the
        // manifest, must be ChatsActivity.
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
        assertEquals(ChatsActivity.class.getName(), NavUtils.getParentActivityName(about));
    }

    @Test
    public void chosenIconSurvivesRecreation() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            ((ViewGroup) chats.get().findViewById(R.id.chatsBottomToolbarLayout)).getChildAt(0).performClick();

            // After recreation, the first bottom icon must still be chosen: it stays at full
            // alpha, and text sent afterwards still reaches the viewer.
            chats.recreate();

            ViewGroup bottomBar = chats.get().findViewById(R.id.chatsBottomToolbarLayout);
            assertEquals(1.0f, bottomBar.getChildAt(0).getAlpha(), 0);
            ((EditText) chats.get().findViewById(R.id.editText)).setText("still here");
            chats.get().findViewById(R.id.buttonSendMsg).performClick();
            viewer.expect("message", "still here");
        }
    }
}
