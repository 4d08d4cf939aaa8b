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

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.addchat.AddChatActivity;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YoutubeChatTest extends StandInsTest {
    private static final String STREAMER = "streamer@example.com";

    @Before
    public void setUp() throws Exception {
        standIns.youtube.addAccount(STREAMER, "Streamer TV");
        standIns.youtube.addAccount("mod@example.com", "Mod");
        standIns.youtube.addAccount("fan@example.com", "Fan");
        standIns.youtube.addModerator(STREAMER, "mod@example.com");
        launchChats();
    }

    /**
     * A new viewer is made on each call, and the streamer's live chat id is looked up each time.
     */
    private YoutubeViewer viewer(String account) {
        return new YoutubeViewer(account, standIns.youtube.liveChatId(STREAMER));
    }

    @Test
    public void addChatWithPermissionAndAccountSavesTheAccount() throws Exception {
        ChatsListActivity list = ChatFlows.addYoutubeChat(chats, STREAMER);

        RecyclerView rows = list.findViewById(R.id.chatsServicesListView);
        AppHost.waitFor(() -> rows.getChildCount() == 1, 5000);
        assertEquals("YouTube", ((TextView) rows.getChildAt(0).findViewById(R.id.chatServiceItemTitle)).getText());
        assertTrue(App.getInstance().getLaunchedChatsList().get(0).isActive());
        // The chosen account name is saved under YouTube_accountName in the encrypted preferences.
        assertEquals(STREAMER, App.getInstance().getEncryptedPreferences().getString("YouTube_accountName", null));
    }

    @Test
    public void deniedPermissionAddsNothing() throws Exception {
        // With false passed here, the flow must end with no alert showing and no chat launched.
        ChatFlows.signInToYoutube(chats, STREAMER, false);

        AppHost.waitFor(() -> true, 1000);
        // getLatestDialog must return some alert here, or this line throws before the check.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(App.getInstance().getLaunchedChatsList().isEmpty());
    }

    @Test
    public void refusedTokenNeverReportsSuccess() throws Exception {
        AddChatActivity addChat = ChatFlows.signInToYoutube(chats, "stranger@example.com", true);

        AlertDialog result = ChatFlows.awaitAlert();
        assertEquals(addChat.getString(R.string.addchat_addtimeoutreached), shadowOf(result).getMessage());
        assertTrue(App.getInstance().getLaunchedChatsList().isEmpty());
    }

    @Test
    public void chatLinesShowWithTheOwnersAndModeratorsBadges() throws Exception {
        ChatFlows.addYoutubeChat(chats, STREAMER);
        viewer("fan@example.com").say("hello");
        viewer("mod@example.com").say("be nice");
        viewer(STREAMER).say("welcome");

        RecyclerView messages = chats.get().findViewById(R.id.chatsMessageListView);
        AppHost.waitFor(() -> messages.getChildCount() == 3, 10000);
        // Fan has no badge and no leading spaces. The moderator's and the owner's lines each start
        // with two spaces and carry one image span.
        String[] lines = {"Fan: hello", "  Mod: be nice", "  Streamer TV: welcome"};
        int[] badges = {0, 1, 1};
        for (int i = 0; i < 3; i++) {
            TextView line = messages.getChildAt(i).findViewById(R.id.chatsMessageListMessageText);
            Spanned text = (Spanned) line.getText();
            assertEquals(lines[i], text.toString());
            assertEquals(badges[i], text.getSpans(0, text.length(), ImageSpan.class).length);
            // Every line's first foreground colour span must use the YouTube service colour.
            assertEquals(ContextCompat.getColor(line.getContext(), R.color.ServiceColor_Youtube),
                    text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        }
    }

    @Test
    public void sendingFromTheYoutubeIconInsertsIntoTheChat() throws Exception {
        ChatFlows.addYoutubeChat(chats, STREAMER);
        ((ViewGroup) chats.get().findViewById(R.id.chatsBottomToolbarLayout)).getChildAt(0).performClick();
        ((EditText) chats.get().findViewById(R.id.editText)).setText("thanks for watching");
        chats.get().findViewById(R.id.buttonSendMsg).performClick();

        YoutubeViewer fan = viewer("fan@example.com");
        // list() throws checked exceptions, so the condition wraps them in AssertionError to fit
        // the lambda.
        AppHost.waitFor(() -> {
            try {
                return fan.list().length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
        JSONArray items = fan.list();
        assertEquals("thanks for watching", items.getJSONObject(0).getJSONObject("snippet").getString("displayMessage"));
        // The inserted message must be credited to the streamer's channel name.
        assertEquals("Streamer TV", items.getJSONObject(0).getJSONObject("authorDetails").getString("displayName"));
    }

    @Test
    public void drawerListsTheChannelTitleWithItsViewerCount() throws Exception {
        ChatFlows.addYoutubeChat(chats, STREAMER);
        // The fan lists the chat once before the drawer opens, and the counter is then expected to
        // reach 2.
        viewer("fan@example.com").list();
        shadowOf(chats.get()).clickMenuItem(android.R.id.home);

        RecyclerView drawerList = chats.get().findViewById(R.id.chatsdrawer_recycler_list);
        AppHost.waitFor(() -> drawerList.getChildCount() == 1 && "2".equals(
                ((TextView) drawerList.getChildAt(0).findViewById(R.id.drawernav_viewrsCounter)).getText().toString()), 10000);
        assertEquals("Streamer TV", ((TextView) drawerList.getChildAt(0)
                .findViewById(R.id.drawernav_userChannelTitle)).getText().toString());
    }
}
