/*
 * Opens the utilities list in MainActivity's drawer, taps an entry and answers its dialogs. It
 * then reads the PDF that the app saves in Downloads and offers through a chooser. tap finds the
 * preference row by its adapter position. opened checks the chooser and its view intent, then
 * returns the PDF's text through PDFBox, so the tests assert on the lines the server writes. One
 * test reuses a stored signature for the van stock report; the other picks a date three days back
 * for the day summary.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.iesse.APeMobile.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 21: utility requests to the server's PDF. */
public class UtilityTest extends ApeTest {

    /** Taps the utility entry at position. */
    private static void tap(MainActivity main, int position) throws Exception {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) drawer(main, 3, "utilities");
        // The row's view holder exists only once the list is laid out, so the lookup is repeated
        // before the click.
        waitFor(() -> f.getListView().findViewHolderForAdapterPosition(position) != null);
        f.getListView().findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> true);
    }

    /** The chooser the app opens on the saved PDF; returns the PDF's text. */
    private static String opened(MainActivity main, String name) throws Exception {
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual VIEW intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The URI goes through the app's file provider under downloads. The read-grant flag must
        // be set, or the receiving viewer could not open the file.
        assertEquals("content://com.iesse.APeMobile.fileprovider/downloads/" + name, view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The same name is read from the public Downloads folder, so the URI and the saved file
        // must agree.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    public void listEntryWithSignature() throws Exception {
        MainActivity main = login();
        // the signature of an earlier print, offered again (REUSE_SIGN)
        app.mSign = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/x8AAwMCAO+ip1sAAAAASUVORK5CYII=", Base64.NO_WRAP);
        app.mSignName = "Anna Neri";
        tap(main, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Situazione furgone", Shadows.shadowOf(ask).getTitle().toString());
        assertEquals("Includere anche gli articoli esauriti?", Shadows.shadowOf(ask).getMessage().toString());
        // Positive means including sold-out items. The server adds "(compresi gli esauriti)" to
        // the title only when the request's flag is true, and otherwise drops van items whose
        // quantity is not above 0.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        AlertDialog reuse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ATTENZIONE...", Shadows.shadowOf(reuse).getTitle().toString());
        // Accepting the warning reuses the stored signature, so the PDF ends with the signer's
        // name.
        reuse.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The entry at position 0 is saved as utility_0.pdf.
        String text = opened(main, "utility_0.pdf");
        assertTrue(text, text.contains("Ricambi nel furgone (compresi gli esauriti)"));
        assertTrue(text, text.contains("CAL-0005"));
        assertTrue(text, text.contains("Firma: Anna Neri"));
    }

    @Test
    public void dateEntry() throws Exception {
        MainActivity main = login();
        tap(main, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Riepilogo giornata", ((TextView) dialog.findViewById(R.id.tfTitle)).getText().toString());
        // This entry asks for one date only, so the second date group is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.grpDate2).getVisibility());
        Button date = dialog.findViewById(R.id.btnDate1), ok = dialog.findViewById(R.id.btnOk);
        assertEquals("-- seleziona una data --", date.getText().toString());
        // OK stays disabled until a date has been picked.
        assertFalse(ok.isEnabled());

        LocalDate day = LocalDate.now().minusDays(3);
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, hence the minus one on getMonthValue.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // Only the day number and the space after it are checked; the rest of the label's format
        // is not.
        assertTrue(date.getText().toString().startsWith("Data: " + day.getDayOfMonth() + " "));
        assertTrue(ok.isEnabled());
        ok.performClick();

        String text = opened(main, "utility_1.pdf");
        // The title repeats the dd-MM-yyyy date the app sends. The test passes only if the data
        // has intervento 105 on the day three days before today.
        assertTrue(text, text.contains("Interventi del " + day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))));
        assertTrue(text, text.contains("n. 105"));
        // Once OK has led to the PDF, the dialog must no longer be showing.
        assertFalse(dialog.isShowing());
    }
}
