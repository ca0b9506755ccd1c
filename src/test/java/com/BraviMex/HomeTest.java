/*
 * Robolectric tests of the home screen after login. One test binds a locally created APeService so
 * the activity can connect to it, then checks the technician, level, device-id toggle and the GPS
 * and data icons. The other drives the pause switch through its confirmation dialog. Both use
 * ApeTest's login, waitFor, app and DEVICE, and they wait with waitFor wherever the screen fills
 * in later.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.DraleBex.APeService;
import com.iesse.APeMobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2 and 3: the home screen and its work pause switch. */
public class HomeTest extends ApeTest {

    /**
     * Registers this service's binder for the APeService component so a bindService from the
     * activity connects to this instance. The test that needs it calls it before login, so the
     * binding is in place when the activity asks for it.
     */
    private void bindService() {
        APeService service = Robolectric.buildService(APeService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APeService.class), service.onBind(null));
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icons can be compared
     * with android.R.drawable constants. The drawable must have been set from a resource.
     */
    private static int icon(ImageView v) {
        return Shadows.shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search of the view tree that returns the first Switch found, or null when there
     * is none. The pause switch is found by type, not by id.
     */
    private static Switch findSwitch(View v) {
        if (v instanceof Switch) return (Switch) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Switch s = findSwitch(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }

    @Test
    public void homeShowsTechnicianDeviceAndServiceState() {
        bindService();
        MainActivity main = login();
        TextView did = main.findViewById(R.id.txtDeviceID);
        // The technician name appearing marks the home data as loaded, and the level is read only
        // after that.
        waitFor(() -> "Mario Rossi".equals(((TextView) main.findViewById(R.id.txtTecnico)).getText().toString()));
        assertEquals("2", ((TextView) main.findViewById(R.id.txtLevel)).getText().toString());

        // the device id is hidden until tapped, and the choice is stored
        assertFalse(did.getText().toString().contains(DEVICE));
        // The first tap reveals the full id and stores true, and the second hides it and stores
        // false. Each value is read with the opposite default, so a missing key also fails.
        did.performClick();
        assertEquals(app.getDeviceID(), did.getText().toString());
        assertTrue(app.getStoredValue("show_device_id", false));
        did.performClick();
        assertFalse(did.getText().toString().contains(DEVICE));
        assertFalse(app.getStoredValue("show_device_id", true));

        // GPS on without a fix, mobile data: then the GPS is switched off
        ImageView gps = main.findViewById(R.id.gpsOnOff);
        ImageView dati = main.findViewById(R.id.datiOnOff);
        assertEquals(android.R.drawable.presence_busy, icon(gps));
        assertEquals(android.R.drawable.presence_online, icon(dati));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Disabling the provider through the shadow LocationManager must turn the GPS icon to
        // presence_offline and make alert_info visible. The wait covers the delay before the
        // screen updates.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> icon(gps) == android.R.drawable.presence_offline);
        assertEquals(View.VISIBLE, main.findViewById(R.id.alert_info).getVisibility());
    }

    @Test
    public void pauseSwitchAsksThenPausesAndCloses() {
        MainActivity main = login();
        // The switch may not be in the decor view right after login, so the test waits until it is
        // found before reading it.
        waitFor(() -> findSwitch(main.getWindow().getDecorView()) != null);
        Switch pausa = findSwitch(main.getWindow().getDecorView());

        // "No" puts the switch back and changes nothing
        pausa.setChecked(true);
        // Checking the switch alone must raise a confirmation alert, which is the latest alert
        // shown.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !pausa.isChecked());
        // The read uses default true, so the assertion passes only if false was explicitly stored.
        assertFalse(app.getStoredValue("service_pause", true));

        pausa.setChecked(true);
        // Confirming must store the pause and finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getStoredValue("service_pause", false));
        assertTrue(main.isFinishing());

        // the next start ends the pause
        login();
        // A new login clears the flag. The default true again means only a stored false passes.
        assertFalse(app.getStoredValue("service_pause", true));
    }
}
