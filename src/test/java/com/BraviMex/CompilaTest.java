/*
 * Fills the three tabs of intervento 101's compila form through MainActivity and checks the
 * compiled record that SAVEINTE leaves on the server; a second test only adds and removes a form
 * tab. The Config shadows override nothing, so the real TabHost builds its tab views, and a system
 * property switches the spinner to real selection for each test. The flow goes openList,
 * openDetail and action from InterventiBase, then the list_materiali and ask_quantity dialogs, a
 * moduloActivity round trip for the module, and finally the save menu item.
 */
package com.BraviMex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.iesse.APeMobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's own TabHost shadows keep the tabs in a list and make no tab views, so the real
 * TabHost runs here (the shadows below implement nothing).
 */
@Config(shadows = {CompilaTest.RealTabHost.class, CompilaTest.RealTabSpec.class})
public class CompilaTest extends InterventiBase {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Robolectric's AbsSpinner shadow would pass no selected view to onItemSelected, which Tab2 pads. */
    @Before
    public void realSpinnerSelection() {
        // Set in @Before so it is already in force when the test's activity and spinners are
        // created.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        // Cleared after each test, so later tests in the same JVM get the shadow's default
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Picks a row of the materials dialog, then sets IVA 22% and the quantity and confirms. */
    private void addMateriale(Dialog list, int row, String qta) {
        tap(list.findViewById(android.R.id.list), row);
        Dialog ask = dialogFragment("ask_quantity");
        ((Spinner) ask.findViewById(R.id.spinnerIva)).setSelection(1);
        // Waiting for the title shows that onItemSelected ran with a real view, so the line is
        // priced with 22% IVA before the quantity is set.
        waitFor(() -> ((TextView) ask.findViewById(R.id.tfTitleIva)).getText().toString().equals("IVA (22%)"));
        ((EditText) ask.findViewById(R.id.fieldQta)).setText(qta);
        click(ask, R.id.btnOk);
    }

    /** Job 11: the form's three tabs filled (checklist, materials from van and catalogue, a module) and saved (SAVEINTE). */
    @Test
    public void formFilledAndSaved() throws Exception {
        openList();
        // "compila" opens the form fragment, which is checked by its tag.
        action(openDetail(101), "compila");
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("compila") != null);
        TabHost tabs = main.findViewById(R.id.tabHost);

        // Tab 1: description, notes and the first operation of the checklist
        ((EditText) main.findViewById(R.id.descrizione)).setText("Sostituito l'elettrodo.");
        ((EditText) main.findViewById(R.id.note)).setText("Richiamare il cliente.");
        ((LinearLayout) main.findViewById(R.id.ops)).getChildAt(0).performClick();

        // Tab 2: one material from the van, one from the catalogue
        tabs.setCurrentTab(1);
        // Tab 2's views exist only after the tab is selected, so btn_add is looked up after the
        // switch.
        waitFor(() -> main.findViewById(R.id.btn_add) != null);
        main.findViewById(R.id.btn_add).performClick();
        Dialog list = dialogFragment("list_materiali");
        waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() > 0);
        assertEquals("CAL-0004", ((MaterialiListItem) ((ListView) list.findViewById(android.R.id.list)).getItemAtPosition(0)).mID);
        addMateriale(list, 0, "1");

        main.findViewById(R.id.btn_add).performClick();
        Dialog list2 = dialogFragment("list_materiali");
        ((Spinner) list2.findViewById(R.id.from_menu)).setSelection(1);
        waitFor(() -> true);
        EditText search = list2.findViewById(R.id.searchText);
        search.setText("valvola");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> ((ListView) list2.findViewById(android.R.id.list)).getCount() == 1);
        addMateriale(list2, 0, "2");

        // Tab 3: the CALDAIA module, filled in moduloActivity
        tabs.setCurrentTab(2);
        waitFor(() -> true);
        main.findViewById(R.id.btn_add).performClick();
        // OK keeps the group proposed in select_gruppo and starts moduloActivity.
        click(dialogFragment("select_gruppo"), R.id.btnOk);
        Intent started = nextStarted(main);
        assertEquals(moduloActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records started intents but does not start them, so the module activity is
        // built here from the recorded intent.
        moduloActivity modulo = Robolectric.buildActivity(moduloActivity.class, started).setup().get();
        shadowOf(modulo).clickMenuItem(R.id.action_save);
        assertEquals("getData()", shadowOf((android.webkit.WebView) modulo.findViewById(R.id.webView)).getLastEvaluatedJavascript());
        ((moduloActivity.JavaScriptInterface) shadowOf((android.webkit.WebView) modulo.findViewById(R.id.webView)).getJavascriptInterface("ACall"))
                .jsValuesReceiver("getData", "{\"pressione\":\"1.5\",\"esito\":true}", "<html>modulo</html>");
        assertEquals(Activity.RESULT_OK, shadowOf(modulo).getResultCode());
        // Hands the module's result back to main, as the platform would on return.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(modulo).getResultIntent());
        waitFor(() -> ((ListView) main.findViewById(R.id.listMateriali)).getCount() == 1);

        select(R.id.action_save);
        // "moduli" appears only after SAVEINTE has reached the server, so this wait marks the end
        // of the save.
        waitFor(() -> serverField(101, "compilato").contains("moduli"));
        JSONObject c = serverInte(101).getJSONObject("compilato");
        assertEquals("Sostituito l'elettrodo.", c.getString("desc"));
        assertEquals("Richiamare il cliente.", c.getString("note"));
        // Clicking the first checklist row records the operation MAN-ORD.
        assertEquals("[\"MAN-ORD\"]", c.getJSONArray("ops").toString());
        JSONArray m = c.getJSONArray("materiali");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < m.length(); i++) // code, source (0 van, 1 catalogue), price with IVA 22%, quantity
            lines.append(m.getJSONObject(i).getString("codice")).append(' ').append(m.getJSONObject(i).getInt("depot")).append(' ')
                    .append(m.getJSONObject(i).getString("prezzo")).append(' ').append(m.getJSONObject(i).getString("qta")).append(';');
        assertEquals("CAL-0004 0 23.0580 1;CAL-0002 1 117.7300 2;", lines.toString());
        // The total is the sum of price times quantity: 23.0580 × 1 + 117.7300 × 2 = 258.518,
        // rounded to two decimals with a comma.
        assertEquals("258,52", c.getString("totale"));
        JSONObject mod = c.getJSONArray("moduli").getJSONObject(0);
        // The module carries the group picked in select_gruppo and the matricola of the
        // intervento's impianto.
        assertEquals("CALDAIA BX-20871", mod.getString("gruppo") + " " + mod.getString("matricola"));
        assertTrue(mod.getString("json").contains("\"pressione\":\"1.5\""));
        // After saving, the form is closed and the intervento fragment is visible again.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("intervento").isVisible());
    }

    /** A form tab removed before it had a view (here under a host other than MainActivity) detaches cleanly. */
    @Test
    public void tabDetachedWithoutView() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CompilaInterventoTab1 tab = new CompilaInterventoTab1();
        // Both commitNow calls run at once, so the tab is attached and then removed within the
        // test; the test passes if neither step throws.
        host.getSupportFragmentManager().beginTransaction().add(tab, "tab1").commitNow();
        host.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        assertTrue(tab.getActivity() == null);
    }
}
