/*
 * Checks MainActivity's drawer after login, using tapDrawer from ApeTest. It covers the intervento
 * counters in row 0, title colours that follow the device's rights, the fragment each enabled
 * entry opens, and the Impostazioni entry whose keep-screen-on choice applies from the next
 * activity start. The rights come from the server's tecnici record matching the device id, so
 * limitedRightsDisableEntries edits that record before login. The last test builds a
 * CustomListAdapter directly to see that it sets the row icon.
 */
package com.BraviMex;

import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bN.relayer.CustomListAdapter;
import com.iesse.APeMobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 22: the drawer's entries, counters and rights, and the Impostazioni entry. */
public class DrawerTest extends ApeTest {
    /**
     * The device id held in iddisp by the server's second technician, as asserted below.
     */
    private static final String SECOND = "a7f3c9e21b04d586";

    private static int titleColor(View row) {
        // The title colour shows whether an entry is enabled: white when enabled, #666666 when
        // disabled.
        return ((TextView) row.findViewById(R.id.tfTitle)).getCurrentTextColor();
    }

    @Test
    public void countersAndEntriesOfTheFirstTechnician() {
        MainActivity main = login();
        View interventi = tapDrawer(main, 0);
        // Earlier, today and later interventi of the first technician, one count per line.
        assertEquals("1 precedenti\n4 oggi\n1 successivi", ((TextView) interventi.findViewById(R.id.progressivo)).getText().toString());
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("interventi") != null);
        ListView menu = main.findViewById(R.id.list_slidermenu);
        for (int i = 1; i <= 3; i++)
            assertEquals(Color.WHITE, titleColor(menu.getAdapter().getView(i, null, menu)));
        tapDrawer(main, 1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("magazzino") != null);
    }

    @Test
    public void limitedRightsDisableEntries() throws Exception {
        // the second technician's rights of the data leave every entry on: he loses MAGAZ here
        synchronized (server.db) {
            // Index 1 of tecnici is the second technician.
            JSONObject second = server.db.getJSONArray("tecnici").getJSONObject(1);
            assertEquals(SECOND, second.getString("iddisp"));
            // Changed before login so that the login reply carries the reduced rights.
            second.getJSONObject("configura").put("MAGAZ", false);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, SECOND);
        MainActivity main = login();
        assertFalse(app.deviceCan("MAGAZ"));
        assertTrue(app.deviceCan("CLIE"));

        View magazzino = tapDrawer(main, 1);
        assertEquals(Color.parseColor("#666666"), titleColor(magazzino));
        // A disabled entry opens no fragment when tapped.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("magazzino"));
        View clienti = tapDrawer(main, 2);
        assertEquals(Color.WHITE, titleColor(clienti));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("clienti") != null);
        ListView menu = main.findViewById(R.id.list_slidermenu);
        View row0 = menu.getAdapter().getView(0, null, menu);
        // The second technician has no interventi, so all three counters are 0.
        assertEquals("0 precedenti\n0 oggi\n0 successivi", ((TextView) row0.findViewById(R.id.progressivo)).getText().toString());
    }

    @Test
    public void settingsKeepScreenOnFromNextStart() {
        MainActivity main = login();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Entry 4 is Impostazioni, opened as the "settings" fragment.
        tapDrawer(main, 4);
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("settings");
            return f != null && f.isResumed();
        });
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("settings");
        assertEquals("Impostazioni", main.getSupportActionBar().getTitle());
        RecyclerView list = settings.getListView();
        waitFor(() -> list.getChildCount() > 0);
        // The first preference is pref_screen; a click on it turns it on.
        list.getChildAt(0).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_screen", false));

        // The flag is applied when an activity is created, so a new MainActivity is built to
        // observe it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void iconIsSetInTheActivitysOwnRows() {
        MainActivity main = login();
        // The map ties NavDrawerItem's "icon" field to the R.id.icon view of each row, with main
        // as the context.
        CustomListAdapter adapter = new CustomListAdapter(main, "com.BraviMex.NavDrawerItem", R.layout.drawer_list_item,
                new LinkedHashMap<>(Collections.singletonMap("icon", R.id.icon)),
                new ArrayList<>(Collections.singletonList(new NavDrawerItem("Clienti", R.drawable.ape_logo_dis3))), null);
        assertNotNull(((ImageView) adapter.getView(0, null, null).findViewById(R.id.icon)).getDrawable());
    }
}
