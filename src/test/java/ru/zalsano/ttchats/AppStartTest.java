/*
 * Starts the app from its launcher entry under Robolectric. It checks that the app lands on the
 * chats screen with the service started and the start-up loading dialog closed. tearDown resets
 * process-wide state after each test.
 */
package ru.zalsano.ttchats;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.app.activities.chats.ChatsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherOpensChatsScreenWithBoundServiceAndLoadingDone() throws Exception {
        Activity activity = AppHost.launchAndSettle().get();

        assertTrue(activity instanceof ChatsActivity);
        assertEquals("TTChats", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertTrue(App.getInstance().isServiceStarted());
        // launchAndSettle already waited for this dialog to close; this asserts it is still the
        // latest dialog and still closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
