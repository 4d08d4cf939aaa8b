/*
 * Hosts the settings screen. It sets up the toolbar with an up arrow, creates the settings
 * fragment and its presenter, links them to each other and places the fragment in its container.
 * The fragment reports theme and text-size changes through setThemeChanged. On up navigation, that
 * flag decides whether the parent is restarted in a fresh task or simply navigated back to.
 */
package ru.zalsano.ttchats.app.activities.appsettings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.BaseActivity;
import ru.zalsano.ttchats.app.utils.ActivityUtils;

public class AppSettingsActivity extends BaseActivity {

    private final static Logger logger = LoggerFactory.getLogger(AppSettingsActivity.class);

    /**
     * Set only through setThemeChanged; nothing here resets it, so once true it stays true for
     * this activity instance.
     */
    private boolean isThemeChanged  =   false;
    private AppSettingsFragment settingsFragment = null;

    private AppSettingsPresenter mSettingsPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appsettings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.settings_text);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        if (settingsFragment == null) {
            settingsFragment = AppSettingsFragment.newInstance();
        }

        mSettingsPresenter = new AppSettingsPresenter(settingsFragment);
        settingsFragment.setPresenter(mSettingsPresenter);

        // The framework fragment manager is used because the fragment is a framework
        // PreferenceFragment, not a support-library fragment.
        ActivityUtils.replaceFragmentToActivity(getFragmentManager(), R.id.appSettingsFrgmCont, settingsFragment);
    }

    public void setThemeChanged(boolean changed) {
        isThemeChanged  = changed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
            {
                if (isThemeChanged) {
                    // Restart the parent in a fresh task so the new theme is applied
                    finish();
                    // The parent intent comes from the parent activity declared in the manifest;
                    // NEW_TASK with CLEAR_TASK empties the back stack, so every activity is
                    // rebuilt with the new theme.
                    Intent intent = NavUtils.getParentActivityIntent(this);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else {
                    // Without a theme change, normal up navigation returns to the existing parent
                    // instance.
                    NavUtils.navigateUpFromSameTask(this);
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
