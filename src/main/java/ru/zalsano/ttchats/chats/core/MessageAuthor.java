/*
 * Chat message author: a name plus an optional list of badge bitmaps, with both constructors going
 * through the setters.
 */
package ru.zalsano.ttchats.chats.core;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public class MessageAuthor {
    private String name;
    private List<Bitmap> badgesList;

    public MessageAuthor(@NonNull String name) {
        setName(name);
        // The name-only constructor leaves badges null, so callers of getBadgesList must handle
        // null.
        setBadgesList(null);
    }


    public MessageAuthor(@NonNull String name, @Nullable List<Bitmap> badges) {
        setName(name);
        setBadgesList(badges);
    }

    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    @Nullable
    public List<Bitmap> getBadgesList() {
        return badgesList;
    }

    public void setBadgesList(@Nullable List<Bitmap> badgesList) {
        this.badgesList = badgesList;
    }
}
