/*
 * Drives the clienti screen of a logged-in MainActivity under Robolectric against the test server
 * from ApeTest, and also calls app.formatPhone directly. The helpers build on each other: search
 * fills the box and fires the search key, card searches "verdi" and returns the client dialog
 * found by dialog, and newIntervento works on a card that card has just returned. Each screen test
 * logs in first and opens drawer entry 2. Server records are read inside synchronized(server.db),
 * the lock the tests take whenever they touch the server's data.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.iesse.APeMobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 17 and 19: client search, card, call, new intervento; the search's rules. */
public class ClientiTest extends ApeTest {

    /** The shown DialogInputFragment of that name. */
    static Dialog dialog(MainActivity main, String name) {
        // Polls until the fragment with that tag exists and its dialog is showing; the cast
        // assumes the tag belongs to a DialogFragment, and any other fragment type throws
        // ClassCastException.
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(name);
            return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(name)).getDialog();
    }

    /** Types text in the search box and presses the keyboard's search key. */
    static void search(View v, String text) {
        EditText et = v.findViewById(R.id.searchText);
        et.setText(text);
        // Setting the text alone sends nothing; the editor action is what the screen listens for,
        // just as when the keyboard's search key is pressed.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }


    /** Searches "verdi" and opens the only client's card. */
    private Dialog card(MainActivity main, View v) {
        search(v, "verdi");
        // textRisultato becomes visible only once a reply has been shown, so waiting on it keeps
        // the list from being read too early.
        waitFor(() -> v.findViewById(R.id.textRisultato).getVisibility() == View.VISIBLE);
        assertEquals("Mostrati 1 risultati su 1 trovati:", text(v, R.id.textRisultato));
        ListView list = v.findViewById(android.R.id.list);
        // The row is built from the adapter with getView, so the check works whether or not the
        // ListView has laid out its children.
        assertEquals("Verdi Giuseppe", text(list.getAdapter().getView(0, null, list), R.id.textRagsoc));
        tap(list, 0);
        return dialog(main, "cliente");
    }

    @Test
    public void searchCardAndCall() {
        MainActivity main = login();
        View v = drawer(main, 2, "clienti").getView();
        Dialog card = card(main, v);
        assertEquals("Verdi Giuseppe", text(card.getWindow().getDecorView(), R.id.textRagsoc));
        // The address has two lines: street and number, then postcode, city and province in
        // brackets.
        assertEquals("Via Roma, 12\n20121 Milano (MI)", ((TextView) card.findViewById(R.id.textIndirizzo)).getText().toString());
        assertEquals("Caldaia in cucina, accesso dal balcone.", ((TextView) card.findViewById(R.id.textMore)).getText().toString());

        card.findViewById(R.id.btnCall).performClick();
        Dialog phones = dialog(main, "call");
        ListView list = phones.findViewById(R.id.phonesList);
        // Row 1 is the client's second number; row 0 holds another one.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("347 123 4567", text(row, R.id.data));
        assertEquals("Cellulare", text(row, R.id.nome));
        tap(list, 1);
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The shown "347 123 4567" is dialled as "tel:3471234567", so the grouping blanks are
        // dropped before the call intent is built.
        assertEquals("tel:3471234567", call.getDataString());
        assertFalse(phones.isShowing());
    }

    /** The impianti list of the card, tap on the impianto at position, "Si". */
    private void newIntervento(MainActivity main, Dialog card, int position) {
        card.findViewById(R.id.btnIntervento).performClick();
        Dialog impianti = dialog(main, "impianti");
        tap(impianti.findViewById(R.id.listView), position);
        // The confirmation is a plain AlertDialog, not a tagged fragment, so it is fetched through
        // ShadowAlertDialog.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // textTitle stays empty until the server has answered; the callers then check which
        // message it holds.
        waitFor(() -> !((TextView) card.findViewById(R.id.textTitle)).getText().toString().isEmpty());
        assertFalse(impianti.isShowing());
        assertEquals(View.GONE, card.findViewById(R.id.layoutClient).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnOk).getVisibility());
    }

    @Test
    public void newInterventoForImpianto() throws Exception {
        MainActivity main = login();
        View v = drawer(main, 2, "clienti").getView();
        Dialog card = card(main, v);
        // Row 1 of the impianti list is the impianto whose id is 12, as the stored record shows
        // below.
        newIntervento(main, card, 1);
        assertEquals("Intervento creato!", ((TextView) card.findViewById(R.id.textTitle)).getText().toString());
        synchronized (server.db) {
            JSONArray all = server.db.getJSONArray("interventi");
            // The new intervento is appended, so it is the last entry of "interventi".
            JSONObject last = all.getJSONObject(all.length() - 1);
            assertEquals(1, last.getLong("idcliente"));
            assertEquals(12, last.getLong("idimpianto"));
            // LocalDate.toString gives yyyy-MM-dd, the format the stored "data" is compared in.
            assertEquals(LocalDate.now().toString(), last.getString("data"));
        }

        card.findViewById(R.id.btnOk).performClick();
        // The old "cliente" fragment must be gone before card runs again; otherwise dialog could
        // return the closing dialog.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("cliente") == null);
        card = card(main, v);
        newIntervento(main, card, 1);
        // A second request for the same client and impianto on the same day is answered with the
        // "già creato" message, not a new record.
        assertEquals("Intervento già creato!", ((TextView) card.findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void searchTextRules() {
        MainActivity main = login();
        View v = drawer(main, 2, "clienti").getView();
        TextView empty = v.findViewById(R.id.emptyText);

        // empty: nothing is sent and the screen stays as it was
        search(v, "");
        // The condition is true at once; the checks after it confirm that an empty search left the
        // hint in place and the result line hidden.
        waitFor(() -> true);
        assertEquals("Utilizza il campo quì sopra per eseguire una ricerca.", empty.getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.textRisultato).getVisibility());

        // blanks are sent: the server finds every client
        search(v, " ");
        waitFor(() -> v.findViewById(R.id.textRisultato).getVisibility() == View.VISIBLE);
        // A single blank is not treated as empty, and the server returns all 5 clients.
        assertEquals("Mostrati 5 risultati su 5 trovati:", text(v, R.id.textRisultato));

        // the criterion picked in the spinner goes with the text
        ((Spinner) v.findViewById(R.id.spinSearchWhat)).setSelection(2);
        search(v, "monza");
        waitFor(() -> v.findViewById(R.id.textRisultato).getVisibility() == View.VISIBLE);
        ListView list = v.findViewById(android.R.id.list);
        assertEquals("Condominio Il Parco", text(list.getAdapter().getView(0, null, list), R.id.textRagsoc));
        assertEquals(1, list.getAdapter().getCount());

        search(v, "zzz");
        waitFor(() -> v.findViewById(R.id.textRisultato).getVisibility() == View.VISIBLE);
        assertEquals("Nessun risultato trovato!", text(v, R.id.textRisultato));
        // With no result the adapter is set to null, and emptyText switches from the hint to the
        // not-found message.
        assertNull(((ListView) v.findViewById(android.R.id.list)).getAdapter());
        assertEquals("Nessun cliente trovato!", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void limitedRights() {
        // the second technician: no NEW_USER, no NEW_INTE
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a7f3c9e21b04d586");
        MainActivity main = login();
        View v = drawer(main, 2, "clienti").getView();
        assertEquals(View.GONE, v.findViewById(R.id.btn_add).getVisibility());
        search(v, "bar centrale");
        waitFor(() -> v.findViewById(R.id.textRisultato).getVisibility() == View.VISIBLE);
        tap(v.findViewById(android.R.id.list), 0);
        Dialog card = dialog(main, "cliente");
        assertFalse(card.findViewById(R.id.btnIntervento).isEnabled());
        assertEquals(View.GONE, card.findViewById(R.id.layoutMore).getVisibility());

        // a number without a name is called "Telefono"
        card.findViewById(R.id.btnCall).performClick();
        ListView phones = dialog(main, "call").findViewById(R.id.phonesList);
        // Row 0 is this client's only number, which has no name of its own.
        View row = phones.getAdapter().getView(0, null, phones);
        assertEquals("Telefono", text(row, R.id.nome));
        assertEquals("035 223 344", text(row, R.id.data));
    }

    @Test
    public void formatPhone() {
        // Digits are grouped 3-3-rest whatever the input spacing: "02 8765432" becomes digits
        // 028765432, then "028 765 432".
        assertEquals("028 765 432", app.formatPhone("02 8765432", true));
        assertEquals("347 123 4567", app.formatPhone("3471234567", true));
        // A leading "+39" is kept as its own group, and "-" is dropped before grouping.
        assertEquals("+39 347 123 4567", app.formatPhone("+39 347-1234567", true));
        // With false, every separator (blank, bracket, dot) is removed and nothing is grouped.
        assertEquals("+393471234567", app.formatPhone("+39 (347) 123.4567", false));
        // Three digits make a single group, so nothing is added.
        assertEquals("035", app.formatPhone("035", true));
    }
}
