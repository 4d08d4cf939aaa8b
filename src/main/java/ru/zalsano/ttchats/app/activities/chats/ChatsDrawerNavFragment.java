/*
 * Shows the drawer's content: a RecyclerView of launched chats and a navigation menu. The list
 * starts empty and is filled only when the presenter calls updateDrawerChatsList. ChatsActivity
 * triggers that call when the drawer starts moving, and the presenter repeats it after viewer
 * counts arrive. The host activity supplies the presenter through setPresenter, and onResume
 * starts it, so setPresenter must be called before the fragment resumes. A menu selection may open
 * another activity, and then the fragment asks the host, which must be a ChatsActivity, to close
 * the drawer.
 */
package ru.zalsano.ttchats.app.activities.chats;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.appsettings.AppSettingsActivity;
import ru.zalsano.ttchats.app.activities.chatslist.ChatsListActivity;
import ru.zalsano.ttchats.app.core.ChatItem;

/**
 * Drawer navigation UI of the chats screen: list of launched chats and navigation menu.
 */
public class ChatsDrawerNavFragment extends Fragment implements ChatsDrawerNavContracts.View {

    private static final Logger logger = LoggerFactory.getLogger(ChatsDrawerNavFragment.class);

    private ChatsDrawerNavContracts.Presenter mPresenter;

    private RecyclerView launchedChatsRecyclerView;
    private LaunchedChatsRecyclerAdapter recyclerAdapter;

    /**
     * Kept public and empty so the framework can re-create the fragment after a configuration
     * change.
     */
    public ChatsDrawerNavFragment() {
    }

    public static ChatsDrawerNavFragment newInstance() {
        return new ChatsDrawerNavFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        View view = inflater.inflate(R.layout.activity_chats_drawernavfrag, container, false);

        // launched chats recyclerview
        launchedChatsRecyclerView = (RecyclerView) view.findViewById(R.id.chatsdrawer_recycler_list);

        // The adapter starts with an empty list, and rows appear only after updateDrawerChatsList
        // replaces it.
        recyclerAdapter = new LaunchedChatsRecyclerAdapter(new ArrayList<ChatItem>());
        launchedChatsRecyclerView.setAdapter(recyclerAdapter);
        launchedChatsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        launchedChatsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // nav menu items listener
        NavigationView navigationView = (NavigationView) view.findViewById(R.id.chats_nav_inner_view);
        // Menu handling is set up only when the inflated layout contains the navigation view.
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }

        return view;
    }


    @Override
    public void onResume() {
        logger.debug("onResume()");
        super.onResume();
        // Needs setPresenter to have been called already; ChatsActivity does this in its onCreate,
        // before the fragment resumes.
        mPresenter.start();
    }

    @Override
    public void setPresenter(ChatsDrawerNavContracts.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public boolean isActive() {
        return false;
    }


    // Navigation menu

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        Intent intent;
                        switch (menuItem.getItemId()) {
                            case R.id.chatslist_navigation_menu_item:
                                intent = new Intent(ChatsDrawerNavFragment.this.getContext(), ChatsListActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.settings_navigation_menu_item:
                                intent = new Intent(ChatsDrawerNavFragment.this.getContext(), AppSettingsActivity.class);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                        // Close the navigation drawer when an item is selected.
                        ((ChatsActivity) ChatsDrawerNavFragment.this.getActivity()).closeDrawer(navigationView);

                        // Returning true marks the item as handled, so the navigation view shows
                        // it as selected.
                        return true;
                    }
                });
    }


    // Interface command methods

    @Override
    public void updateDrawerChatsList(List<ChatItem> addedChatsList) {
        // Replaces the adapter's data. The presenter calls this on the main thread, both from the
        // drawer listener path and from the viewer-count event handler.
        recyclerAdapter.setChatsList(addedChatsList);
    }
}
