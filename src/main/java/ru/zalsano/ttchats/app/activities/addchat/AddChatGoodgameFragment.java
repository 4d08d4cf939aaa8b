/*
 * Goodgame form of the add-chat screen: on a button press it reads the login and password from two
 * text fields and passes them as GoodgameChatSettings to asyncAddChatService, inherited from
 * AddChatServiceFragment.
 */
package ru.zalsano.ttchats.app.activities.addchat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.chats.core.chat_events.ChatExceptionEvent;
import ru.zalsano.ttchats.chats.goodgame.GoodgameChatSettings;

public class AddChatGoodgameFragment
        extends AddChatServiceFragment {
    private static final Logger logger = LoggerFactory.getLogger(AddChatGoodgameFragment.class);

    private Button mAddChatButton;
    private EditText mUserLoginEditText;
    private EditText mUserPasswdEditText;

    public static AddChatGoodgameFragment newInstance() {
        return new AddChatGoodgameFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_addchat_goodgamefrag, container, false);
        mUserLoginEditText = (EditText) view.findViewById(R.id.goodgameFragm_userLoginEditText);
        mUserPasswdEditText = (EditText) view.findViewById(R.id.goodgameFragm_userPasswdEditText);
        mAddChatButton = (Button) view.findViewById(R.id.goodgameFragm_addButton);
        mAddChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds fresh settings from the field text at click time, so empty
                // fields go through as empty strings.
                GoodgameChatSettings chatSettings = new GoodgameChatSettings();
                chatSettings.setUserLoginName(mUserLoginEditText.getText().toString());
                chatSettings.setUserPassword(mUserPasswdEditText.getText().toString());
                // The qualified super call reaches the parent class method from inside the
                // anonymous listener.
                AddChatGoodgameFragment.super.asyncAddChatService(chatSettings);
            }
        });
        return view;
    }

    @Override
    public void onPermissionRequired(ChatExceptionEvent e) {

    }

}
