/*
 * Shows launched chats in a vertical RecyclerView and opens AddChatActivity from the activity's
 * floating button. The presenter must be set before onCreateView, because the adapter is filled
 * from the presenter's list there. onResume starts the presenter and gives the adapter the current
 * list again, so rows show changes made elsewhere, such as a chat added on the other screen.
 */
package ru.zalsano.ttchats.app.activities.chatslist;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.addchat.AddChatActivity;

public class ChatsListFragment extends Fragment implements ChatsListContract.View {
    private static final Logger logger = LoggerFactory.getLogger(ChatsListFragment.class);

    private ChatsListRecyclerAdapter recyclerAdapter;
    private LinearLayoutManager chatsListViewLayoutManager;

    private ChatsListContract.Presenter mPresenter;

    private RecyclerView chatsListRecyclerView;




    public static ChatsListFragment newInstance() {
        logger.debug("newInstance()");
        return new ChatsListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        logger.debug("onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        View view = inflater.inflate(R.layout.activity_chatslist_frag, container, false);
        chatsListRecyclerView = (RecyclerView)view.findViewById(R.id.chatsServicesListView);

        // Needs mPresenter to be set already; a null presenter here throws.
        recyclerAdapter = new ChatsListRecyclerAdapter(mPresenter.getLaunchedChatsList());

        chatsListViewLayoutManager = new LinearLayoutManager(view.getContext());

        chatsListRecyclerView.setAdapter(recyclerAdapter);
        chatsListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        chatsListRecyclerView.setLayoutManager(chatsListViewLayoutManager);

        // The button lives in the activity's layout, not this fragment's view, so it is found
        // through getActivity(). Its listener is set again on each view creation.
        FloatingActionButton faButton = (FloatingActionButton)getActivity().findViewById(R.id.button_chat_add);
        faButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("add new chat button was clicked");
                    // The inflater's context is used to build the intent for the add-chat screen.
                    Intent intent = new Intent(inflater.getContext(), AddChatActivity.class);
                    startActivity(intent);
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        logger.debug("onResume()");
        if (mPresenter != null)
        {
            mPresenter.start();
        }
        // The adapter is null until the first onCreateView, and each resume re-fetches the list
        // from the presenter.
        if (recyclerAdapter != null) {
            recyclerAdapter.setChatsList(mPresenter.getLaunchedChatsList());
        }
        super.onResume();
    }

    @Override
    public void setPresenter(ChatsListContract.Presenter presenter) {
        logger.debug("setPresenter()");
        mPresenter = presenter;
    }

    @Override
    public boolean isActive() {
        // Always reports the view as inactive.
        return false;
    }
}
