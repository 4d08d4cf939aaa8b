/*
 * Maps an EChatService to app resources: four methods pick a mipmap resource id with a switch and
 * decode it into a Bitmap through BitmapFactory, and one resolves a color resource through
 * ContextCompat. Each switch names TWITCH, YOUTUBE and GOODGAME explicitly and sends any other
 * value to a shared default resource. Every call decodes a fresh Bitmap; nothing is cached between
 * calls.
 */
package ru.zalsano.ttchats.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.chats.core.EChatService;

public class AppChatsServices {

    /**
     * Returns the plain colored icon for the service.
     */
    public static Bitmap getServiceColorIcon(EChatService service, Context context) {
        int iconResId = 0;
        // A null service throws NullPointerException here, since switching on an enum dereferences
        // it; any unlisted constant falls to the default icon.
        switch (service) {
            case TWITCH:
                iconResId = R.mipmap.serviceicon_twitch;
                break;
            case YOUTUBE:
                iconResId = R.mipmap.serviceicon_youtube;
                break;
            case GOODGAME:
                iconResId = R.mipmap.serviceicon_goodgame;
                break;
            default:
                iconResId = R.mipmap.serviceicon_default;
        }
        // BitmapFactory.decodeResource returns null if the resource cannot be decoded, and that
        // null is passed straight to the caller.
        return BitmapFactory.decodeResource(context.getResources(), iconResId);
    }

    /**
     * Returns the colored circle variant; values other than the three listed still fall back to
     * serviceicon_default.
     */
    public static Bitmap getServiceiColorCircleIcon(EChatService service, Context context) {
        int iconResId = 0;
        switch (service) {
            case TWITCH:
                iconResId = R.mipmap.serviceicon_twitch_color_circle;
                break;
            case YOUTUBE:
                iconResId = R.mipmap.serviceicon_youtube_color_circle;
                break;
            case GOODGAME:
                iconResId = R.mipmap.serviceicon_goodgame_color_circle;
                break;
            default:
                iconResId = R.mipmap.serviceicon_default;
        }
        return BitmapFactory.decodeResource(context.getResources(), iconResId);
    }

    /**
     * Returns the _icolor variant for the three listed services, otherwise serviceicon_default.
     */
    public static Bitmap getServiceiColorIcon(EChatService service, Context context) {
        int iconResId = 0;
        switch (service) {
            case TWITCH:
                iconResId = R.mipmap.serviceicon_twitch_icolor;
                break;
            case YOUTUBE:
                iconResId = R.mipmap.serviceicon_youtube_icolor;
                break;
            case GOODGAME:
                iconResId = R.mipmap.serviceicon_goodgame_icolor;
                break;
            default:
                iconResId = R.mipmap.serviceicon_default;
        }
        return BitmapFactory.decodeResource(context.getResources(), iconResId);
    }

    /**
     * Returns the grey variant used for a service's inactive look.
     */
    public static Bitmap getServiceGreyColorIcon(EChatService service, Context context) {
        int iconResId = 0;
        switch (service) {
            case TWITCH:
                iconResId = R.mipmap.serviceicon_twitch_grey;
                break;
            case YOUTUBE:
                // Unlike the other two services, YOUTUBE maps to a grey circle resource here.
                iconResId = R.mipmap.serviceicon_youtube_grey_circle;
                break;
            case GOODGAME:
                iconResId = R.mipmap.serviceicon_goodgame_grey;
                break;
            default:
                iconResId = R.mipmap.serviceicon_default;
        }
        return BitmapFactory.decodeResource(context.getResources(), iconResId);
    }

    /**
     * Returns a resolved color int, not a resource id; ContextCompat.getColor looks the value up
     * through the given context.
     */
    @ColorInt
    public static int getServiceColor(EChatService service, Context context) {
        int color = 0;
        switch (service) {
            case TWITCH:
                color = ContextCompat.getColor(context, R.color.ServiceColor_Twitch);
                break;
            case YOUTUBE:
                color = ContextCompat.getColor(context, R.color.ServiceColor_Youtube);
                break;
            case GOODGAME:
                color = ContextCompat.getColor(context, R.color.ServiceColor_Goodgame);
                break;
            default:
                color = ContextCompat.getColor(context, R.color.ServiceColor_Default);
        }
        return color;
    }
}
