/*
 * Each test gets a fresh server, started before and stopped after, and an application whose stored
 * server address points at it, with a fixed device id. The helpers drive the UI from the test
 * thread by idling the Robolectric main looper in a polling loop, so work that background threads
 * post back gets run. follow hands over the framework screens the app opens, and login goes
 * through the splash to MainActivity. Subclasses build on server, app and these helpers.
 */
package com.BraviMex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.DraleBex.requestGPSConsent;
import com.iesse.APeMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ApeServer;

import static org.junit.Assert.assertTrue;

/**
 * Base of the app's tests: the stand-in APe server on 127.0.0.1 and the app pointed at it, as
 * Launch does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApeTest {
    protected static final String DEVICE = "robolectric-device";
    protected ApeServer server;
    protected APeApplication app;

    @Before
    public void startServer() throws Exception {
        server = new ApeServer(0);
        server.start();
        app = (APeApplication) RuntimeEnvironment.getApplication();
        // Any read of the device id gives the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        app.putStoredValue("serverIP", "127.0.0.1");
        // getPort is read after start, so the app is given the port the server actually uses.
        app.putStoredValue("serverPort", server.getPort());
        app.saveStoringTransaction();
        // as on a device, the public folders lie in the external storage that FileProvider's
        // external-path covers, and its static cache of roots holds no earlier test's folders
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the server before the next test's setup starts a new one.
        server.stop();
    }

    /** Runs the main looper and lets the relayer's threads work until cond holds (at most 20 s). */
    protected static void waitFor(BooleanSupplier cond) {
        // Each round first runs what the main looper has queued, then checks cond, so a condition
        // made true by a posted callback is seen that same round. At 20 ms per sleep that is up to
        // about 1000 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            // An interrupt ends the wait at once, without the timeout assertion.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        // One last check after the deadline, so a cond that turned true during the final sleep
        // still passes.
        assertTrue("timeout", cond.getAsBoolean());
    }

    /** The next activity that a started, or null after 20 s. */
    protected static Intent nextStarted(Activity a) {
        Intent[] next = new Intent[1];
        long end = System.currentTimeMillis() + 20000;
        while (next[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity takes the intent off the shadow's queue, so each started
            // activity is returned once.
            next[0] = Shadows.shadowOf(a).getNextStartedActivity();
            if (next[0] == null) try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return next[0];
    }

    /**
     * Does the host's part, as a user would, for what screen started (next): the permissions it
     * asks for are granted and answered as the framework does; the battery setting asked for is
     * allowed and the result handed back; another activity is opened, and on the gate's battery
     * screen "Avanti" is tapped. Returns the screen in front.
     */
    public static Activity follow(Activity screen, Intent next) throws ClassNotFoundException {
        // Permission requests and the battery setting both arrive as started intents, so they are
        // told apart by action.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
            Shadows.shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
            // new int[n] is all zeros, and PERMISSION_GRANTED is 0, so every permission is
            // reported granted.
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        } else if (Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(next.getAction())) {
            Shadows.shadowOf(screen.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(screen.getPackageName(), true);
            // receiveResult delivers RESULT_OK to the screen's onActivityResult for the request
            // that started next.
            Shadows.shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
        } else {
            // Any other intent is an app screen, built from its class name and taken through setup
            // to resumed, so it becomes the screen in front.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            if (screen instanceof requestGPSConsent && ((requestGPSConsent) screen).mNeedBatterySettings)
                screen.findViewById(R.id.btnNext).performClick();
        }
        return screen;
    }

    /** Renders row i of the drawer and taps it; returns the row. */
    protected static View tapDrawer(MainActivity main, int i) {
        ListView menu = main.findViewById(R.id.list_slidermenu);
        // getView without a convertView builds a fresh row, which performItemClick then passes to
        // the item listener.
        View row = menu.getAdapter().getView(i, null, menu);
        menu.performItemClick(row, i, menu.getAdapter().getItemId(i));
        // waitFor with a condition that always holds idles the main looper once, so what the tap
        // posted runs before returning.
        waitFor(() -> true);
        return row;
    }

    /** Taps the drawer row at position and returns the fragment shown under tag. */
    protected static Fragment drawer(MainActivity main, int position, String tag) {
        tapDrawer(main, position);
        // The wait is for isResumed, not just presence, because the transaction and the fragment's
        // lifecycle complete on later looper turns.
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed();
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps row i of a list as the user does. */
    protected static void tap(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        waitFor(() -> true);
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Logs in through SplashActivity and returns the MainActivity it opens. */
    protected MainActivity login() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted(splash);
        // Login fails the test unless the first activity the splash starts is MainActivity.
        assertTrue(main != null && main.getComponent().getClassName().equals(MainActivity.class.getName()));
        // The splash's intent is passed on, so MainActivity gets whatever extras it carries.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // One idle lets work posted during setup run before the test goes on.
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
