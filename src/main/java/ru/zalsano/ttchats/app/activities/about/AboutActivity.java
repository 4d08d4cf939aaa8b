/*
 * Shows the about layout under a toolbar that serves as the action bar, titled from resources and
 * given an up arrow. Pressing that arrow navigates up to the parent activity in the same task, and
 * other menu items go to the base class.
 */
package ru.zalsano.ttchats.app.activities.about;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.zalsano.ttchats.R;
import ru.zalsano.ttchats.app.activities.BaseActivity;

/**
 * About screen: what the app does.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar here, so the ActionBar fetched next is the one this
        // toolbar backs.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.about_title);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
