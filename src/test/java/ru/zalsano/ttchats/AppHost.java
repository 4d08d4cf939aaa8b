package ru.zalsano.ttchats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import ru.zalsano.ttchats.app.App;
import ru.zalsano.ttchats.chats.core.ChatsManager;
import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: starts the activity that the manifest declares as
 * the launcher, as the system would, and runs the main looper while the app's own threads work.
 */
public final class AppHost {
    private static final long STEP_MILLIS = 50;

    private AppHost() {
    }

    /**
     * Starts the stand-in services and gives the JVM a device's default hostname verifier (the
     * JDK's refuses every name); stubs/hosts and the trust store in surefire's argLine do the rest.
     */
    public static StandIns startStandIns() throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        return StandIns.start();
    }

    /**
     * Stops the chat bots and forgets the process-wide singletons, as a new process would, so that
     * the next test's App starts clean.
     */
    public static void reset() throws Exception {
        try {
            ChatsManager.getInstance().stopAllChats();
        } finally {
            clearStatic(EventBus.class, "defaultInstance");
            clearStatic(ChatsManager.class, "instance");
        }
    }

    /**
     * A new start of the app's process: the old one's service ends, its chats stop and its
     * singletons go, then a new App is created on the same device, keeping what was saved
     * (preferences, accounts).
     */
    public static App restartProcess() throws Exception {
        App old = App.getInstance();
        Field connection = App.class.getDeclaredField("mConnection");
        connection.setAccessible(true);
        old.unbindService((ServiceConnection) connection.get(old));
        reset();
        App app = new App();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Creates and resumes the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    /** Launches the app and waits until its start-up loading dialog has come and gone. */
    public static ActivityController<? extends Activity> launchAndSettle() throws ClassNotFoundException {
        int shownBefore = ShadowDialog.getShownDialogs().size();
        ActivityController<? extends Activity> activity = launch();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shownBefore
                && !ShadowDialog.getLatestDialog().isShowing(), 20000);
        return activity;
    }

    /**
     * Runs the main looper, its clock following the real one, until the condition holds; fails
     * after timeoutMillis.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
