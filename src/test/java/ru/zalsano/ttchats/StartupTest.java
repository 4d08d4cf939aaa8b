/*
 * Covers what happens when the app process starts again. One test saves Twitch, GoodGame and
 * YouTube settings through App and restarts the process. It then checks that all three chats come
 * back active and show lines sent by outside viewers. The other test removes the active network
 * and expects the offline alert. It then intercepts System.exit with a temporary SecurityManager
 * to check that the alert's button exits with status 0.
 */
package ru.zalsano.ttchats;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.chats.ChatsActivity;
import ru.zalsano.ttchats.app.core.ChatItem;
import ru.zalsano.ttchats.chats.goodgame.GoodgameChatSettings;
import ru.zalsano.ttchats.chats.twitch.TwitchChatSettings;
import ru.zalsano.ttchats.chats.youtube.YoutubeChatSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends StandInsTest {

    @Test
    public void savedChatsStartAgainOnANewStart() throws Exception {
        standIns.twitch.addUser("Streamer");
        standIns.twitch.addUser("Fan");
        standIns.goodgame.addAccount("streamer", "secret");
        standIns.goodgame.addAccount("viewer", "pass");
        standIns.youtube.addAccount("streamer@example.com", "Streamer TV");
        standIns.youtube.addAccount("fan@example.com", "Fan TV");
        // The streamer's Google account is registered on the device AccountManager, matching the
        // account name the YouTube credential selects below.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("streamer@example.com", "com.google"));
        AppHost.launchAndSettle();
        // what earlier adds saved, through the app's own settings
        String location = ChatFlows.signIn("https://api.twitch.tv/kraken/oauth2/authorize?response_type=token"
                + "&redirect_uri=http://localhost/&scope=chat_login", "streamer", "allow");
        TwitchChatSettings twitch = new TwitchChatSettings();
        // The token is the text between "access_token=" (13 characters) and the first '&' in the
        // whole location. For example, "...#access_token=abc&scope=chat_login" gives "abc". This
        // relies on no '&' appearing before the token.
        twitch.setOauth(location.substring(location.indexOf("access_token=") + 13, location.indexOf('&')));
        App.getInstance().saveChatSettings(twitch);
        GoodgameChatSettings goodgame = new GoodgameChatSettings();
        goodgame.setUserLoginName("streamer");
        goodgame.setUserPassword("secret");
        App.getInstance().saveChatSettings(goodgame);
        YoutubeChatSettings youtube = new YoutubeChatSettings();
        youtube.setCredential(GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
                Collections.singletonList("https://www.googleapis.com/auth/youtube"))
                .setSelectedAccountName("streamer@example.com"));
        App.getInstance().saveChatSettings(youtube);

        // After the restart only what was saved can bring the chats back, and that is what the
        // rest of the test checks.
        AppHost.restartProcess();
        ChatsActivity chats = (ChatsActivity) AppHost.launchAndSettle().get();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        List<String> launched = new ArrayList<>();
        for (ChatItem chat : App.getInstance().getLaunchedChatsList()) {
            assertTrue(chat.isActive());
            launched.add(chat.getService() + " " + chat.getChatSettings().getStreamChannelName());
        }
        // The list is sorted because the order of the launched list is not what is being tested.
        Collections.sort(launched);
        assertEquals("[GoodGame streamer, Twitch streamer, YouTube Streamer TV]", launched.toString());
        try (IrcViewer fan = ChatFlows.twitchViewer("fan", "#streamer");
             GoodgameViewer viewer = new GoodgameViewer("viewer", "pass", "streamer")) {
            fan.send("PRIVMSG #streamer :from twitch");
            viewer.say("from goodgame");
            // The YouTube viewer is not in the try-with-resources list, so only the IRC and
            // GoodGame viewers are closed at the end.
            new YoutubeViewer("fan@example.com", standIns.youtube.liveChatId("streamer@example.com")).say("from youtube");
            RecyclerView messages = chats.findViewById(R.id.chatsMessageListView);
            // Waits until all three message rows exist, with a limit of 10000.
            AppHost.waitFor(() -> messages.getChildCount() == 3, 10000);
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                lines.add(((TextView) messages.getChildAt(i).findViewById(R.id.chatsMessageListMessageText)).getText().toString());
            }
            Collections.sort(lines);
            // Sorting puts "Fan TV: ..." before "Fan: ..." because a space sorts before a colon.
            assertEquals("[Fan TV: from youtube, Fan: from twitch, viewer: from goodgame]", lines.toString());
        }
    }

    /** What System.exit was called with, where a SecurityManager stopped it. */
    private static final class ExitCalled extends SecurityException {
        /**
         * The exit status passed to checkExit, read back by the test after the click.
         */
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void withoutNetworkTheOfflineDialogShowsAndItsOkEndsTheApp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting no active network makes the device look offline before the process restart
        // below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.restartProcess();
        // Uses launch() rather than launchAndSettle(), so the test itself waits for the offline
        // alert to appear.
        ChatsActivity chats = (ChatsActivity) AppHost.launch().get();

        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals("Network is offline, please turn it on to use this app.", shadowOf(offline).getMessage());

        SecurityManager previous = System.getSecurityManager();
        // checkExit turns System.exit into a thrown ExitCalled, so the JVM running the tests keeps
        // going. The empty checkPermission lets every other permission check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        // The status stays at -1 if no exit happened, so the assertion below then fails.
        int status = -1;
        try {
            offline.getButton(Dialog.BUTTON_NEUTRAL).performClick();
            // The condition is never true, so this waits the full 2000 unless ExitCalled comes out
            // of the click's work first.
            AppHost.waitFor(() -> false, 2000);
        } catch (ExitCalled exit) {
            status = exit.status;
        } finally {
            // The previous SecurityManager is put back in finally, whatever was thrown.
            System.setSecurityManager(previous);
        }
        assertEquals(0, status);
        assertTrue(chats.isFinishing());
        assertFalse(offline.isShowing());
    }
}
