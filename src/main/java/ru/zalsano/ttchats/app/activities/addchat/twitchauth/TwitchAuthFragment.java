/*
 * Declares a support-library Fragment for the Twitch sign-in screen with no behaviour of its own.
 */
package ru.zalsano.ttchats.app.activities.addchat.twitchauth;

import android.support.v4.app.Fragment;

public class TwitchAuthFragment extends Fragment {
}
