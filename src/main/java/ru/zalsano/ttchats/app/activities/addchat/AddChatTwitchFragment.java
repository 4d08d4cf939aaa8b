/*
 * Twitch add-chat screen. Its add button launches TwitchAuthActivity for a result through the host
 * activity, and a token handed to permissionRequestResult is turned into TwitchChatSettings and
 * passed to the base class's asyncAddChatService. Failures in getting the token are shown by
 * showErrorPermissionRequestDialog with the caller's message appended.
 */
package ru.zalsano.ttchats.app.activities.addchat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.addchat.twitchauth.TwitchAuthActivity;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.twitch.TwitchChatSettings;
import ru.zalsano.ttchats.utils.GlobalUtils;

public class AddChatTwitchFragment extends AddChatServiceFragment {
    private static final Logger logger = LoggerFactory.getLogger(AddChatTwitchFragment.class);

    public final static int REQUEST_RESULT_ERROR = 88;
    public final static int REQUEST_RESULT_UNKNOWN = 89;

    public final static String EXTRA_TWITCH_TOKEN_RES_NAME = "token";
    public final static String EXTRA_TWITCH_REQUEST_RES_MESSAGE = "request_result_message";
    /**
     * Request code given to the host activity's startActivityForResult; this fragment has no
     * onActivityResult, so the returned result is matched wherever the host handles it.
     */
    static final int REQUEST_TWITCH_PERMISSION = 13245;

    private Button mAddChatButton;
    private CheckBox mShowJoinCheckBox;

    public static AddChatTwitchFragment newInstance() {
        return new AddChatTwitchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        View view =  inflater.inflate(R.layout.activity_addchat_twitchfrag, container, false);

        mAddChatButton = (Button) view.findViewById(R.id.twitchFragm_addButton);
        mAddChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(view.getContext(), TwitchAuthActivity.class);
                // Started on the activity rather than the fragment, so the result reaches the
                // activity's onActivityResult with this request code unchanged.
                getActivity().startActivityForResult(intent, REQUEST_TWITCH_PERMISSION);
            }
        });

        return view;
    }

    /**
     * Permission-required events are ignored here; in this class the token reaches the add flow
     * only through permissionRequestResult.
     */
    @Override
    public void onPermissionRequired(ChatExceptionEvent e) {
    }

    public void permissionRequestResult(@NonNull String token) {
        logger.debug("AddChatTwitchFragment : onActivityResult()");

        // @NonNull is not enforced at runtime, so the token is checked again before it is used.
        GlobalUtils.checkNotNull(token);

        // Got token, start "add twitch chat" process
        startAddTwitchChatProcess(token);
    }

    public void showErrorPermissionRequestDialog(String errorMessage) {
        logger.warn("Error in getting twitch permissions.");

        // Prepare dialog
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getString(R.string.addchat_twitch_permission_req_res));
        dialogBuilder.setCancelable(false);
        // The localized prefix and errorMessage are joined with no separator; a null errorMessage
        // appears as the text "null".
        dialogBuilder.setMessage(getString(R.string.addchat_twitch_permission_req_error)
                + errorMessage);
        // Ok only closes this dialog; unlike the base class result dialogs it does not navigate
        // anywhere.
        dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                dialog.dismiss();
            }
        });

        // Show dialog
        dialogBuilder.create().show();
    }

    private void startAddTwitchChatProcess(String oauthToken)
    {
        TwitchChatSettings chatSettings = new TwitchChatSettings();
        // showOnJoin is always false here and does not depend on any checkbox.
        chatSettings.setShowOnJoin(false);
        chatSettings.setOauth(oauthToken);

        super.asyncAddChatService(chatSettings);
    }
}
