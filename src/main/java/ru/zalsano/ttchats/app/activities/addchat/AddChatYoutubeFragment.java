/*
 * YouTube add-chat screen. The sign-in button locks the orientation, then, if GET_ACCOUNTS is
 * granted, adds a chat for the account name saved in the activity's preferences or opens the
 * account picker; without the permission it asks for it through EasyPermissions. Both add paths
 * set the chosen name on the one GoogleAccountCredential built in onCreateView with the YouTube
 * scopes and exponential back-off, wrap it in YoutubeChatSettings and call asyncAddChatService.
 * setAccountAndAdd takes the picker's result Intent, onPermissionRequired launches the recovery
 * intent carried by an auth exception under RC_AUTH_CODE, and onOAuthResult fires a YouTube
 * start-chat event.
 */
package ru.zalsano.ttchats.app.activities.addchat;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.chat_service_events.AddChatResultEvent;
import ru.zalsano.ttchats.chats.core.EChatService;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.youtube.YoutubeChatSettings;

public class AddChatYoutubeFragment extends AddChatServiceFragment implements
        GoogleApiClient.OnConnectionFailedListener {
    private static final Logger logger = LoggerFactory.getLogger(AddChatYoutubeFragment.class);

    // Custom activity request code to handle Authorization (OAuth 2.0)
    static final int RC_AUTH_CODE = 1002;

    // Request code for the account picker
    static final int REQUEST_ACCOUNT_PICKER = 1000;

    // Request code to handle permission GET_ACCOUNTS
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1001;

    // Preference accountName
    private static final String PREF_ACCOUNT_NAME = "accountName";

    /**
     * Passed to usingOAuth2 in onCreateView, so the credential asks for both YouTube scopes.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl"
    };

    private SignInButton mAddChatButton;

    // Our own account credential, based on user google account and our request scope list
    private GoogleAccountCredential mCredential;

    private AddChatResultEvent mStoredChatResultEvent;

    public static AddChatYoutubeFragment newInstance() {
        return new AddChatYoutubeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        View view =  inflater.inflate(R.layout.activity_addchat_youtubefrag, container, false);

        // Built anew on every onCreateView, so chooseAccount, justAdd and setAccountAndAdd all
        // need the view to have been created first; the application context keeps the credential
        // from holding the activity.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity().getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        mAddChatButton = (SignInButton) view.findViewById(R.id.youtubeFragm_addButton);

        mAddChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked before any picker or permission dialog opens; it is released only by
                // hideProgressDialog in the base class.
                getActivity()
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                if (EasyPermissions
                        .hasPermissions(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                    SharedPreferences settings =
                            getActivity().getPreferences(Context.MODE_PRIVATE);
                    // Activity-private preferences, so the saved name is visible only to this host
                    // activity; null means no name is stored and the picker is shown instead.
                    String accountName = settings.getString(PREF_ACCOUNT_NAME, null);

                    if (accountName != null) {
                        justAdd(accountName);
                    } else {
                        // Start a dialog from which the user can choose an account
                        chooseAccount();
                    }
                } else {
                    // Request the GET_ACCOUNTS permission via a user dialog
                    EasyPermissions.requestPermissions(
                            getActivity(),
                            getString(R.string.request_permission_contacts),
                            REQUEST_PERMISSION_GET_ACCOUNTS,
                            Manifest.permission.GET_ACCOUNTS);
                }
            }
        });

        return view;
    }

    /**
     * Shows the account picker dialog to the user.
     */
    public void chooseAccount() {
        // Started on the host activity, so the picked account arrives in the activity's
        // onActivityResult under REQUEST_ACCOUNT_PICKER.
        getActivity().startActivityForResult(
                mCredential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    public void setAccountAndAdd(Intent data) {
        logger.debug("chooseAccountAndAdd():");
        YoutubeChatSettings chatSettings = new YoutubeChatSettings();

        // data must be non-null; if it carries no account name, nothing is added and no dialog is
        // shown.
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);
            chatSettings.setCredential(mCredential);
            super.asyncAddChatService(chatSettings);
        }
    }

    public void justAdd(String accountName) {
        logger.debug("justAdd():");
        YoutubeChatSettings chatSettings = new YoutubeChatSettings();

        // The shared credential is changed in place, so every settings object built here points at
        // the same credential with the latest selected name.
        mCredential.setSelectedAccountName(accountName);
        chatSettings.setCredential(mCredential);
        super.asyncAddChatService(chatSettings);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onPermissionRequired(ChatExceptionEvent e) {
        if (e != null) {
            // The cast assumes the event's exception is a UserRecoverableAuthIOException, and any
            // other type throws ClassCastException; a null event is ignored. Started on the
            // fragment itself, so the result comes back through the fragment's onActivityResult.
            startActivityForResult(
                    ((UserRecoverableAuthIOException) e.getEventException()).getIntent(),
                    RC_AUTH_CODE);
        }
    }

    public void onOAuthResult(int result)
    {
        logger.debug("onOAuthResult");
        // Only the value 1 fires the start-chat event for EChatService.YOUTUBE; any other value
        // only logs.
        if (result == 1) {
            // Fire event
            App.getInstance().fireStartChatEvent(EChatService.YOUTUBE);
        }
    }
}
