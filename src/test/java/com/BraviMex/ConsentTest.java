/*
 * Builds requestGPSConsent under Robolectric with different permission and battery states and
 * checks what it does in each. Missing permissions are requested at once, or listed first when a
 * rationale is due. Missing only the battery exemption leads to the system's battery settings.
 * With everything in place it finishes into SplashActivity with the app initialized. batteryFree
 * sets the PowerManager shadow's exemption, and titles reads the group titles of the screen's
 * expandable list.
 */
package com.BraviMex;

import android.Manifest;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.DraleBex.requestGPSConsent;
import com.iesse.APeMobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 25: the permissions consent screen. */
public class ConsentTest extends ApeTest {
    /**
     * assertArrayEquals is order-sensitive, so this must be exactly the list, in order, that the
     * activity requests.
     */
    private static final String[] ASKED = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE};

    private void batteryFree(boolean free) {
        Shadows.shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), free);
    }

    private static List<String> titles(requestGPSConsent a) {
        ExpandableListAdapter list = ((ExpandableListView) a.findViewById(R.id.collapslist)).getExpandableListAdapter();
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < list.getGroupCount(); i++) ret.add((String) list.getGroup(i));
        return ret;
    }

    @Test
    public void missingPermissionsAreAskedThenSplash() {
        batteryFree(true);
        // With battery free and nothing granted, setup alone triggers the permission request.
        requestGPSConsent a = Robolectric.buildActivity(requestGPSConsent.class).setup().get();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(a).getLastRequestedPermission();
        assertEquals(requestGPSConsent.PERMISSIONS_REQUEST, asked.requestCode);
        assertArrayEquals(ASKED, asked.requestedPermissions);

        Shadows.shadowOf(app).grantPermissions(ASKED);
        int[] granted = new int[ASKED.length]; // all PERMISSION_GRANTED
        // Robolectric does not deliver the result, so the callback is called directly with every
        // permission granted.
        a.onRequestPermissionsResult(requestGPSConsent.PERMISSIONS_REQUEST, ASKED, granted);
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("requestConsent", next.getStringExtra("from"));
        assertTrue(a.isFinishing());
        assertTrue(app.checkInitialized());
    }

    @Test
    public void deniedWithRationaleExplainsThenAsks() {
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        requestGPSConsent a = Robolectric.buildActivity(requestGPSConsent.class).setup().get();
        // Five groups: the two location permissions share one title, and the battery group appears
        // because its exemption was not set. The titles are sorted since their order is not
        // checked.
        assertEquals(Arrays.asList("Eseguire telefonate", "Ottimizzazione batteria", "Ricevere notifiche", "Rilevamento posizione GPS", "Scattare foto"),
                sorted(titles(a)));
        // btnLater stays hidden while permissions are still missing.
        assertEquals(View.GONE, a.findViewById(R.id.btnLater).getVisibility());
        a.findViewById(R.id.btnNext).performClick();
        assertArrayEquals(ASKED, Shadows.shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedGoesOnOrAsksForTheBattery() {
        Shadows.shadowOf(app).grantPermissions(ASKED);
        batteryFree(false);
        requestGPSConsent a = Robolectric.buildActivity(requestGPSConsent.class).setup().get();
        // With every permission granted, only the battery group remains, and btnLater is visible
        // so the step can be skipped.
        assertEquals(Arrays.asList("Ottimizzazione batteria"), titles(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLater).getVisibility());
        a.findViewById(R.id.btnNext).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Shadows.shadowOf(a).getNextStartedActivity().getAction());

        batteryFree(true);
        // A fresh activity with everything in place finishes at once and starts SplashActivity.
        requestGPSConsent b = Robolectric.buildActivity(requestGPSConsent.class).setup().get();
        assertTrue(b.isFinishing());
        assertTrue(app.checkInitialized());
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<String> sorted(List<String> l) {
        // Sorts in natural order, in place, and returns the same list.
        l.sort(null);
        return l;
    }
}
