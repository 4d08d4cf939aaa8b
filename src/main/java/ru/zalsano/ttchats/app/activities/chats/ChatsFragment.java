/*
 * Shows the chat message stream in a RecyclerView and acts as the View side of a presenter pair.
 * The presenter is injected through setPresenter before the view is built. It supplies the initial
 * message list, list cap and text size, and later pushes each new message through
 * appendChatMessage. A scroll listener decides whether the list follows new messages: resting on
 * the last item turns auto-scroll on and trims the list back to the settings cap, while resting
 * anywhere else turns it off and swaps in a cap from resources. The fragment also shows and hides
 * a progress dialog while preferences load, handles the offline dialog and opens other screens
 * from its options menu.
 */
package ru.zalsano.ttchats.app.activities.chats;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.about.AboutActivity;
import ru.zalsano.ttchats.app.activities.appsettings.AppSettingsActivity;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;
import ru.zalsano.ttchats.chats.core.ChatMessage;

/**
 * Chats activity fragment
 */
public class ChatsFragment
        extends Fragment
        implements ChatsContract.View {
    private static final Logger logger = LoggerFactory.getLogger(ChatsFragment.class);
    private RecyclerView chatsMessageListView;
    private ChatsRecyclerAdapter chatsRecyclerAdapter;
    private LinearLayoutManager chatsRecyclerLayoutManager;
    private ChatsContract.Presenter mPresenter;
    /**
     * Decides whether each new message trims the oldest entry and jumps the list to the end;
     * starts true so a fresh screen follows the stream.
     */
    private boolean isAutoScroll = true;
    /**
     * A new dialog is created by every showLoadingProgress call; hideLoadingProgress copes with it
     * being null or already hidden.
     */
    private ProgressDialog mProgressDialog;

    public ChatsFragment() {
    }

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public void showLoadingProgress() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.chats_progressdialog_text));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
        // Locks the current orientation while the dialog is up; only hideLoadingProgress switches
        // back to sensor-driven rotation, so the two calls work as a pair.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public void hideLoadingProgress() {
        // The check covers a hide that comes before any show and a second hide in a row; the
        // orientation is released in either case.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        final View view = inflater.inflate(R.layout.activity_chats_frag,
                container,
                false);

        // mPresenter is dereferenced just below, so setPresenter must have run before the view is
        // created.
        chatsMessageListView = (RecyclerView) view.findViewById(R.id.chatsMessageListView);
        // вставляем имеющиеся данные, передаем из списка
        //noinspection ConstantConditions
        chatsRecyclerAdapter =
                new ChatsRecyclerAdapter(mPresenter.getMessagesList(),
                        mPresenter.getMaxChatMessagesListSize(),
                        mPresenter.getChatMessagesTextSize());
        chatsRecyclerLayoutManager = new LinearLayoutManager(view.getContext());
        // чтобы добавлять записи, нужен адаптер
        chatsMessageListView.setAdapter(chatsRecyclerAdapter);
        chatsMessageListView.setItemAnimator(new DefaultItemAnimator());
        chatsMessageListView.setLayoutManager(chatsRecyclerLayoutManager);
        // Скролл к последнему сообщению
        chatsMessageListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Decisions are made only once scrolling has stopped, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ChatsRecyclerAdapter adapter =
                            (ChatsRecyclerAdapter) recyclerView.getAdapter();
                    int lastMsgListItemPos =
                            ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Example: with 50 items, a last visible position of 49 means the newest
                    // message is on screen. Auto-scroll resumes, and resetItemsListCacheLen drops
                    // any messages collected beyond the settings cap while the user was reading
                    // older ones.
                    if ((adapter.getItemCount() - 1) == lastMsgListItemPos) {
                        logger.error("Scroll: lastElem");
                        setAutoScroll(true);
                        adapter.resetItemsListCacheLen();
                        //noinspection ConstantConditions
                        chatsMessageListView.scrollToPosition(chatsRecyclerAdapter.getItemCount() - 1);

                        super.onScrollStateChanged(recyclerView, newState);
                    } else if ((adapter.getItemCount() - 1) >= lastMsgListItemPos) {
                        logger.error("Scroll: not lastElem");
                        setAutoScroll(false);
                        //noinspection ConstantConditions
                        adapter.setCurrentMessagesListMaxLen(view.getResources().getInteger(R.integer.maxChatMessagesListSizeWithoutScroll));

                        super.onScrollStateChanged(recyclerView, newState);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Enables onCreateOptionsMenu, which adds the items that onOptionsItemSelected handles.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        logger.debug("onResume()");
        super.onResume();
        // start registers the presenter for events, so sticky preference and network events posted
        // earlier are delivered now. The two setters then re-read the cap and text size, which
        // picks up values changed while another activity was in front; the cap setter also trims
        // and redraws the list.
        mPresenter.start();
        //noinspection ConstantConditions
        chatsRecyclerAdapter.setSettingsMessagesListMaxLen(mPresenter.getMaxChatMessagesListSize());
        //noinspection ConstantConditions
        chatsRecyclerAdapter.setChatMessagesTextSize(mPresenter.getChatMessagesTextSize());
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
    }

    @Override
    public void setPresenter(@NonNull ChatsContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void appendChatMessage(ChatMessage chatMessage) {
        // The order matters: the item is added first, then at most one item is removed from the
        // head if the list now exceeds the current cap, and only then is the adapter told to
        // redraw. Example: with a cap of 100 and 100 items, the append makes 101 and the trim
        // brings it back to 100. While auto-scroll is off nothing is removed, so the list grows
        // until the user returns to the bottom.
        chatsRecyclerAdapter.appendMessageItem(chatMessage, mPresenter.isTextContainsKeyWords(chatMessage.getText()));
        if(isAutoScroll) {
            chatsRecyclerAdapter.tryToRemoveFirstListMessage();
        }
        chatsRecyclerAdapter.notifyDataSetChanged();
        if(isAutoScroll) {
            chatsMessageListView.scrollToPosition(chatsRecyclerAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void setAutoScroll(boolean flag) {
        isAutoScroll = flag;
    }

    @Override
    public boolean isAutoScroll() {
        return isAutoScroll;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_actions, menu);
    }

    /**
     * Requires the host activity to be ChatsActivity; any other host would fail the cast.
     */
    @Override
    public void updateContents() {
        ((ChatsActivity)getActivity()).rebuildBottomToolbar();
    }

    @Override
    public void onNetworkOffline() {
        logger.debug("started");
        // The dialog cannot be dismissed by the back key or by tapping outside it, so its single
        // button is the only way out. That button finishes the activity and then ends the whole
        // process with System.exit(0).
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle("Error");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("Network is offline, please turn it on to use this app.");
        dialogBuilder.setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                        dialog.dismiss();
                        //noinspection ConstantConditions
                        getActivity().finish();
                        System.exit(0);
                    }
                });
        dialogBuilder.create().show();
    }

    @Override
    public void changeMaxChatMessagesListSize(int listSize) {
        // Forwarding this to the adapter resets its current cap to the value, then trims and
        // redraws the list at once.
        logger.debug("new messages list size " + listSize);
        chatsRecyclerAdapter.setSettingsMessagesListMaxLen(listSize);
    }

    @Override
    public void changeChatMessagesTextSize(int textSize) {
        // Only the stored value changes: rows already created keep their size, and rows created
        // later by onCreateViewHolder use the new one.
        chatsRecyclerAdapter.setChatMessagesTextSize(textSize);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each item opens its screen as a new activity on top of this one, so onResume runs
            // again when the user comes back.
            case R.id.menu_chatslist:
                logger.debug("R.id.menu_chatslist");
                Intent chatsListIntent = new Intent(getActivity(),
                        ChatsListActivity.class);
                startActivity(chatsListIntent);
                break;
            case R.id.menu_settings:
                logger.debug("R.id.menu_settings");
                Intent settingsIntent = new Intent(getActivity(),
                        AppSettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.menu_about:
                logger.debug("R.id.menu_about");
                Intent aboutIntent = new Intent(getActivity(),
                        AboutActivity.class);
                startActivity(aboutIntent);
                break;
            default:
                break;
        }
        return true;
    }
}
