package ru.zalsano.ttchats;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import ru.zalsano.ttchats.app.activities.addchat.AddChatActivity;
import ru.zalsano.ttchats.app.activities.addchat.twitchauth.TwitchAuthActivity;
import ru.zalsano.ttchats.app.activities.chats.ChatsActivity;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;
import ru.zalsano.ttchats.chats.core.EChatService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the app's screens to add chats, shared by the tests of the chat jobs. */
final class ChatFlows {

    private ChatFlows() {
    }

    /** Chats screen → options menu → chats list → add button → add chat with the service chosen. */
    static AddChatActivity openAddChat(ActivityController<ChatsActivity> chats, EChatService service) {
        shadowOf(chats.get()).clickMenuItem(R.id.menu_chatslist);
        ChatsListActivity list = AppHost.follow(chats.get(), ChatsListActivity.class);
        chats.pause().stop();
        list.findViewById(R.id.button_chat_add).performClick();
        AddChatActivity addChat = AppHost.follow(list, AddChatActivity.class);
        Spinner spinner = addChat.findViewById(R.id.addchat_chatsServices_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i) == service) {
                spinner.setSelection(i);
            }
        }
        AppHost.waitFor(() -> spinner.getSelectedItem() == service
                && addChat.getSupportFragmentManager().findFragmentById(R.id.addchatFrgmCont) != null, 5000);
        return addChat;
    }

    /** The first dialog after the progress dialog. */
    static AlertDialog awaitAlert() {
        AppHost.waitFor(() -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        }, 20000);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Ok on the "chat added" dialog leads to the chats list; then back to the chats screen. */
    static ChatsListActivity confirmAdded(AddChatActivity addChat, ActivityController<ChatsActivity> chats) {
        AlertDialog result = awaitAlert();
        assertEquals(addChat.getString(R.string.addchat_addchat_result_ok), shadowOf(result).getMessage());
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ChatsListActivity list = AppHost.follow(addChat, ChatsListActivity.class);
        chats.restart().start().resume();
        return list;
    }

    /**
     * Twitch's button opens the sign-in screen; the browser signs the user in there with the given
     * decision, and the add chat screen gets the sign-in screen's result.
     */
    static AddChatActivity signInToTwitch(ActivityController<ChatsActivity> chats, String login, String decision)
            throws Exception {
        AddChatActivity addChat = openAddChat(chats, EChatService.TWITCH);
        addChat.findViewById(R.id.twitchFragm_addButton).performClick();
        Intent request = shadowOf(addChat).peekNextStartedActivityForResult().intent;
        TwitchAuthActivity auth = AppHost.follow(addChat, TwitchAuthActivity.class);

        String page = shadowOf((WebView) auth.findViewById(R.id.twitchauth_webview)).getLastLoadedUrl();
        Browser.followFragmentRedirect(signIn(page, login, decision));
        AppHost.waitFor(auth::isFinishing, 5000);
        shadowOf(addChat).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return addChat;
    }

    /** Signs in at the stand-in Twitch's sign-in page; returns where it redirects. */
    static String signIn(String page, String login, String decision) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("login", login);
        form.put("decision", decision);
        return Browser.get(page).submit("https://api.twitch.tv", form).location;
    }

    static ChatsListActivity addTwitchChat(ActivityController<ChatsActivity> chats, String login) throws Exception {
        return confirmAdded(signInToTwitch(chats, login, "allow"), chats);
    }

    /** GoodGame's form: login, password, add. */
    static AddChatActivity submitGoodgame(ActivityController<ChatsActivity> chats, String login, String password) {
        AddChatActivity addChat = openAddChat(chats, EChatService.GOODGAME);
        ((EditText) addChat.findViewById(R.id.goodgameFragm_userLoginEditText)).setText(login);
        ((EditText) addChat.findViewById(R.id.goodgameFragm_userPasswdEditText)).setText(password);
        addChat.findViewById(R.id.goodgameFragm_addButton).performClick();
        return addChat;
    }

    static ChatsListActivity addGoodgameChat(ActivityController<ChatsActivity> chats, String login, String password) {
        return confirmAdded(submitGoodgame(chats, login, password), chats);
    }

    /**
     * YouTube's sign-in button: EasyPermissions asks for GET_ACCOUNTS and the run answers as the
     * system would; when granted, the account picker opens and the run picks the account (one in
     * Robolectric's AccountManager) as the picker would.
     */
    static AddChatActivity signInToYoutube(ActivityController<ChatsActivity> chats, String account, boolean grant) {
        AddChatActivity addChat = openAddChat(chats, EChatService.YOUTUBE);
        shadowOf(AccountManager.get(addChat)).addAccount(new Account(account, "com.google"));
        // SignInButton hands on the clicks of the button inside it
        ((ViewGroup) addChat.findViewById(R.id.youtubeFragm_addButton)).getChildAt(0).performClick();
        Intent permissionRequest = shadowOf(addChat).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionRequest.getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(addChat).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        if (grant) {
            shadowOf(addChat.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        }
        addChat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        if (grant) {
            Intent picker = shadowOf(addChat).getNextStartedActivityForResult().intent;
            shadowOf(addChat).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        }
        return addChat;
    }

    static ChatsListActivity addYoutubeChat(ActivityController<ChatsActivity> chats, String account) {
        return confirmAdded(signInToYoutube(chats, account, true), chats);
    }

    /** A Twitch viewer (no app) signed in and joined to the channel. */
    static IrcViewer twitchViewer(String login, String channel) throws Exception {
        String location = signIn("https://api.twitch.tv/kraken/oauth2/authorize?response_type=token"
                + "&redirect_uri=http://localhost/&scope=chat_login", login, "allow");
        String token = location.substring(location.indexOf("access_token=") + 13, location.indexOf('&'));
        IrcViewer viewer = new IrcViewer(login, token);
        viewer.join(channel);
        return viewer;
    }
}
