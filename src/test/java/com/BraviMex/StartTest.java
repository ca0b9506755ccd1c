/*
 * Drives the app's start path under Robolectric against the ApeServer that ApeTest provides as
 * server. The first test follows the launcher intent screen by screen until MainActivity is
 * reached, then checks the granted location permission and the values stored at login. Two tests
 * build SplashActivity after an earlier login, one with the server stopped and one with no active
 * network and a device the server would now refuse; both must still hand over to MainActivity. One
 * test gives the device an id the server does not accept and expects the splash to stay on its
 * status text. The last test checks that RipplesView.addRippleToView reparents a view and leaves
 * its clicks working.
 */
package com.BraviMex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bN.RipplesView;
import com.iesse.APeMobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the launcher's gate, then the splash logs in and opens MainActivity; a refused device; starts without the server. */
public class StartTest extends ApeTest {
    @Test
    public void launcherAsksThenLogsIn() throws Exception {
        List<String> shown = new ArrayList<>();
        // screen starts as null, so the first call to follow has only the launcher intent. The
        // loop has no step limit and ends only once follow returns a MainActivity.
        Activity screen = null;
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (!(screen instanceof MainActivity)) {
            Activity before = screen;
            screen = follow(screen, next);
            // The activities are compared by reference, so only a change of screen is recorded.
            // Two separate requestGPSConsent instances are therefore both listed, while a follow
            // that returns the same activity adds nothing.
            if (screen != before) shown.add(screen.getClass().getSimpleName());
            // next is read from the screen just reached, so each pass hands follow the intent that
            // this screen started.
            next = nextStarted(screen);
        }
        // the permissions are asked and granted, the gate comes back for the battery setting
        assertEquals(Arrays.asList("requestGPSConsent", "requestGPSConsent", "SplashActivity", "MainActivity"), shown);
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        // tecnico and furgone are checked as stored text that contains a quoted value, not as
        // parsed JSON.
        assertTrue(app.getStoredValue("tecnico", "").contains("\"Mario Rossi\""));
        assertEquals("2", app.getStoredValue("level", ""));
        assertTrue(app.getStoredValue("furgone", "").contains("\"ricambi\""));
        // Any positive time passes; the exact clock value is not checked.
        assertTrue(app.getStoredValue("lastLoginTime", 0L) > 0);
        // The device capability and the stored tracking flag must both be true.
        assertTrue(app.deviceCan("GPS") && app.getStoredValue("service_tracking", false));
    }

    @Test
    public void refusedDeviceShowsItsId() {
        // RelayerTest expects this same id to be refused with code 64.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sconosciuto");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView status = splash.findViewById(R.id.statusText);
        // The status is matched on its prefix first and then on its suffix, because the refusal
        // message comes before the device id.
        waitFor(() -> status.getText().toString().startsWith("Dispositivo non abilitato al servizio"));
        assertTrue(status.getText().toString().endsWith("ID dispositivo: " + app.getDeviceID()));
        // the logo is enabled to retry, and nothing was opened or stored
        assertTrue(splash.findViewById(R.id.imgLogo).isEnabled());
        // Null means the splash started no activity.
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        // The empty default shows that no technician was stored.
        assertEquals("", app.getStoredValue("tecnico", ""));
    }

    @Test
    public void serverDownStartsFromStoredData() {
        // login() runs first, so stored data exists before the server is stopped.
        login();
        server.stop();
        // The splash is built only after the stop, and its first started intent must still target
        // MainActivity.
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // With the server stopped, the technician's name here can only come from what the earlier
        // login stored.
        waitFor(() -> "Mario Rossi".equals(((TextView) main.findViewById(R.id.txtTecnico)).getText().toString()));
    }

    @Test
    public void noNetworkStartsFromStoredData() throws Exception {
        login();
        // the server would now refuse this device: only a start that does not ask it goes on
        synchronized (server.db) {
            // The server looks up a technician by iddisp while holding a lock on db, so the change
            // is made under the same lock. After it, no technician matches DEVICE.
            server.db.getJSONArray("tecnici").getJSONObject(0).put("iddisp", "altro");
        }
        // A null active network info leaves the app with no connection.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A login time of 1 is a very old login, and it is committed before the splash is built.
        // MainActivity must still be reached.
        app.putStoredValue("lastLoginTime", 1L);
        app.saveStoringTransaction();
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** RipplesView wraps a view, with or without a parent, and the wrapped button still takes taps. */
    @Test
    public void rippleWrapsAViewAndPassesItsTaps() {
        Button lone = new Button(app);
        // A view with no parent still ends up with a RipplesView as its parent.
        RipplesView.addRippleToView(lone);
        assertTrue(lone.getParent() instanceof RipplesView);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(screen);
        Button button = new Button(screen);
        frame.addView(button);
        // The button sits in a frame that is the content view, so the ripple has a real parent to
        // take the button's place in.
        screen.setContentView(frame);
        RipplesView.addRippleToView(button);
        boolean[] clicked = {false};
        button.setOnClickListener(v -> clicked[0] = true);
        // Pending main-looper work runs before the touch and again after it. View posts its click
        // on ACTION_UP, so the second run is what delivers the click.
        ShadowLooper.idleMainLooper();
        // The touch at (5,5) is dispatched to the frame, so it reaches the button only through the
        // RipplesView in between.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(clicked[0]);
    }
}
