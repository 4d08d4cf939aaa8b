/*
 * Hosts the chats-list screen. It sets up a toolbar with an Up arrow and puts a ChatsListFragment
 * into the content frame, reusing one the fragment manager already holds. It then wires a new
 * ChatsListPresenter to that fragment. Presenter start and stop follow onRestart and onStop, and
 * the home item navigates up.
 */
package ru.zalsano.ttchats.app.activities.chatslist;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.BaseActivity;
import ru.zalsano.ttchats.app.utils.ActivityUtils;

public class ChatsListActivity extends BaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(ChatsListActivity.class);

    private ChatsListPresenter mChatsListPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatslist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The action bar is taken as non-null because the toolbar was installed just above.
        ab.setTitle(R.string.chatsList_title);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);


        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up first to avoid adding a second copy.
        ChatsListFragment chatsListFragment = (ChatsListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.chatsServicesListContentFrame);
        if (chatsListFragment == null) {
            chatsListFragment = ChatsListFragment.newInstance();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(),
                    chatsListFragment,
                    R.id.chatsServicesListContentFrame);
        }

        // A new presenter is made on every onCreate, even for a reused fragment. It must be set
        // before the fragment's onCreateView, which reads the chats list from it.
        mChatsListPresenter = new ChatsListPresenter(chatsListFragment);
        chatsListFragment.setPresenter(mChatsListPresenter);
    }

    @Override
    protected void onStop() {
        logger.debug("onStop()");
        mChatsListPresenter.stop();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        logger.debug("onRestart()");
        // onRestart runs only after a stop, so this start pairs with the stop in onStop.
        mChatsListPresenter.start();
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy()");
        super.onDestroy();
    }

    // ActionBar events listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this one rather than simply finishing.
                NavUtils.navigateUpFromSameTask(this);
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
        }

        return isConsumed;
    }
}
