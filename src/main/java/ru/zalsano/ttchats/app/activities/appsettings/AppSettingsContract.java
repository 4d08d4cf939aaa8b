/*
 * Defines a settings presenter that accepts new values for the message list size, chat text size
 * and keyword list and exposes the encrypted preferences, plus a settings view that adds nothing
 * beyond the base view.
 */
package ru.zalsano.ttchats.app.activities.appsettings;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.util.List;

import ru.zalsano.ttchats.app.core.BasePresenter;
import ru.zalsano.ttchats.app.core.BaseView;

public interface AppSettingsContract {

    interface Presenter extends BasePresenter {

        void setNewMaxChatMessagesListSize(int newInt);

        void setNewChatMessagesTextSize(int size);

        void setNewKeyWordsList(List<String> keyWords);

        EncryptedPreferences getEncryptedPreferences();
    }

    interface View extends BaseView<Presenter> {

    }

}
