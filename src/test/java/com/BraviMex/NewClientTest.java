/*
 * Fills the new-client form from the Clienti screen of a logged-in MainActivity and checks refused
 * and accepted saves against the test server's clienti array, which starts with five entries.
 * refused and saved both click Save. The first expects the mandatory-fields alert and an unchanged
 * count; the second waits for the form to close and returns the sixth, newest entry. The tests
 * type into fields, pick a comune from the autocomplete and switch the client type to reach the
 * condominio block.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.iesse.APeMobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 18: a new client from the Clienti screen's form, and the form's checks. */
public class NewClientTest extends ApeTest {

    private Dialog openForm(MainActivity main) {
        // drawer opens item 2, the clienti fragment, whose add button raises the new_user dialog
        // that ClientiTest.dialog returns.
        View v = drawer(main, 2, "clienti").getView();
        v.findViewById(R.id.btn_add).performClick();
        return ClientiTest.dialog(main, "new_user");
    }

    private static void type(Dialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private int clienti() throws Exception {
        synchronized (server.db) {
            // Counts under the lock on server.db, which the server thread also writes.
            return server.db.getJSONArray("clienti").length();
        }
    }

    /** The alert of a refused save; nothing reaches the server. */
    private AlertDialog refused(Dialog form) throws Exception {
        form.findViewById(R.id.btnSave).performClick();
        // The condition is already true, so the call only lets the UI settle before the latest
        // alert is looked up.
        waitFor(() -> true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Riempire tutti i campi obbligatori.", Shadows.shadowOf(alert).getMessage().toString());
        // The refusal alert offers no positive button.
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // Leaves time for any request that did go out to reach the server before checking that the
        // count is still five.
        Thread.sleep(300);
        assertEquals(5, clienti());
        return alert;
    }

    /** The saved client, once the wait dialog says so. */
    private JSONObject saved(Dialog form) throws Exception {
        form.findViewById(R.id.btnSave).performClick();
        // The form closes only once the save has gone through, so its closing marks the save as
        // done.
        waitFor(() -> !form.isShowing());
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dati cliente salvati!", ((TextView) wait.findViewById(android.R.id.message)).getText().toString());
        // One more than the five the server starts with.
        assertEquals(6, clienti());
        synchronized (server.db) {
            JSONArray all = server.db.getJSONArray("clienti");
            // The new client is appended, so the last entry is the one just saved.
            return all.getJSONObject(all.length() - 1);
        }
    }

    @Test
    public void personWithComuneFromTable() throws Exception {
        MainActivity main = login();
        Dialog form = openForm(main);
        // The add button stays disabled while the form is open; the test expects it enabled again
        // after the save.
        assertFalse(main.findViewById(R.id.btn_add).isEnabled());

        type(form, R.id.tfCognome, "Neri");
        // Only the surname is filled in, so the save is refused and the name field shows the
        // empty-field error.
        AlertDialog first = refused(form);
        assertEquals("Il campo non può essere vuoto!", ((EditText) form.findViewById(R.id.tfNome)).getError().toString());
        // one alert per tag: a second refusal replaces the first
        assertNotSame(first, refused(form));
        // The alert that was replaced has been dismissed.
        assertFalse(first.isShowing());

        type(form, R.id.tfNome, "Anna");
        type(form, R.id.tfTel1, "035 1234567");
        AutoCompleteTextView comune = form.findViewById(R.id.tfComune);
        comune.requestFocus();
        comune.setText("berg");
        // Adapter filtering does not finish on the same call, so the wait lasts until "berg"
        // leaves one match in the comune table.
        waitFor(() -> comune.getAdapter().getCount() == 1);
        comune.showDropDown();
        waitFor(comune::isPopupShowing);
        comune.setListSelection(0);
        // Completing from the list fills province and postal code from the chosen row.
        comune.performCompletion();
        assertEquals("Bergamo", comune.getText().toString());
        assertEquals("BG", ((TextView) form.findViewById(R.id.tfProv)).getText().toString());
        assertEquals("24121", ((TextView) form.findViewById(R.id.tfCap)).getText().toString());

        JSONObject c = saved(form);
        // For a person, ragsoc is surname and name joined by a space.
        assertEquals("Neri Anna", c.getString("ragsoc"));
        assertEquals("Bergamo", c.getString("comune"));
        assertEquals("24121", c.getString("cap"));
        // The spaces in the typed phone number are removed before saving.
        assertEquals("0351234567", c.getJSONArray("phones").getJSONObject(0).getString("numero"));
        waitFor(() -> main.findViewById(R.id.btn_add).isEnabled());
    }

    @Test
    public void condominioWithAmministratore() throws Exception {
        MainActivity main = login();
        Dialog form = openForm(main);
        ((Spinner) form.findViewById(R.id.cbtipo1)).setSelection(2);
        // Type index 2 shows blk1 and hides blk2; the switch is not immediate, hence the wait.
        waitFor(() -> form.findViewById(R.id.blk1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.blk2).getVisibility());

        type(form, R.id.tfRagSoc, "Condominio Aurora");
        ((Spinner) form.findViewById(R.id.cbAmministratore)).setSelection(1);
        // typed, not picked: only an exact name of the table passes
        ((AutoCompleteTextView) form.findViewById(R.id.tfComune)).setText("Monz");
        // "Monz" matches no name exactly, so the save is refused with the comune error.
        refused(form);
        assertEquals("Selezionare un comune dalla lista!\nAggiorna i dati se la lista è vuota.",
                ((TextView) form.findViewById(R.id.tfComune)).getError().toString());

        ((AutoCompleteTextView) form.findViewById(R.id.tfComune)).setText("Monza");
        JSONObject c = saved(form);
        assertEquals("Condominio Aurora", c.getString("ragsoc"));
        assertEquals(2, c.getInt("tipo1"));
        // The administrator at spinner position 1 is saved both by name and by its id, "2".
        assertEquals("Gestioni Condominiali Colombo", c.getString("amministratore"));
        assertEquals("2", c.getString("amministratoreId"));
        // The province is filled from the table even though the comune was typed rather than
        // picked.
        assertEquals("MB", c.getString("prov"));
    }
}
