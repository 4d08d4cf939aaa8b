/*
 * Holds one bitmap per YouTube badge for YoutubeBot, decoded from the app's bundled mipmap
 * resources through the App instance.
 */
package ru.zalsano.ttchats.chats.youtube;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.App;

public class YoutubeBadgesManager {

    /**
     * Бэйджики на этом канале
     */
    private Map<EYoutubeBadges, Bitmap> badgesBitmapsMap = new HashMap<>();

    /**
     * With false the map stays empty and getBitmap returns null for every badge. With true each
     * enum value is decoded and stored; VERIFIED uses the partner image, and a value with no case
     * would be stored as null. Calling it again decodes and replaces every entry.
     */
    public void initManager(boolean isLocalResources){

        if(isLocalResources){

            for(EYoutubeBadges badgeType : EYoutubeBadges.values()) {

                Bitmap badgeBitmap = null;

                switch (badgeType) {
                    case MODERATOR:
                        badgeBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), R.mipmap.youtube_badge_moderator);
                        break;
                    case OWNER:
                        badgeBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), R.mipmap.youtube_badge_owner);
                        break;
                    case VERIFIED:
                        badgeBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), R.mipmap.youtube_badge_partner);
                        break;
                }

                badgesBitmapsMap.put(badgeType, badgeBitmap);
            }
        }
    }

    public @Nullable
    Bitmap getBitmap(EYoutubeBadges badgeType){
        return badgesBitmapsMap.get(badgeType);
    }
}
