/*
 * Tests adding a GoodGame chat and using it from the chats screen. Each test begins from
 * launchChats with a "streamer" and a "viewer" account added to standIns. The add flow runs
 * through ChatFlows, and its outcome is read from the dialog that follows or from App's launched
 * list and encrypted preferences. Chat traffic goes through a GoodgameViewer, and in the last test
 * also through an IrcViewer on Twitch, and the tests check what the message list, the drawer and
 * the bottom toolbar show.
 */
package ru.zalsano.ttchats;

import android.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.addchat.AddChatActivity;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoodgameChatTest extends StandInsTest {

    @Before
    public void setUp() throws Exception {
        standIns.goodgame.addAccount("streamer", "secret");
        standIns.goodgame.addAccount("viewer", "pass");
        launchChats();
    }

    /**
     * Returns the text view of one message row. Callers wait until the list has enough children
     * first, because getChildAt returns null for an index past the end.
     */
    private static TextView messageRow(RecyclerView messages, int index) {
        return messages.getChildAt(index).findViewById(R.id.chatsMessageListMessageText);
    }

    @Test
    public void addChatLogsInJoinsAndSavesTheLogin() throws Exception {
        ChatsListActivity list = ChatFlows.addGoodgameChat(chats, "streamer", "secret");

        RecyclerView rows = list.findViewById(R.id.chatsServicesListView);
        AppHost.waitFor(() -> rows.getChildCount() == 1, 5000);
        // The added chat shows as one row titled "GoodGame" and starts active. Its login and
        // password are saved under keys that start with "GoodGame_".
        assertEquals("GoodGame", ((TextView) rows.getChildAt(0).findViewById(R.id.chatServiceItemTitle)).getText());
        assertTrue(App.getInstance().getLaunchedChatsList().get(0).isActive());
        assertEquals("streamer", App.getInstance().getEncryptedPreferences().getString("GoodGame_userLoginName", null));
        assertEquals("secret", App.getInstance().getEncryptedPreferences().getString("GoodGame_userPassword", null));
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheErrorAndAddsNothing() throws Exception {
        // There are three failing logins: a wrong password, an empty password and an empty login
        // name.
        for (String[] login : new String[][] {{"streamer", "wrong"}, {"streamer", ""}, {"", "secret"}}) {
            AddChatActivity addChat = ChatFlows.submitGoodgame(chats, login[0], login[1]);
            AlertDialog error = ChatFlows.awaitAlert();
            assertEquals(addChat.getString(R.string.addchat_addchat_result_error), shadowOf(error).getMessage());
            // The neutral button leads back to ChatsListActivity. The chats activity is then
            // resumed so that the next pass starts from the same screen.
            error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            AppHost.follow(addChat, ChatsListActivity.class);
            chats.restart().start().resume();
        }
        assertTrue(App.getInstance().getLaunchedChatsList().isEmpty());
        assertEquals(null, App.getInstance().getEncryptedPreferences().getString("GoodGame_userLoginName", null));
    }

    @Test
    public void noAnswerWithinFifteenSecondsShowsTheTimeout() throws Exception {
        // With setAnswering(false), no answer comes back, so the only outcome is the timeout
        // message; nothing is added.
        standIns.goodgame.setAnswering(false);
        AddChatActivity addChat = ChatFlows.submitGoodgame(chats, "streamer", "secret");

        AlertDialog timeout = ChatFlows.awaitAlert();
        assertEquals(addChat.getString(R.string.addchat_addtimeoutreached), shadowOf(timeout).getMessage());
        assertTrue(App.getInstance().getLaunchedChatsList().isEmpty());
    }

    @Test
    public void pressingAddAgainLeavesOneResultAndNoLaterTimeout() throws Exception {
        AddChatActivity addChat = ChatFlows.submitGoodgame(chats, "streamer", "secret");
        // Cancels the first dialog shown after submitting, so the add button can be pressed a
        // second time.
        ShadowDialog.getLatestDialog().cancel();
        addChat.findViewById(R.id.goodgameFragm_addButton).performClick();

        AlertDialog result = ChatFlows.awaitAlert();
        assertEquals(addChat.getString(R.string.addchat_addchat_result_ok), shadowOf(result).getMessage());
        // Waits until 17 s have passed, which is 2 s beyond the fifteen-second timeout. The ok
        // result must still be the latest dialog, so the first attempt never brings up a timeout
        // dialog of its own.
        long afterTimeout = System.currentTimeMillis() + 17000;
        AppHost.waitFor(() -> System.currentTimeMillis() > afterTimeout, 20000);
        assertSame(result, ShadowDialog.getLatestDialog());
    }

    @Test
    public void viewerLinesShowWithSmilesInTheServiceColour() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            viewer.say("hi :peka: all");

            RecyclerView messages = chats.get().findViewById(R.id.chatsMessageListView);
            AppHost.waitFor(() -> messages.getChildCount() == 1, 10000);
            TextView line = messageRow(messages, 0);
            Spanned text = (Spanned) line.getText();
            // The line is shown as "author: text", with the smile code kept in the text.
            assertEquals("viewer: hi :peka: all", text.toString());
            ImageSpan[] smiles = text.getSpans(0, text.length(), ImageSpan.class);
            assertEquals(1, smiles.length);
            // In "viewer: hi :peka: all", the image span runs from 11, where ":peka:" starts, to
            // 17, where " all" starts. So the span covers the code together with both of its
            // colons.
            assertEquals(text.toString().indexOf(":peka:"), text.getSpanStart(smiles[0]));
            assertEquals(text.toString().indexOf(" all"), text.getSpanEnd(smiles[0]));
            // The first foreground colour span on the line uses GoodGame's service colour.
            assertEquals(ContextCompat.getColor(line.getContext(), R.color.ServiceColor_Goodgame),
                    text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        }
    }

    @Test
    public void sendingFromTheGoodgameIconReachesTheViewer() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            ((ViewGroup) chats.get().findViewById(R.id.chatsBottomToolbarLayout)).getChildAt(0).performClick();
            ((EditText) chats.get().findViewById(R.id.editText)).setText("hello viewers");
            chats.get().findViewById(R.id.buttonSendMsg).performClick();

            // The service reports the sender as the app's login, "streamer".
            assertEquals("streamer", viewer.expect("message", "hello viewers").getString("user_name"));
        }
    }

    @Test
    public void drawerListsTheLoginWithItsViewerCount() throws Exception {
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        try (GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            shadowOf(chats.get()).clickMenuItem(android.R.id.home);

            RecyclerView drawerList = chats.get().findViewById(R.id.chatsdrawer_recycler_list);
            // A viewer count of "2" is the app's login plus this viewer, and the drawer row shows
            // the login name.
            AppHost.waitFor(() -> drawerList.getChildCount() == 1 && "2".equals(
                    ((TextView) drawerList.getChildAt(0).findViewById(R.id.drawernav_viewrsCounter)).getText().toString()), 10000);
            assertEquals("streamer", ((TextView) drawerList.getChildAt(0)
                    .findViewById(R.id.drawernav_userChannelTitle)).getText().toString());
        }
    }

    @Test
    public void withTwitchTooLinesComeInArrivalOrderAndTheAllIconSendsToBoth() throws Exception {
        standIns.twitch.addUser("Streamer");
        standIns.twitch.addUser("Fan");
        // Twitch is added first and GoodGame second. Twitch shows "Fan" with the capital letter
        // given to addUser, even though the viewer logs in as "fan".
        ChatFlows.addTwitchChat(chats, "streamer");
        ChatFlows.addGoodgameChat(chats, "streamer", "secret");
        try (IrcViewer fan = ChatFlows.twitchViewer("fan", "#streamer");
             GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            RecyclerView messages = chats.get().findViewById(R.id.chatsMessageListView);
            // Each wait stops at the next row count, so the row order matches the order in which
            // the lines arrived, not the order of services.
            viewer.say("first");
            AppHost.waitFor(() -> messages.getChildCount() == 1, 10000);
            fan.send("PRIVMSG #streamer :second");
            AppHost.waitFor(() -> messages.getChildCount() == 2, 10000);
            assertEquals("viewer: first", messageRow(messages, 0).getText().toString());
            assertEquals("Fan: second", messageRow(messages, 1).getText().toString());

            ViewGroup bottomBar = chats.get().findViewById(R.id.chatsBottomToolbarLayout);
            // The toolbar has one icon for each chat plus a third one, at index 2, that sends to
            // every chat.
            assertEquals(3, bottomBar.getChildCount());
            bottomBar.getChildAt(2).performClick();
            ((EditText) chats.get().findViewById(R.id.editText)).setText("to everyone");
            chats.get().findViewById(R.id.buttonSendMsg).performClick();

            // A single send reaches both services: the Twitch viewer sees the PRIVMSG, and the
            // GoodGame viewer sees a message from "streamer".
            assertTrue(fan.expect("PRIVMSG #streamer").endsWith(":to everyone"));
            assertEquals("streamer", viewer.expect("message", "to everyone").getString("user_name"));
        }
    }
}
