package com.BraviMex;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.iesse.APeMobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the splash logs in and opens MainActivity; a refused device; a start with the server down. */
public class StartTest extends ApeTest {
    @Test
    public void loginOpensMain() {
        MainActivity main = login();
        assertTrue(app.getStoredValue("tecnico", "").contains("\"Mario Rossi\""));
        assertEquals("2", app.getStoredValue("level", ""));
        assertTrue(app.getStoredValue("furgone", "").contains("\"ricambi\""));
        assertTrue(app.getStoredValue("lastLoginTime", 0L) > 0);
        assertTrue(app.deviceCan("GPS") && app.getStoredValue("service_tracking", false));
    }

    @Test
    public void refusedDeviceShowsItsId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "sconosciuto");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView status = splash.findViewById(R.id.statusText);
        waitFor(() -> status.getText().toString().startsWith("Dispositivo non abilitato al servizio"));
        assertTrue(status.getText().toString().endsWith("ID dispositivo: " + app.getDeviceID()));
        // the logo is enabled to retry, and nothing was opened or stored
        assertTrue(splash.findViewById(R.id.imgLogo).isEnabled());
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        assertEquals("", app.getStoredValue("tecnico", ""));
    }

    @Test
    public void serverDownStartsFromStoredData() {
        login();
        server.stop();
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> "Mario Rossi".equals(((TextView) main.findViewById(R.id.txtTecnico)).getText().toString()));
    }
}
