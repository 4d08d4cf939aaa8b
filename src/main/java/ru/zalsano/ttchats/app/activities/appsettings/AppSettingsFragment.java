/*
 * Shows the settings from an XML preference resource and pushes each stored change to the
 * presenter. The change listener is registered in onResume and removed in onPause, so only changes
 * made while the screen is visible are handled. Theme and text-size changes raise the hosting
 * activity's flag, and keyword text is parsed into a list. The message list size is parsed,
 * replaced by the default when it is not a number, and clamped to limits taken from integer
 * resources.
 */
package ru.zalsano.ttchats.app.activities.appsettings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.utils.UserKeyWordsParser;

public class AppSettingsFragment extends PreferenceFragment implements AppSettingsContract.View,
    SharedPreferences.OnSharedPreferenceChangeListener{

    private final static Logger logger = LoggerFactory.getLogger(AppSettingsFragment.class);

    private AppSettingsContract.Presenter mPresenter;

    public static AppSettingsFragment newInstance() {
        return new AppSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_settings);
    }

    @Override
    public void setPresenter(AppSettingsContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        logger.debug(key + " changed");

        if (key.equals("appsetting_style")) {
            // An unknown style value leaves the theme as it is but still raises the flag. setTheme
            // on the running activity does not restyle views that already exist, which is why the
            // flag makes up navigation restart the parent.
            String value = sharedPreferences.getString(key, "Default light");
            switch (value) {
                case "Default light": getActivity().setTheme(R.style.AppTheme);break;
                case "Default dark":
                    getActivity().setTheme(R.style.AppTheme_Dark);break;
                default:
            }
            ((AppSettingsActivity)getActivity()).setThemeChanged(true);
        }

        if (key.equals("appsetting_keywords")) {
            String keyWordsString = sharedPreferences.getString(key, "");

            List<String> parsedList = UserKeyWordsParser.parseKeyWordsString(keyWordsString);
            // The parsed list is handed to the presenter, which stores it on the app-wide App
            // instance.
            mPresenter.setNewKeyWordsList(parsedList);
        }

        if (key.equals("appsetting_messageslistsize")) {
            // The default, maximum and minimum all come from integer resources, so changing the
            // limits means editing resources, not this code.
            int defaultMaxMsgListSize = getResources().getInteger(R.integer.default_MaxchatMessagesListSize);
            int maxMaxMsgListSize = getActivity().getResources().getInteger(R.integer.maxChatMessagesListSizeWithoutScroll);
            int minMaxMsgListSize = getActivity().getResources().getInteger(R.integer.minChatMessagesListSizeWithoutScroll);

            int valueInt;

            try {
                String newValue = sharedPreferences.getString(key, "" + defaultMaxMsgListSize);
                valueInt = Integer.parseInt(newValue);
            } catch (NumberFormatException ex) {
                // Not a number: fall back to the default and store it
                valueInt = defaultMaxMsgListSize;
                // Applying the default changes the same key again, which can call this listener
                // once more, this time with a parsable value.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("appsetting_messageslistsize");
                editor.putString("appsetting_messageslistsize", "" + valueInt);
                editor.apply();
            }

            // For example, if the maximum resource were 100, an entry of 250 becomes 100 and the
            // field is rewritten to "100".
            if (valueInt > maxMaxMsgListSize) {
                valueInt = maxMaxMsgListSize;
                EditTextPreference editTextPreference = (EditTextPreference) findPreference("appsetting_messageslistsize");
                // setText persists the clamped text, so this listener can run again with an
                // in-range value and simply forward it.
                editTextPreference.setText("" + valueInt);
            }

            // The minimum check runs after the maximum check, so if the minimum resource were
            // above the maximum, the minimum would win.
            if (valueInt < minMaxMsgListSize) {
                valueInt = minMaxMsgListSize;
                EditTextPreference editTextPreference = (EditTextPreference) findPreference("appsetting_messageslistsize");
                editTextPreference.setText("" + valueInt);
            }

            mPresenter.setNewMaxChatMessagesListSize(valueInt);
        }

        if (key.equals("appsetting_chattextsize")) {
            // The default of 14 applies when the key is absent or the text is not a number.
            int newSize;
            try {
                newSize = Integer.parseInt(sharedPreferences.getString("appsetting_chattextsize", "14"));
            } catch (NumberFormatException ex) {
                newSize = 14;
            }
            // The text-size change also raises the theme flag, so the parent is rebuilt on up
            // navigation.
            mPresenter.setNewChatMessagesTextSize(newSize);

            ((AppSettingsActivity)getActivity()).setThemeChanged(true);
        }

    }
}
