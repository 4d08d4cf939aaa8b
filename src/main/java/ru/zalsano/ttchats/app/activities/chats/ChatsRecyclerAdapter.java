/*
 * Backs the chat RecyclerView with a list of wrapped messages and renders each one as a styled
 * line. A line has badge images, the author name in the service color and in bold, the text with
 * emoticon images, and a themed background when the message matched a keyword. The list is trimmed
 * from its head against a current cap, which the fragment switches between the settings cap and a
 * scroll-back value. The fragment appends items and calls the trim and notify methods itself,
 * because appendMessageItem does not notify.
 */
package ru.zalsano.ttchats.app.activities.chats;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.core.ChatMessageWrapper;
import ru.zalsano.ttchats.app.utils.AppChatsServices;
import ru.zalsano.ttchats.chats.core.ChatMessage;
import ru.zalsano.ttchats.chats.core.emoticons.EmoticonToken;

/**
 * Адаптер для recyclerView, которое хранит список сообщений
 * из чатов в приложении
 */
public class ChatsRecyclerAdapter extends RecyclerView.Adapter<ChatsRecyclerAdapter.ViewHolder>{
    private static final Logger
            logger =
            LoggerFactory.getLogger(ChatsRecyclerAdapter.class);
    /**
     * The list object comes from the presenter, so removals made here change it for everything
     * holding the same reference.
     */
    public List<ChatMessageWrapper> messagesList;
    /**
     * Cap used by every trim; it equals the settings cap except while the fragment has swapped in
     * the scroll-back value.
     */
    private int currMessagesListMaxLen;
    /**
     * Cap taken from preferences, copied back into currMessagesListMaxLen by
     * resetItemsListCacheLen.
     */
    private int settingsMessagesListMaxLen;
    /**
     * Read only when a new ViewHolder is created.
     */
    private int settingsTextSize;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView messageServiceIcon;
        private TextView messageText;
        private Context appContext;
        public ViewHolder(View itemView, int settingsTextSize) {
            super(itemView);
            messageServiceIcon = (ImageView) itemView.findViewById(R.id.chatsMessageListMessageIcon);
            messageText = (TextView) itemView.findViewById(R.id.chatsMessageListMessageText);
            // The size is fixed when the holder is created; the row keeps it when it is recycled
            // later.
            messageText.setTextSize(settingsTextSize);
            appContext = itemView.getContext();
        }
    }

    public ChatsRecyclerAdapter(List<ChatMessageWrapper> messagesList,
            int settingsMaxMsgsListSize, int settingsTextSize) {
        this.messagesList = messagesList;

        currMessagesListMaxLen = settingsMaxMsgsListSize;
        settingsMessagesListMaxLen = currMessagesListMaxLen;
        this.settingsTextSize = settingsTextSize;
    }

    public void resetItemsListCacheLen() {
        logger.debug("resetItemsListCacheLen()");
        // Restores the settings cap, trims the list down to it and redraws every row.
        setCurrentMessagesListMaxLen(settingsMessagesListMaxLen);
        removeExtraMessagesFromList();
        notifyDataSetChanged();
    }

    public void removeExtraMessagesFromList() {
        // Example: 130 items with a cap of 100 give an oversize of 30, so the head is removed 30
        // times. Each removal rechecks the count, so the list ends at exactly 100. Holding the
        // list's monitor blocks other code that synchronizes on the same list during the loop.
        if (getItemCount() > currMessagesListMaxLen) {
            int oversizeLen = getItemCount() - currMessagesListMaxLen;
            synchronized (messagesList) {
                for (int i = 0; i < oversizeLen; i++) {
                    tryToRemoveFirstListMessage();
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chatsmessageslist_item, parent, false);
        return new ViewHolder(v, settingsTextSize);
    }

    // Текст сообщения, иконка чата, ник отправителя и значки
    @Override
    public void onBindViewHolder(ViewHolder holder,
                                 int position) {
        ChatMessageWrapper recyclerItem = messagesList.get(position);
        ChatMessage message = recyclerItem.getChatMessage();
        String authorName = message.getMessageAuthor().getName();
        String messageText = message.getText();
        boolean isMsgTextContainsKeyWords = recyclerItem.isContainKeyWords();
        List<Bitmap> badgesBitmapsList =
                message.getMessageAuthor().getBadgesList();
        List<EmoticonToken> emotesTokensList =
                message.getEmotesInMessage();

        final SpannableStringBuilder spannBuilder =
                new SpannableStringBuilder();

        String fullChatMessageText =
                authorName + ": " + messageText;

        holder.messageServiceIcon.setImageBitmap(
                AppChatsServices.getServiceGreyColorIcon(
                        message.getChatService(),
                        holder.appContext));

        // Each badge takes two characters: an image span covers the first space and the second
        // stays as a gap. With 3 badges the images cover 0 to 1, 2 to 3 and 4 to 5, and
        // badgesOffset becomes 6, where the author name begins.
        int badgesOffset = 0;
        if (badgesBitmapsList != null && badgesBitmapsList.size() > 0) {
            for (int i=0; i<badgesBitmapsList.size(); i++) {
                Bitmap badgeBitmap =
                        badgesBitmapsList.get(i);
                spannBuilder.append("  ");
                spannBuilder.setSpan(
                        new ImageSpan(holder.appContext,
                                badgeBitmap),
                        i * 2,
                        i * 2 + 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            badgesOffset = badgesBitmapsList.size() * 2;
        }
        spannBuilder.append(fullChatMessageText);

        // Если сообщение содержит ключевое слово, то закрасим фон
        if (isMsgTextContainsKeyWords) {
            // The theme attribute resolves to a color resource id, which is then turned into a
            // color. The span covers the whole author-and-text string but not the badges.
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = holder.appContext.getTheme();
            theme.resolveAttribute(R.attr.KeyWordMsgBackgroundColor, typedValue, true);

            spannBuilder.setSpan(
                    new BackgroundColorSpan(ContextCompat.getColor(holder.appContext, typedValue.resourceId)),
                    badgesOffset,
                    badgesOffset + fullChatMessageText.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Applies only to the author name: the service color here and bold in the next span, both
        // starting after the badges.
        spannBuilder.setSpan(
                new ForegroundColorSpan(
                        AppChatsServices.getServiceColor(
                                message.getChatService(),
                                holder.appContext)),
                badgesOffset,
                badgesOffset +
                        authorName.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannBuilder.setSpan(
                new StyleSpan(Typeface.BOLD),
                badgesOffset,
                badgesOffset +
                        authorName.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Если в тексте сообщения есть картинки эмотиконов,
        // то выведем их в чат
        if (emotesTokensList != null && !emotesTokensList.isEmpty()){
            // Emote positions are relative to the message text, so they are shifted past the
            // badges, the author name and the two characters of ": ". Example: one badge and the
            // author "bob" give 2 + 3 + 2 = 7, so an emote starting at 0 starts at 7 in the
            // builder. Tokens without an image stay as plain text.
            int offset = badgesOffset + authorName.length() + ": ".length();
            for (EmoticonToken emote : emotesTokensList) {
                if (emote.hasEmoteImage()) {
                    spannBuilder.setSpan(
                            new ImageSpan(holder.appContext,
                                    emote.getEmoteImage()),
                            emote.getStart() + offset,
                            emote.getEnd() + offset,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        holder.messageText.setText(spannBuilder);
    }

    @Override
    public int getItemCount() {
        return messagesList.size();
    }


    public void appendMessageItem(ChatMessage message, boolean isMsgTextContainKeyWords) {
        messagesList.add(new ChatMessageWrapper(message, isMsgTextContainKeyWords));
    }

    /**
     * Removes at most one item, the oldest at index 0, and only when the list is above the current
     * cap.
     */
    public void tryToRemoveFirstListMessage() {
        if(getItemCount() > 0) {
            if(getItemCount() > currMessagesListMaxLen) {
                messagesList.remove(0);
            }
        }
    }

    /**
     * Does not trim the list; a lower cap takes effect at the next trim call.
     */
    public void setCurrentMessagesListMaxLen(int messagesListMaxLen) {
        currMessagesListMaxLen = messagesListMaxLen;
    }

    public void setSettingsMessagesListMaxLen(int settingsMessagesListMaxLen) {
        // Also overwrites the current cap through resetItemsListCacheLen, replacing any
        // scroll-back value, then trims and redraws at once.
        this.settingsMessagesListMaxLen = settingsMessagesListMaxLen;
        resetItemsListCacheLen();
    }

    public void setChatMessagesTextSize(int textSize) {
        settingsTextSize = textSize;
    }
}
