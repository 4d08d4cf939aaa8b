/*
 * Hosts the chat screen: it sets up a toolbar with a drawer, attaches a message fragment and a
 * drawer-navigation fragment, and links each fragment to its own presenter. A bottom strip of
 * service icons chooses where typed messages are sent. Sending a message and requesting viewer
 * counts run in AsyncTasks, so those presenter calls happen off the main thread. The presenters
 * are stopped in onStop and restarted in onRestart. The send selection survives recreation as one
 * saved boolean per EChatService constant, which is restored and then redrawn by
 * rebuildBottomToolbar.
 */
package ru.zalsano.ttchats.app.activities.chats;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.BaseActivity;
import ru.zalsano.ttchats.app.core.ChatItem;
import ru.zalsano.ttchats.app.utils.ActivityUtils;
import ru.zalsano.ttchats.app.utils.AppChatsServices;
import ru.zalsano.ttchats.chats.core.EChatService;

public class ChatsActivity extends BaseActivity {
    /**
     * Full opacity marks an icon whose service is selected for sending, and 0.2 marks the rest, so
     * selection is shown only through alpha.
     */
    private static final float ICON_ALPHA_SELECTED = 1.0f;
    private static final float ICON_ALPHA_DEFAULT = 0.2f;

    private static final Logger logger = LoggerFactory.getLogger(ChatsActivity.class);

    private DrawerLayout mDrawerLayout;

    private ChatsPresenter mChatsPresenter;
    private ChatsDrawerNavPresenter mChatsDrawerNavPresenter;

    private ImageButton mButtonSend;
    private EditText mEditText;
    /**
     * Maps each active launched service to its icon in the bottom strip. rebuildBottomToolbar
     * rebuilds it from scratch, and icon click handlers read it to reset alphas; being keyed by
     * service, it holds at most one icon per service.
     */
    private HashMap<EChatService,ImageView> mChatsToSendIcons;

    private AdView mAdView;

    /**
     * Runs the drawer presenter's viewers-count request on a background thread. The answer arrives
     * later as an event that the presenter handles on the main thread, so onPostExecute has
     * nothing to do.
     */
    public class RequestStreamsViewersCountAsyncTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPostExecute(String strRes) {
        }

        @Override
        protected String doInBackground(String... params) {
            mChatsDrawerNavPresenter.fireRequestStreamsViewersCounts();
            return null;
        }
    }

    /**
     * Sends the text given as the first execute argument through the chat presenter, off the main
     * thread; any further arguments are ignored.
     */
    private class SendChatMessageAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String result) { }

        @Override
        protected String doInBackground(String... params) {
            mChatsPresenter.sendMessage(params[0]);
            return null;
        }
    }

    // drawer layout

    private boolean isDrawerOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chats);
        // Keeps the display awake for as long as this window is visible, so a watched chat stays
        // on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.app_name);
        // The menu icon replaces the up arrow, and pressing it arrives as android.R.id.home in
        // onOptionsItemSelected, which opens the drawer.
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_button);
        ab.setDisplayHomeAsUpEnabled(true);


        mDrawerLayout = (DrawerLayout) findViewById(R.id.chats_drawer_layout);
        // isDrawerOpened changes only once an open or close finishes, so while the drawer is
        // settling the flag still shows the previous resting state.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpened = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Settling while still marked closed means the drawer is animating away from its
                // closed state, as when it starts to open. The chat list is refreshed then, and
                // the viewers-count request is skipped when no chats are launched.
                if(newState == DrawerLayout.STATE_SETTLING && !isDrawerOpened){
                    mChatsDrawerNavPresenter.updateDrawerChatsList();
                    if(App.getInstance().getLaunchedChatsList().size() > 0){
                        new RequestStreamsViewersCountAsyncTask().execute("", null, null);
                    }
                }
            }
        });

        // content screen fragment
        ChatsFragment chatsFragment =
                (ChatsFragment) getSupportFragmentManager().findFragmentById(R.id.chatFrgmCont);
        // A null result means a fresh start. After recreation the fragment manager has already
        // restored the fragment, and adding another one would duplicate it.
        if (chatsFragment == null) {
            chatsFragment = ChatsFragment.newInstance();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(), chatsFragment, R.id.chatFrgmCont);
        }

        // drawer navigation fragment
        ChatsDrawerNavFragment chatsDrawerNavFragment =
                (ChatsDrawerNavFragment) getSupportFragmentManager().findFragmentById(R.id.chats_drawer_fragment_cont);
        if(chatsDrawerNavFragment == null) {
            chatsDrawerNavFragment = ChatsDrawerNavFragment.newInstance();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(), chatsDrawerNavFragment, R.id.chats_drawer_fragment_cont);
        }

        // add send button
        mButtonSend = (ImageButton) findViewById(R.id.buttonSendMsg);
        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message is sent only when some target chat is selected and the field is not
                // empty. The text is taken as the execute argument before clearSendEditText
                // empties the field.
                if(mChatsPresenter.isAnyChatSelected() && !mEditText.getText().toString().isEmpty()){
                    new SendChatMessageAsync().execute(mEditText.getText().toString(),null,null);
                    clearSendEditText();
                }
                // Every press, whether or not a message was sent, also flips the presenter's
                // auto-scroll flag.
                mChatsPresenter.setAutoScroll(!mChatsPresenter.isAutoScroll());
            }
        });

        // The click listener above reads this field only when pressed, so assigning it after the
        // listener is registered is enough.
        mEditText = (EditText) findViewById(R.id.editText);


        // Create the presenter.
        mChatsPresenter = new ChatsPresenter(chatsFragment);
        // set presenter to fragment
        chatsFragment.setPresenter(mChatsPresenter);

        // Create the presenter.
        mChatsDrawerNavPresenter = new ChatsDrawerNavPresenter(chatsDrawerNavFragment);
        // set presenter to fragment
        chatsDrawerNavFragment.setPresenter(mChatsDrawerNavPresenter);

        // Must come after the presenters are created, because each icon's starting alpha comes
        // from mChatsPresenter.isChatSelected.
        rebuildBottomToolbar();


        // Initializes the mobile ads SDK before the banner requests its first ad.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView= (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }

    private void clearSendEditText(){
        mEditText.setText("");
    }

    @Override
    protected void onStop() {
        logger.debug("onStop()");

        // Presenters are stopped here and started again in onRestart. The drawer fragment's
        // onResume also starts its presenter, which is why that presenter checks before
        // registering.
        mChatsPresenter.stop();
        mChatsDrawerNavPresenter.stop();

        super.onStop();
    }

    /**
     * Rebuilds the bottom strip from the current launched-chats list: one icon per active chat,
     * with an alpha that shows the presenter's selection, plus a send-to-all icon. It is called
     * from onCreate, onRestart and after state restore, so selection and list changes become
     * visible.
     */
    public void rebuildBottomToolbar(){
        if(mChatsToSendIcons != null){
            mChatsToSendIcons.clear();
        }
        // Click handlers read this field when clicked, so they always use the map rebuilt here;
        // the old icons are removed from the layout just below.
        mChatsToSendIcons = new HashMap<>();

        LinearLayout chatsBottomToolbarLayout = (LinearLayout) findViewById(R.id.chatsBottomToolbarLayout);
        chatsBottomToolbarLayout.removeAllViews();
        List<ChatItem> launched = App.getInstance().getLaunchedChatsList();
        for (ChatItem item : launched) {

            // Inactive launched chats get no icon, so they cannot be picked as a target here.
            if (item.isActive()) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(
                        AppChatsServices.getServiceiColorCircleIcon(item.getService(), this));

                // Each handler selects only its own service: every icon drops to 0.2 and then the
                // clicked one returns to 1.0, leaving exactly one opaque icon. An icon for a
                // service with no case here gets no click handler.
                switch (item.getService()){
                    case TWITCH:
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mChatsPresenter.setChatToSend(EChatService.TWITCH);
                                // update all icons
                                for(ImageView view : mChatsToSendIcons.values()){
                                    view.setAlpha(ICON_ALPHA_DEFAULT);
                                }
                                // alpha selected
                                mChatsToSendIcons.get(EChatService.TWITCH).setAlpha(ICON_ALPHA_SELECTED);
                            }
                        });
                        break;
                    case YOUTUBE:
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mChatsPresenter.setChatToSend(EChatService.YOUTUBE);
                                // update all icons
                                for(ImageView view : mChatsToSendIcons.values()){
                                    view.setAlpha(ICON_ALPHA_DEFAULT);
                                }
                                // alpha selected
                                mChatsToSendIcons.get(EChatService.YOUTUBE).setAlpha(ICON_ALPHA_SELECTED);
                            }
                        });
                        break;
                    case GOODGAME:
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mChatsPresenter.setChatToSend(EChatService.GOODGAME);
                                // update all icons
                                for(ImageView view : mChatsToSendIcons.values()){
                                    view.setAlpha(ICON_ALPHA_DEFAULT);
                                }
                                // alpha selected
                                mChatsToSendIcons.get(EChatService.GOODGAME).setAlpha(ICON_ALPHA_SELECTED);
                            }
                        });
                        break;
                }

                // set alpha depending on presenter
                image.setAlpha(mChatsPresenter.isChatSelected(item.getService()) ? ICON_ALPHA_SELECTED : ICON_ALPHA_DEFAULT);
                chatsBottomToolbarLayout.addView(image);
                // Keyed by service, so if two active launched chats share a service, the map keeps
                // only the later icon while both stay in the layout.
                mChatsToSendIcons.put(item.getService(), image);
            }
        }

        // if more than 1, add icon "send to all" and set click listener
        if(launched.size() > 1){
            // The size check above also counts inactive chats. For example, two launched chats
            // with only one active give one service icon plus this icon.
            ImageView imgAll = new ImageView(this);
            imgAll.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.serviceicon_default));
            imgAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting all turns every service icon fully opaque; the send-to-all icon
                    // itself is never dimmed.
                    mChatsPresenter.setChatToSendAll();
                    // update all icons
                    for(ImageView view : mChatsToSendIcons.values()){
                        view.setAlpha(ICON_ALPHA_SELECTED);
                    }
                }
            });
            chatsBottomToolbarLayout.addView(imgAll);
        }

        updateChatsToSendChecklist();
    }

    /**
     * Clears the color filter on the drawable of each icon whose service is selected. Icons of
     * unselected services keep whatever filter their drawable already has.
     */
    private void updateChatsToSendChecklist() {
        for(EChatService service : mChatsToSendIcons.keySet()){
            // clear icon color filter for selected chats
            if(mChatsPresenter.isChatSelected(service)){
                logger.debug(service.toString() + " is selected to send!");
                mChatsToSendIcons.get(service).getDrawable().setColorFilter(null);
            }
        }
    }


    @Override
    protected void onRestart() {
        logger.debug("onRestart()");
        super.onRestart();

        // The launched list may have changed while another activity, such as the chats list opened
        // from the drawer, was in front, so the strip is rebuilt before the presenters resume.
        rebuildBottomToolbar();

        mChatsPresenter.start();
        mChatsDrawerNavPresenter.start();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy()");
        // Releases the banner before the activity is torn down.
        mAdView.destroy();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the drawer fragment after a menu item is chosen; closes the left drawer with an
     * animation.
     */
    public void closeDrawer(NavigationView navigationView){
        // Close the navigation drawer when an item is selected.
        mDrawerLayout.closeDrawer(Gravity.LEFT, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logger.debug("started");
        super.onSaveInstanceState(outState);

        // save all chats selected in send checklist
        for(EChatService service : EChatService.values()) {
            logger.debug("putting " + mChatsPresenter.isChatSelected(service) + " for " + service.toString());
            // Keys are the constants' toString values, which onRestoreInstanceState reads back.
            // Every constant is written, whether selected or not.
            outState.putBoolean(service.toString(), mChatsPresenter.isChatSelected(service));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        logger.debug("started");
        super.onRestoreInstanceState(savedInstanceState);

        // recover all chats selected in send checklist
        for(EChatService service : EChatService.values()) {
            logger.debug("getting " + savedInstanceState.getBoolean(service.toString()) + " for " + service.toString());
            // A missing key reads as false, so only services saved as selected are loaded back
            // into the presenter.
            if (savedInstanceState.getBoolean(service.toString())) {
                mChatsPresenter.loadChatToSend(service);
            }
        }

        // This runs after onCreate has already drawn the strip, so the strip is rebuilt to show
        // the restored selection.
        rebuildBottomToolbar();
    }
}
