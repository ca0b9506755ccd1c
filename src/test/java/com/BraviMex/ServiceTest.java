/*
 * Runs APeService under Robolectric against the test server and checks its state broadcasts, GPS
 * tracking, the sending of positions, and the later sending of commands kept in ape_asap.
 * service() builds the controller and registers its binder before create is called, so the app's
 * bind reaches this instance. minutesUntil advances the main looper one minute at a time to drive
 * the service's periodic checks. posizioni reads what the server has received from this device.
 */
package com.BraviMex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.DraleBex.APeService;
import com.bN.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ApeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 26: the background service's states, the tracking, and the commands kept for later. */
public class ServiceTest extends ApeTest {

    /** The service the app binds to; as on a device, it is created once the app has asked for it. */
    private ServiceController<APeService> service() {
        ServiceController<APeService> service = Robolectric.buildService(APeService.class);
        // Binding to APeService is answered with this instance's own binder.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APeService.class), service.get().onBind(null));
        return service;
    }

    /**
     * Lets the service's minutes go by until cond holds: each minute it checks the server and
     * sends the positions, unless its last check is still running.
     */
    private static void minutesUntil(BooleanSupplier cond) {
        waitFor(() -> {
            // Each round advances 61 seconds, a bit over one minute, so each round passes the
            // service's next minute.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return cond.getAsBoolean();
        });
    }

    /** The positions the server has from this device. */
    private JSONArray posizioni() {
        synchronized (server.db) {
            JSONObject all = server.db.optJSONObject("posizioni");
            JSONArray list = all == null ? null : all.optJSONArray(DEVICE);
            // A missing map or list reads as empty, so length checks start from 0.
            return list == null ? new JSONArray() : list;
        }
    }

    @Test
    public void statesAndBroadcasts() {
        List<String> heard = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            // Each broadcast is recorded as its action plus its message extra, or 0 when the extra
            // is absent.
            @Override public void onReceive(Context c, Intent i) { heard.add(i.getAction() + " " + i.getIntExtra("message", 0)); }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("ape-service"));
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("ape-server-status"));
        // Before the service runs, the state kept by the app reads -1.
        assertEquals(-1, app.getServiceState(APeService.GPS_OFF));

        ServiceController<APeService> service = service();
        app.initializeApp();
        service.create();
        // Waits for the server-status broadcast, then reads the states the app keeps for each
        // group.
        waitFor(() -> heard.contains("ape-server-status 1280"));
        assertEquals(APeService.GPS_NOT_READY, app.getServiceState(APeService.GPS_OFF));
        assertEquals(APeService.DATA_MOBILE, app.getServiceState(APeService.DATA_NONE));
        assertEquals(APeService.SERVER_ON, app.getServiceState(APeService.SERVER_ON));
        assertTrue(heard.contains("ape-service 513"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turning GPS off must produce a new service broadcast.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> heard.contains("ape-service 256"));

        // without data the server is not reachable
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus the connectivity broadcast leaves the service without data.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> heard.contains("ape-server-status 1296"));
        assertTrue(heard.contains("ape-service 512"));
        assertEquals(APeService.SERVER_OFF, app.getServiceState(APeService.SERVER_ON));
    }

    @Test
    public void tracksOnlyOutOfThePause() throws Exception {
        // Location permission is granted before the service starts.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<APeService> service = service();
        login();
        service.create();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf(lm).simulateLocation(here);
        waitFor(() -> app.getServiceState(APeService.GPS_OFF) == APeService.GPS_ON);
        // The fix is kept in the gps table until it is sent.
        assertEquals(1, DBHelper.getInstance(app).recordCount("gps"));

        minutesUntil(() -> posizioni().length() == 1);
        synchronized (server.db) {
            assertEquals(45.4642, posizioni().getJSONObject(0).getDouble("lat"), 1e-9);
        }
        // Once sent, the position is removed from the local table.
        waitFor(() -> DBHelper.getInstance(app).recordCount("gps") == 0);

        // In pause, a fix 120000 ms (two minutes) later at a new latitude must be neither stored
        // nor sent.
        app.setPause(true);
        Location there = new Location(here);
        there.setLatitude(45.5);
        there.setTime(here.getTime() + 120000);
        Shadows.shadowOf(lm).simulateLocation(there);
        // Three minutes pass with no condition.
        for (int i = 0; i < 3; i++) minutesUntil(() -> true);
        assertEquals(0, DBHelper.getInstance(app).recordCount("gps"));
        assertEquals(1, posizioni().length());
    }

    @Test
    public void commandKeptOfflineReachesTheServerLater() throws Exception {
        // made before the login, so its first check is done when the main screen opens
        service().create();
        login();
        int port = server.getPort();
        // The port is kept so the server can come back at the same address; stopping it makes the
        // command's tries fail.
        server.stop();
        // Clearing the log lets the count below see only this command's timeouts.
        ShadowLog.clear();
        // as InterventoFragment opens intervento 101
        app.sendCommand("!OPEN_101", "{operazione:\"OPENINTE\", id:101, move:false, ora:\"10:05\"}", false, null);
        // The command is queued in ape_asap before it is sent, so a failed send keeps it.
        assertTrue(app.getStoredValue("ape_asap", "").contains("!OPEN_101"));
        // the three tries of the command time out
        waitFor(() -> ShadowLog.getLogsForTag("Relayer").stream().filter(l -> l.msg.contains("TIMED OUT")).count() == 3);
        // Lets the failure handling finish before checking that the command is still queued.
        waitFor(() -> true);
        assertTrue(app.getStoredValue("ape_asap", "").contains("!OPEN_101"));

        // the server is back, without the key it gave: the service's next check brings the command
        server = new ApeServer(port);
        server.start();
        // The queue loses the command once a periodic check has sent it.
        minutesUntil(() -> !app.getStoredValue("ape_asap", "").contains("!OPEN_101"));
        synchronized (server.db) {
            JSONArray interventi = server.db.getJSONArray("interventi");
            // The certain start time of intervento 101 must be the ora the command carried.
            for (int i = 0; i < interventi.length(); i++)
                if (interventi.getJSONObject(i).getLong("idinte") == 101)
                    assertEquals("10:05", interventi.getJSONObject(i).getString("orainizio_certa"));
        }
    }
}
