/*
 * Screen for adding a chat: a spinner lists the services still available, and picking one swaps
 * that service's fragment into the container and makes it the presenter's current view. All three
 * fragments are built in onCreate and share one AddChatPresenter, which onStart starts and onStop
 * stops. Results from the Twitch permission request, the Google account picker and the YouTube
 * auth step come back through onActivityResult and go to the matching fragment. Runtime permission
 * results pass through EasyPermissions to the YouTube fragment.
 */
package ru.zalsano.ttchats.app.activities.addchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.BaseActivity;
import ru.zalsano.ttchats.app.utils.ActivityUtils;
import ru.zalsano.ttchats.chats.core.EChatService;

public class AddChatActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks {
    private static final Logger logger = LoggerFactory.getLogger(AddChatActivity.class);

    /**
     * One presenter per activity instance. The fragments hold it through setPresenter, and it
     * talks back to whichever fragment setCurrentView last named.
     */
    private AddChatPresenter mAddChatPresenter;
    private Spinner mSpinner;
    private AddChatTwitchFragment twitchFragment;
    private AddChatGoodgameFragment goodgameFragment;
    private AddChatYoutubeFragment youtubeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("AddChatActivity : onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addchat);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.addchat_title);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        if (mAddChatPresenter == null) {
            mAddChatPresenter = new AddChatPresenter();
        }
        twitchFragment = AddChatTwitchFragment.newInstance();
        twitchFragment.setPresenter(mAddChatPresenter);
        goodgameFragment = AddChatGoodgameFragment.newInstance();
        goodgameFragment.setPresenter(mAddChatPresenter);
        youtubeFragment = AddChatYoutubeFragment.newInstance();
        youtubeFragment.setPresenter(mAddChatPresenter);
        ArrayAdapter<EChatService> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item,
                mAddChatPresenter.getAvailableChatsList());
        mSpinner = (Spinner) findViewById(R.id.addchat_chatsServices_spinner);
        mSpinner.setAdapter(arrayAdapter);
        // Spinner reports its initial selection once it is laid out, so the first service's
        // fragment appears without a tap.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                logger.debug("Spinner selected item: " + parent.getAdapter().getItem(pos));
                EChatService selectedChatService = (EChatService) parent.getAdapter().getItem(pos);
                // Replace whatever is in the fragment container with the selected service's fragment
                Fragment currentFragment =
                        getSupportFragmentManager().findFragmentById(R.id.addchatFrgmCont);
                // The container is emptied first so that it holds only one fragment at a time.
                if (currentFragment != null) {
                    ActivityUtils.removeFragmentFromActivity(getSupportFragmentManager(), currentFragment);
                }
                switch (selectedChatService) {
                    case TWITCH:
                        ActivityUtils.addFragmentToActivity(getSupportFragmentManager(),
                                twitchFragment,
                                R.id.addchatFrgmCont);
                        // The presenter's view follows the visible fragment, so add results and
                        // timeouts go to the form on screen.
                        mAddChatPresenter.setCurrentView(twitchFragment);
                        break;
                    case GOODGAME:
                        ActivityUtils.addFragmentToActivity(getSupportFragmentManager(),
                                goodgameFragment,
                                R.id.addchatFrgmCont);
                        mAddChatPresenter.setCurrentView(goodgameFragment);
                        break;
                    case YOUTUBE:
                        ActivityUtils.addFragmentToActivity(getSupportFragmentManager(),
                                youtubeFragment,
                                R.id.addchatFrgmCont);
                        mAddChatPresenter.setCurrentView(youtubeFragment);
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
    }

    @Override
    protected void onStop() {
        logger.debug("onStop()");
        super.onStop();
        // Stopping the presenter after super unregisters it from EventBus and cancels its timeout
        // timer, so nothing reaches the form while the screen is hidden.
        mAddChatPresenter.stop();
    }

    @Override
    protected void onStart() {
        logger.debug("onRestart()");
        super.onStart();
        // The presenter registers again here and, if an add is still pending, arms a fresh
        // 15-second timeout.
        mAddChatPresenter.start();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult(): " + requestCode + "; result: " + resultCode);
        // requestCode picks the fragment, and each branch ignores any result code it does not
        // list.
        switch (requestCode) {
            // Twitch permission request
            case AddChatTwitchFragment.REQUEST_TWITCH_PERMISSION:
                // RESULT_OK carries the token, REQUEST_RESULT_ERROR carries an error message, and
                // REQUEST_RESULT_UNKNOWN gets a fixed message.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // If the Intent or its extras bundle is missing, the fragment gets no
                        // callback.
                        if (data != null) {
                            if (data.getExtras() != null) {
                                String token = data.getStringExtra(AddChatTwitchFragment.EXTRA_TWITCH_TOKEN_RES_NAME);
                                twitchFragment.permissionRequestResult(token);
                            }
                        }
                        break;
                    case AddChatTwitchFragment.REQUEST_RESULT_ERROR:
                        if (data != null) {
                            if (data.getExtras() != null) {
                                String errorMessage = data.getStringExtra(AddChatTwitchFragment.EXTRA_TWITCH_REQUEST_RES_MESSAGE);
                                twitchFragment.showErrorPermissionRequestDialog(errorMessage);
                            }
                        }
                        break;
                    case AddChatTwitchFragment.REQUEST_RESULT_UNKNOWN:
                        twitchFragment.showErrorPermissionRequestDialog("Unknown error.");
                        break;
                }
                break;
            // Google account chooser
            case AddChatYoutubeFragment.REQUEST_ACCOUNT_PICKER:
                // The account Intent is handed whole to the fragment.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    youtubeFragment.setAccountAndAdd(data);
                } else {
                    // No account picked, nothing to add: the orientation lock goes
                    youtubeFragment.hideProgressDialog();
                }
                break;
            // YouTube OAuth
            case 66538:
                // Null data gives a null token. Only a non-empty "authtoken" extra calls
                // onOAuthResult(1); any other outcome does nothing here.
                String authtoken = data != null ? data.getStringExtra("authtoken") : null;
                if (authtoken != null && !authtoken.isEmpty()) {
                    youtubeFragment.onOAuthResult(1);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        logger.debug("onRequestPermissionsResult():");
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // A grant under any request code leads to the YouTube fragment's account picker.
        youtubeFragment.chooseAccount();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Nothing to add without the permission: the orientation lock goes
        youtubeFragment.hideProgressDialog();
    }

    // overriding methods

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the parent activity that NavUtils finds for this one and consumes the event;
        // other items get the default handling.
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
