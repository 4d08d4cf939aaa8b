/*
 * Shows each chat item as a row with its service icon, service name and an online or busy status
 * icon. Tapping a row toggles its chat, and the remove button deletes it. Rows are matched back to
 * items by comparing the row title with the service's toString, so both actions affect every item
 * whose service prints the same. Toggling flips the item's state and tells App. Removal fires
 * App's remove event, wipes that chat's settings, deletes the item from the held list and redraws
 * all rows.
 */
package ru.zalsano.ttchats.app.activities.chatslist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.core.ChatItem;
import ru.zalsano.ttchats.app.utils.AppChatsServices;
import ru.zalsano.ttchats.chats.core.EChatService;

/**
* RecyclerView Adapter used for ChatsListActivity
*/
public class ChatsListRecyclerAdapter extends RecyclerView.Adapter<ChatsListRecyclerAdapter.ViewHolder> {
    private static final Logger logger = LoggerFactory.getLogger(ChatsListRecyclerAdapter.class);

    /**
     * Held by reference, and the remove button deletes from it through an iterator, so the list
     * passed in must support removal.
     */
    private List<ChatItem> addedChatsServicesList;

    public ChatsListRecyclerAdapter(List<ChatItem> serviceList) {
        addedChatsServicesList = serviceList;
    }

    public void setChatsList(List<ChatItem> chatsList) {
        addedChatsServicesList = chatsList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        logger.debug("onCreateViewHolder()");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chatlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        logger.debug("onBindViewHolder()");
        // A tap on the row toggles its chat (ViewHolder.onClick).
        holder.itemView.setOnClickListener(holder);

        EChatService chatService = addedChatsServicesList.get(position).getService();
        // An active chat gets presence_online and any other gets presence_busy.
        boolean chatStatus = addedChatsServicesList.get(position).isActive();

        holder.chatServiceIcon.setImageBitmap(AppChatsServices.getServiceiColorCircleIcon
                (chatService, holder.appContext));
        // The click handlers match items against this text, so it must stay equal to the service's
        // toString.
        holder.chatTitle.setText(chatService.toString());

        holder.chatStatusIcon.setImageDrawable(holder.appContext.getResources().getDrawable
                (chatStatus ? android.R.drawable.presence_online : android.R.drawable.presence_busy));
    }

    @Override
    public int getItemCount() {
        return addedChatsServicesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chatServiceIcon;
        private TextView chatTitle;
        private ImageView chatStatusIcon;
        private Button chatServiceRemoveButton;
        private Context appContext;

        public ViewHolder(View itemView) {
            super(itemView);
            logger.debug("ViewHolder()");

            chatServiceIcon = (ImageView) itemView.findViewById(R.id.chatServiceItemIcon);
            chatTitle = (TextView) itemView.findViewById(R.id.chatServiceItemTitle);
            chatStatusIcon = (ImageView) itemView.findViewById(R.id.chatServiceStatusIcon);
            chatServiceRemoveButton = (Button) itemView.findViewById(R.id.chatServiceRemoveButton);
            appContext = itemView.getContext();

            // Set once per holder but reads chatTitle when tapped, so it acts on whichever chat is
            // bound to the row at that moment.
            chatServiceRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("onClick(): remove service");

                    // fire remove event for the matching chat
                    for (ChatItem addedChat : addedChatsServicesList) {
                        if (addedChat.getService().toString().equals(chatTitle.getText())) {
                            App.getInstance().fireRemoveChatEvent(addedChat.getService());
                        }
                    }

                    // remove chat (item in list)
                    Iterator<ChatItem> iterator = addedChatsServicesList.iterator();
                    // Removal runs as a second pass with the iterator, because removing inside the
                    // for-each loop above would throw ConcurrentModificationException.
                    while (iterator.hasNext()) {
                        ChatItem tmpItem = iterator.next();
                        if (tmpItem.getService().toString().equals(chatTitle.getText())) {
                            App.getInstance().wipeChatSettings(tmpItem.getService());
                            iterator.remove();
                        }
                    }
                    // Every row is redrawn because the removed positions are not tracked.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onClick(View v) {
            logger.debug("onClick(): " + chatTitle.getText());
            // Finds the item by the row title rather than by adapter position.
            for (ChatItem addedService : addedChatsServicesList) {
                if (addedService.getService().toString().equals(chatTitle.getText())) {
                    // Flips the state locally and in App for each matching item, so local and App
                    // state change together.
                    addedService.changeState();
                    App.getInstance().changeChatState(addedService.getService());
                }
            }
            // Redraws every row so the status icon shows the new state.
            notifyDataSetChanged();
        }
    }
}
