/*
 * Pairs a Twitch sign-in presenter that has only the base lifecycle with a view that receives the
 * sign-in outcome as a token or an error message, either of which may be null.
 */
package ru.zalsano.ttchats.app.activities.addchat.twitchauth;

import android.support.annotation.Nullable;

import ru.zalsano.ttchats.app.core.BasePresenter;
import ru.zalsano.ttchats.app.core.BaseView;

public interface TwitchAuthContract {

    interface Presenter extends BasePresenter{

    }

    interface View extends BaseView<Presenter> {

        void startAddChatActivity(@Nullable String tokenRequestResult, @Nullable String errorMessage);

    }

}
