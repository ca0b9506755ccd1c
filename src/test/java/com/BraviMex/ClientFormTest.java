/*
 * Tests the client form and the map-pin dialog of intervento 101 against the server's JSON
 * database. Each test opens the list and the detail through InterventiBase's helpers, acts in the
 * dialog, and then reads server.db under its lock to see what the app sent. For the map test,
 * dynamic proxies replace the Google Maps internals. They are set into the static factory
 * delegates and cleared after every test. A location fix is fed through the LocationManager
 * shadow.
 */
package com.BraviMex;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.iesse.APeMobile.R;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClientFormTest extends InterventiBase {
    /** The client form of intervento 101, filled from GET-USERDATA. */
    private Dialog clientForm() {
        openList();
        action(openDetail(101), "editclie");
        return dialogFragment("edit_user");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Job 13: the client form filled from the server, its e-mail edited and saved (SAVECLIE). */
    @Test
    public void clientEditedFromIntervento() throws Exception {
        Dialog d = clientForm();
        // The five fields are joined with spaces, so one assertion checks them all.
        assertEquals("Giuseppe Verdi g.verdi@example.it Milano MI", text(d, R.id.tfNome) + " " + text(d, R.id.tfCognome) + " "
                + text(d, R.id.tfEmail) + " " + text(d, R.id.tfComune) + " " + text(d, R.id.tfProv));
        assertTrue(((CheckBox) d.findViewById(R.id.chkParcheggio)).isChecked());
        ((EditText) d.findViewById(R.id.tfEmail)).setText("giuseppe.verdi@example.it");
        click(d, R.id.btnSave);
        // The dialog is taken right after the click, so the wait follows it until its message
        // reports the save.
        Dialog wait = lastDialog();
        waitFor(() -> message(wait).startsWith("Dati cliente salvati!"));
        // The server's threads also use server.db, so every read here locks it in the same way.
        synchronized (server.db) {
            assertEquals("giuseppe.verdi@example.it", server.db.getJSONArray("clienti").getJSONObject(0).getString("email"));
        }
    }

    /** The form's checks: a person needs a name, the comune must be one of the list; nothing is sent. */
    @Test
    public void clientFormChecks() throws Exception {
        Dialog d = clientForm();
        ((EditText) d.findViewById(R.id.tfNome)).setText(" ");
        ((EditText) d.findViewById(R.id.tfComune)).setText("Milan");
        ((EditText) d.findViewById(R.id.tfEmail)).setText("x@example.it");
        click(d, R.id.btnSave);
        assertEquals("Riempire tutti i campi obbligatori.", message(lastAlert()));
        assertNotNull(((EditText) d.findViewById(R.id.tfNome)).getError());
        assertNotNull(((EditText) d.findViewById(R.id.tfComune)).getError());
        // A failed check leaves the form open for correction.
        assertTrue(d.isShowing());
        synchronized (server.db) {
            // The old e-mail still in server.db shows that nothing was sent.
            assertEquals("g.verdi@example.it", server.db.getJSONArray("clienti").getJSONObject(0).getString("email"));
        }
    }

    /**
     * What Google Play services would give (no maps there under Robolectric): a map whose every call
     * does nothing, whose markers stay where they are put.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, LatLng at) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Class<?> r = m.getReturnType();
            if (m.getDeclaringClass() == Object.class)
                return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
            // Each marker is a new proxy holding its own position, so getPosition on it returns
            // where it was placed.
            if (m.getName().equals("addMarker")) return fake(r, ((MarkerOptions) args[0]).getPosition());
            // Any other LatLng getter returns at, the position this proxy was made with, which is
            // null for the map and the factory delegates.
            if (r == LatLng.class) return at;
            // Camera getters get a fixed position at 0,0 with zoom 10, so callers reading it never
            // get null.
            if (r == CameraPosition.class) return new CameraPosition(new LatLng(0, 0), 10, 0, 0);
            // Any interface result becomes another proxy carrying at, so chained calls such as
            // getUiSettings keep working.
            if (r.isInterface()) return fake(r, at);
            // Primitive results get their default from a one-element array, such as 0, false or
            // '\0'; void and object types get null.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    /** Gives the maps' static factories stand-in delegates, or none again. */
    private static void mapFactories(boolean set) throws Exception {
        for (Class<?> factory : new Class<?>[] {CameraUpdateFactory.class, BitmapDescriptorFactory.class})
            for (Field delegate : factory.getDeclaredFields())
                if (Modifier.isStatic(delegate.getModifiers()) && delegate.getType().isInterface()) {
                    delegate.setAccessible(true);
                    delegate.set(null, set ? fake(delegate.getType(), null) : null);
                }
    }

    @After
    public void noMapFactories() throws Exception {
        // Cleared after every test, whether set or not, so later tests never find proxies left by
        // the map test.
        mapFactories(false);
    }

    /** Job 14: the client pinned on the map at the position of the GPS fix (CLIGPS). */
    @Test
    public void clientPinnedOnMap() throws Exception {
        mapFactories(true);
        // Granting location first lets the dialog ask for fixes without going through a permission
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openList();
        InterventoFragment f = openDetail(101);
        action(f, "pinmap");
        Dialog d = dialogFragment("map_pin");
        assertTrue(d.findViewById(R.id.gmap) instanceof MapView);

        // the MapView hands over its map; with no position yet the dialog waits for a GPS fix
        f.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class, null)));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutWait).getVisibility());
        assertFalse(d.findViewById(R.id.btnMapPin).isEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> d.findViewById(R.id.btnMapPin).isEnabled());
        // The simulated fix must reach the application's last location unchanged.
        assertEquals(fix, app.getLastLocation());

        click(d, R.id.btnMapPin);
        // Polls until mob_lat reaches server.db; the coordinates are stored there as text.
        waitFor(() -> {
            synchronized (server.db) {
                return server.db.optJSONArray("clienti").optJSONObject(0).optString("mob_lat").equals("45.4642");
            }
        });
        synchronized (server.db) {
            assertEquals("9.19", server.db.getJSONArray("clienti").getJSONObject(0).getString("mob_lng"));
        }
        // The app's own cache of intervento 101 must carry the new latitude as well.
        assertEquals("45.4642", cacheField(101, "mob_lat"));
        assertEquals("setMapType(2)", shadowOf(page(f)).getLastEvaluatedJavascript());
    }
}
