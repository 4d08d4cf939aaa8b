/*
 * Base for the app's activities; it sets the theme from the default shared preference
 * "appsetting_style", which falls back to "Default light", and maps "Default light" and "Default
 * dark" to the light and dark styles.
 */
package ru.zalsano.ttchats.app.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;

public abstract class BaseActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(BaseActivity.class);

    private void applyTheme() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // set theme
        String menuThemeId = sharedPrefs.getString("appsetting_style", "Default light");
        logger.debug("started, theme is " + menuThemeId);
        int newTheme = 0;
        switch (menuThemeId) {
            case "Default light":
                logger.debug("Applying light theme");
                newTheme = R.style.AppTheme;
                break;
            case "Default dark":
                logger.debug("Applying dark theme");
                newTheme = R.style.AppTheme_Dark;
                break;
        }
        setTheme(newTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate so that views built during creation take the
        // chosen theme.
        applyTheme();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Applied again on restart and resume so that a changed preference is read once more.
        applyTheme();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        applyTheme();
        super.onResume();
    }
}
