package ru.zalsano.ttchats.chats.core.emoticons;

import android.graphics.Bitmap;

/**
 * One emoticon found in a message text: its id, where it stands in the text (start inclusive, end
 * exclusive) and, once the emoticon manager has loaded it, its image.
 */
public class EmoticonToken {
    private final String id;
    private final int start;
    private final int end;
    private Bitmap emoteImage;

    public EmoticonToken(String id, int start, int end) {
        this.id = id;
        this.start = start;
        this.end = end;
    }

    public String getId() {
        return id;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean hasEmoteImage() {
        return emoteImage != null;
    }

    public Bitmap getEmoteImage() {
        return emoteImage;
    }

    public void setEmoteImage(Bitmap emoteImage) {
        this.emoteImage = emoteImage;
    }
}
