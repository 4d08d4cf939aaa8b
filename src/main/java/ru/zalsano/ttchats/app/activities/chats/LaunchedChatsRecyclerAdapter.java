/*
 * Binds a list of chat items into drawer rows. Each row shows the service icon, the stream channel
 * name cut to fourteen characters, and the viewer count. The list is held by reference and swapped
 * through setChatsList, which redraws every row. Each ViewHolder caches its row's views and
 * context, so binding only sets values.
 */
package ru.zalsano.ttchats.app.activities.chats;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.core.ChatItem;
import ru.zalsano.ttchats.app.utils.AppChatsServices;

/**
 * RecyclerView Adapter
 * used for chats list at App drawer
 */
public class LaunchedChatsRecyclerAdapter extends RecyclerView.Adapter<LaunchedChatsRecyclerAdapter.ViewHolder> {
    /**
     * Names of 14 or more characters become their first 14 characters plus "...". A 20-character
     * name shows 14 characters and "...", while a 13-character name shows whole.
     */
    private static final int CHANNEL_NAME_MAX_LEN = 14;
    private static final Logger logger = LoggerFactory.getLogger(LaunchedChatsRecyclerAdapter.class);

    /**
     * Kept as passed, not copied, so the caller and the adapter share one list.
     */
    private List<ChatItem> addedChatsList;

    public LaunchedChatsRecyclerAdapter(List<ChatItem> chatsList) {
        addedChatsList = chatsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawernav_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        logger.debug("onBindViewHolder()");
        ChatItem chatItem = addedChatsList.get(position);
        holder.chatServiceIcon.setImageBitmap(
                AppChatsServices.getServiceiColorCircleIcon(chatItem.getService(), holder.appContext));

        String channelName = chatItem.getChatSettings().getStreamChannelName();
        // The channel name must be non-null. A name of exactly 14 characters takes the else
        // branch, so it shows in full with "..." appended.
        if (channelName.length() < CHANNEL_NAME_MAX_LEN) {
            holder.userChannelTitle.setText(channelName);
        } else {
            holder.userChannelTitle.setText(channelName.substring(0, CHANNEL_NAME_MAX_LEN) + "...");
        }
        // Appending "" turns the count into its text before it is set.
        holder.userChannelViewers.setText(chatItem.getViewersCount() + "");

    }

    @Override
    public int getItemCount() {
        return addedChatsList.size();
    }

    /**
     * Replaces the list reference and redraws all rows, since no per-item change is reported.
     */
    public void setChatsList(List<ChatItem> chatsList) {
        logger.debug("setChatsList()");
        addedChatsList = chatsList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView chatServiceIcon;
        private TextView userChannelTitle;
        private TextView userChannelViewers;
        /**
         * The row's context, used at bind time to build the service icon.
         */
        private Context appContext;

        public ViewHolder(View itemView) {
            super(itemView);
            logger.debug("ViewHolder()");
            chatServiceIcon = (ImageView) itemView.findViewById(R.id.drawernav_chatServiceItemIcon);
            userChannelTitle = (TextView) itemView.findViewById(R.id.drawernav_userChannelTitle);
            userChannelViewers = (TextView) itemView.findViewById(R.id.drawernav_viewrsCounter);
            appContext = itemView.getContext();
        }
    }
}
