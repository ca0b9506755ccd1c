/*
 * Checks the device rights and level that login stores from the technician's configura, and the
 * number-based comparison of version strings. The first test sets the device id before login and
 * expects those rights. SplashActivity tests put a server version in server.db and expect the
 * splash to stop at the incompatible-version status without starting another activity. An older
 * app is then sent to the store; a newer one asks the server to update and pauses the service.
 */
package com.BraviMex;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.iesse.APeMobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rights of the device (the technician's "configura") and the version checks of the login. */
public class RightsTest extends ApeTest {

    @Test
    public void rightsFollowTheConfigura() {
        // The device id is set before login; the rights below are the ones expected for this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a7f3c9e21b04d586");
        login();
        assertTrue(app.deviceCan("GPS") && app.deviceCan("CLIE") && app.deviceCan("SIGN"));
        assertFalse(app.deviceCan("NEW_USER") || app.deviceCan("CLIE_EDIT") || app.deviceCan("INTE_TAB3"));
        // A key the configuration lacks is refused.
        assertFalse(app.deviceCan("SCONOSCIUTO"));
        // The configuration is stored as JSON text.
        assertTrue(app.getStoredValue("config", "").contains("\"REOPEN\":false"));
        assertEquals("1", app.getStoredValue("level", ""));

        app.setConfig("non json");
        // A config that is not JSON leaves no rights, not even those granted before.
        assertFalse(app.deviceCan("GPS"));
    }

    @Test
    public void versionsCompareByNumber() {
        // Parts compare as numbers: 10 > 9, though "10" sorts before "9" as text.
        app.versioning("1.0.10");
        assertTrue(app.version_isOld("1.0.9", 3));
        assertFalse(app.version_isNew("1.0.9", 3));
        app.versioning("1.2");
        // A missing third part counts as 0, so 1.2 equals 1.2.0.
        assertFalse(app.version_isOld("1.2.0", 3) || app.version_isNew("1.2.0", 3));
        // only the first parts count
        app.versioning("2.1.0.7");
        assertFalse(app.version_isOld("2.1.0", 3) || app.version_isNew("2.1.0.9", 3));
        // The third part 1 beats 0 even with the -beta suffix.
        assertTrue(app.version_isNew("2.1.1-beta", 3));
    }

    private SplashActivity splashWithServer(String version) throws Exception {
        synchronized (server.db) {
            server.db.put("serverver", version);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView status = splash.findViewById(R.id.statusText);
        // The status is awaited because the version check follows the splash's call to the server.
        waitFor(() -> status.getText().toString().startsWith("Versione incompatibile!"));
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        return splash;
    }

    @Test
    public void olderAppIsSentToTheStore() throws Exception {
        SplashActivity splash = splashWithServer("1.1.0");
        assertEquals("Versione incompatibile!", ((TextView) splash.findViewById(R.id.statusText)).getText().toString());
        // An older app stores forceServerConnection 2, while the newer-app case below stores 1.
        assertEquals(2, app.getStoredValue("forceServerConnection", 0));
        View store = splash.findViewById(R.id.btn_update);
        assertEquals(View.VISIBLE, store.getVisibility());
        store.performClick();
        Intent market = Shadows.shadowOf(splash).getNextStartedActivity();
        // The update button opens the market page of this package.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
    }

    @Test
    public void newerAppAsksTheServerUpdateAndPauses() throws Exception {
        SplashActivity splash = splashWithServer("0.9.5");
        assertEquals("Versione incompatibile!\nIl server APe deve essere aggiornato.", ((TextView) splash.findViewById(R.id.statusText)).getText().toString());
        assertEquals(1, app.getStoredValue("forceServerConnection", 0));
        // The service is paused, and the server is told: its first technician gains an
        // aggiornamento entry.
        assertTrue(app.getStoredValue("service_pause", false));
        waitFor(() -> {
            synchronized (server.db) {
                return server.db.optJSONArray("tecnici").optJSONObject(0).has("aggiornamento");
            }
        });
    }
}
