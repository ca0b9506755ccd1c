/*
 * Tests the spare-parts screen opened as drawer item 1. A text search fills a list whose rows show
 * code, description, price and VAT, and tapping a row opens an alert that loads the article's long
 * text. An empty search shows its own messages, and a missing VAT table still shows rows. The
 * search helper reuses ClientiTest.search, then waits for the result line.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.iesse.APeMobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 20: spare-parts search and detail. */
public class MagazzinoTest extends ApeTest {

    /**
     * The wait ends as soon as textRisultato is visible.
     */
    private static void search(View v, String text) {
        ClientiTest.search(v, text);
        waitFor(() -> v.findViewById(R.id.textRisultato).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchAndDetail() {
        MainActivity main = login();
        View v = drawer(main, 1, "magazzino").getView();
        search(v, "valvola");
        assertEquals("Mostrati 1 risultati su 1 trovati:", text(v, R.id.textRisultato));
        ListView list = v.findViewById(android.R.id.list);
        // getView is called with no convertView, so a new row is built from the adapter's item.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("CAL-0002", text(row, R.id.textCodice));
        assertEquals("Valvola gas modulante", text(row, R.id.textDesc));
        assertEquals("96.50", text(row, R.id.textPrice));
        assertEquals("22%", text(row, R.id.textIva));

        tap(list, 0);
        // The newest alert is the detail. Its text is read only after dialog_progress stops being
        // visible, once the long description has loaded.
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CAL-0002", ((TextView) detail.findViewById(R.id.dialog_title)).getText().toString());
        waitFor(() -> detail.findViewById(R.id.dialog_progress).getVisibility() != View.VISIBLE);
        assertEquals("Valvola gas modulante con bobina 230 V, per metano e GPL.",
                ((TextView) detail.findViewById(R.id.dialog_text)).getText().toString());
    }

    @Test
    public void ivaPerCodeAndNoResult() {
        MainActivity main = login();
        View v = drawer(main, 1, "magazzino").getView();
        search(v, "CON-");
        ListView list = v.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The second row's VAT shows 10%, a different rate looked up from its own VAT code.
        assertEquals("10%", text(list.getAdapter().getView(1, null, list), R.id.textIva));

        search(v, "zzz");
        assertEquals("Nessun risultato trovato!", text(v, R.id.textRisultato));
        // With no results the adapter is removed and emptyText is shown.
        assertNull(list.getAdapter());
        assertEquals("Nessun articolo trovato!", text(v, R.id.emptyText));
        assertEquals(View.VISIBLE, v.findViewById(R.id.emptyText).getVisibility());

        // a VAT code that the stored table lacks does not drop the results
        app.putStoredValue("iva", "");
        // Saves the empty iva value. The next search finds no rate for the code and shows the row
        // with 0%.
        app.saveStoringTransaction();
        search(v, "valvola");
        assertEquals("0%", text(list.getAdapter().getView(0, null, list), R.id.textIva));
    }
}
