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


import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.addchat.AddChatActivity;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;
import ru.zalsano.ttchats.chats.core.EChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitchChatTest extends StandInsTest {

    @Before
    public void setUp() throws Exception {
        standIns.twitch.addUser("Streamer");
        standIns.twitch.addUser("Viewer");
        launchChats();
    }

    @Test
    public void addChatSignsInJoinsAndSavesTheToken() throws Exception {
        ChatsListActivity list = ChatFlows.addTwitchChat(chats, "streamer");

        RecyclerView rows = list.findViewById(R.id.chatsServicesListView);
        AppHost.waitFor(() -> rows.getChildCount() == 1, 5000);
        assertEquals("Twitch", ((TextView) rows.getChildAt(0).findViewById(R.id.chatServiceItemTitle)).getText());
        assertTrue(App.getInstance().getLaunchedChatsList().get(0).isActive());
        assertEquals("streamer", App.getInstance().getLaunchedChatsList().get(0).getChatSettings().getStreamChannelName());
        // The token is stored under Twitch_oauthToken in the encrypted preferences. The empty
        // default makes a missing key fail this check.
        assertFalse(App.getInstance().getEncryptedPreferences().getString("Twitch_oauthToken", "").isEmpty());
        // Once Twitch is added, it is no longer offered among the chats that can be added.
        assertFalse(App.getInstance().getAvailableChatsList().contains(EChatService.TWITCH));
    }

    @Test
    public void refusedSignInShowsThePermissionError() throws Exception {
        AddChatActivity addChat = ChatFlows.signInToTwitch(chats, "streamer", "deny");

        AlertDialog error = ChatFlows.awaitAlert();
        // The alert text is the permission error string with the service's refusal description
        // appended.
        assertEquals(addChat.getString(R.string.addchat_twitch_permission_req_error) + "The user denied you access",
                shadowOf(error).getMessage());
        assertTrue(App.getInstance().getLaunchedChatsList().isEmpty());
    }

    @Test
    public void viewerLinesShowWithBadgesEmotesAndServiceColour() throws Exception {
        ChatFlows.addTwitchChat(chats, "streamer");
        // Viewer is made a moderator so that the line carries a badge.
        standIns.twitch.addModerator("streamer", "viewer");
        try (IrcViewer viewer = ChatFlows.twitchViewer("viewer", "#streamer")) {
            viewer.send("PRIVMSG #streamer :Hello Kappa");

            RecyclerView messages = chats.get().findViewById(R.id.chatsMessageListView);
            AppHost.waitFor(() -> messages.getChildCount() == 1, 10000);
            TextView line = messages.getChildAt(0).findViewById(R.id.chatsMessageListMessageText);
            Spanned text = (Spanned) line.getText();
            // The two leading spaces hold the badge image. The first image span starts at 0 and
            // the second sits on the emote word.
            assertEquals("  Viewer: Hello Kappa", text.toString());
            ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
            assertEquals(2, images.length);
            assertEquals(0, text.getSpanStart(images[0]));
            // indexOf finds the only Kappa in the text, so the emote span must start at its first
            // letter.
            assertEquals(text.toString().indexOf("Kappa"), text.getSpanStart(images[1]));
            // The first foreground colour span in the line must use the Twitch service colour.
            ForegroundColorSpan author = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
            assertEquals(ContextCompat.getColor(line.getContext(), R.color.ServiceColor_Twitch), author.getForegroundColor());
        }
    }

    @Test
    public void sendingFromTheTwitchIconReachesTheViewer() throws Exception {
        ChatFlows.addTwitchChat(chats, "streamer");
        try (IrcViewer viewer = ChatFlows.twitchViewer("viewer", "#streamer")) {
            ViewGroup bottomBar = chats.get().findViewById(R.id.chatsBottomToolbarLayout);
            // The first bottom-bar icon is clicked to choose the target before the message is
            // typed.
            bottomBar.getChildAt(0).performClick();
            EditText field = chats.get().findViewById(R.id.editText);
            field.setText("hi chat");
            chats.get().findViewById(R.id.buttonSendMsg).performClick();

            // The line the viewer gets for PRIVMSG #streamer must end with the typed text, and the
            // input field must be cleared after sending.
            assertTrue(viewer.expect("PRIVMSG #streamer").endsWith(":hi chat"));
            assertEquals("", field.getText().toString());
        }
    }

    @Test
    public void drawerListsTheChannelWithItsViewerCount() throws Exception {
        ChatFlows.addTwitchChat(chats, "streamer");
        try (IrcViewer viewer = ChatFlows.twitchViewer("viewer", "#streamer")) {
            // Clicking home opens the navigation drawer.
            shadowOf(chats.get()).clickMenuItem(android.R.id.home);

            RecyclerView drawerList = chats.get().findViewById(R.id.chatsdrawer_recycler_list);
            // Waits for a single drawer row whose viewer counter reads 2 while Viewer is
            // connected. A missing row or any other count keeps it waiting, up to 10000.
            AppHost.waitFor(() -> drawerList.getChildCount() == 1 && "2".equals(
                    ((TextView) drawerList.getChildAt(0).findViewById(R.id.drawernav_viewrsCounter)).getText().toString()), 10000);
            assertEquals("streamer", ((TextView) drawerList.getChildAt(0)
                    .findViewById(R.id.drawernav_userChannelTitle)).getText().toString());
        }
    }
}
