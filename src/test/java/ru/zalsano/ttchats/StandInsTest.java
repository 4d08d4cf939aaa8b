/*
 * Base for the UI tests. Each test gets a fresh StandIns from AppHost, and subclasses call
 * launchChats() when they need the app running.
 */
package ru.zalsano.ttchats;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import ru.zalsano.ttchats.app.activities.chats.ChatsActivity;
import standins.StandIns;

/** Runs the stand-in services around each test; launchChats() starts the app on its chats screen. */
abstract class StandInsTest {
    protected StandIns standIns;
    protected ActivityController<ChatsActivity> chats;

    @Before
    public void startStandIns() throws Exception {
        standIns = AppHost.startStandIns();
    }

    @After
    public void stopStandIns() throws Exception {
        try {
            standIns.stop();
        } finally {
            AppHost.reset();
        }
    }

    @SuppressWarnings("unchecked")
    protected void launchChats() throws Exception {
        chats = (ActivityController<ChatsActivity>) AppHost.launchAndSettle();
    }
}
