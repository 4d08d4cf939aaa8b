/*
 * Passes each settings change from the view to a setter on the single App instance and returns
 * App's encrypted preferences. It keeps no state besides the view reference, and start() and
 * stop() do nothing.
 */
package ru.zalsano.ttchats.app.activities.appsettings;

import android.support.annotation.NonNull;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.app.App;

public class AppSettingsPresenter implements AppSettingsContract.Presenter {

    private static final Logger logger = LoggerFactory.getLogger(AppSettingsPresenter.class);

    /**
     * Stored by the constructor, but no method here reads it.
     */
    private AppSettingsContract.View mSettingsView;

    public AppSettingsPresenter(@NonNull AppSettingsContract.View view) {
        mSettingsView = view;
    }

    @Override
    public EncryptedPreferences getEncryptedPreferences() {
        return App.getInstance().getEncryptedPreferences();
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
    }

    @Override
    public void setNewKeyWordsList(List<String> keyWords) {
        App.getInstance().setUserKeyWordsList(keyWords);
    }

    @Override
    public void setNewMaxChatMessagesListSize(int newInt) {
        App.getInstance().setMaxChatMessagesListSize(newInt);
    }

    @Override
    public void setNewChatMessagesTextSize(int size) {
        App.getInstance().setChatMessagesTextSize(size);
    }
}
