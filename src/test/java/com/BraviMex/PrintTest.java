/*
 * Prints each kind of document for closed intervento 104 through MainActivity's print menu, after
 * InterventiBase helpers open the list and the detail. print deletes any old PDF, chooses the menu
 * item and runs the steps that answer the dialogs. It then waits for the file in the app's
 * Download folder and checks its header. sign drives AcquireSignature by hand and passes its
 * result back to MainActivity. At the end the server must hold the receipt number and every
 * document in the client's Stampe folder.
 */
package com.BraviMex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.iesse.APeMobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrintTest extends InterventiBase {
    private File pdf(String name) {
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Chooses a print item; the PDF of that name is awaited in the app's Download folder. */
    private void print(MenuItem item, String name, Runnable steps) throws Exception {
        File f = pdf(name);
        // Deleting first means the wait only sees a newly written file; modulo.pdf is printed
        // twice, so a leftover would otherwise pass at once.
        f.delete();
        select(item);
        steps.run();
        waitFor(f::exists);
        // Every PDF starts with the bytes %PDF, and ISO-8859-1 maps each byte to one char.
        assertEquals("%PDF", new String(Files.readAllBytes(f.toPath()), 0, 4, "ISO-8859-1"));
    }

    private MenuItem item(int id) {
        return menu().findItem(id);
    }

    /** The customer signs in AcquireSignature, whose result comes back to MainActivity. */
    private void sign(String name) {
        // The print item starts AcquireSignature; the same intent is used to build that activity
        // and to route its result back.
        Intent started = nextStarted(main);
        assertEquals(AcquireSignature.class.getName(), started.getComponent().getClassName());
        ActivityController<AcquireSignature> c = Robolectric.buildActivity(AcquireSignature.class, started).setup();
        // The views are reached by position: the first child of the content view holds the pad,
        // the name field and a row of buttons whose second button confirms.
        ViewGroup root = (ViewGroup) c.get().findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        View pad = root.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down touch and then an up touch on the pad, 10 ms apart, draw one stroke.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 60, 40, 0));
        ((EditText) root.getChildAt(1)).setText(name);
        ((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();
        Intent result = shadowOf(c.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // Hands MainActivity the result as if it had come from the started activity.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        // back in MainActivity, which the app's dialogs use again
        c.pause().stop().destroy();
        main.onResume();
    }

    private static void positive() {
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the answer be handled before the next dialog is looked up.
        waitFor(() -> true);
    }

    /** Job 12: each kind of document of a closed intervento printed, signed where needed, and saved in Download. */
    @Test
    public void documentsPrintedWithSignature() throws Exception {
        openList();
        openDetail(104);
        // The print menu is visible for this closed intervento.
        assertTrue(item(R.id.action_print).isVisible());

        print(item(R.id.action_print_foglio), "flavoro.pdf", () -> sign("Giuseppe Verdi"));
        // The signer's name from the sheet stays on the app for the later documents.
        assertEquals("Giuseppe Verdi", app.mSignName);

        print(item(R.id.action_print_ricevuta), "ricevuta.pdf", () -> {
            Dialog r = dialogFragment("ricevuta");
            EditText numero = r.findViewById(R.id.tfProgressivo);
            // The proposed number is 8; 6 is refused as lower than 8, and 9 is accepted.
            assertEquals("8", numero.getText().toString());
            numero.setText("6");
            click(r, R.id.btnOk);
            assertTrue(message(lastAlert()).contains("Il progressivo non può essere inferiore a 8"));
            numero.setText("9");
            click(r, R.id.btnOk);
        });

        // the signature taken for the sheet is used again
        print(item(R.id.action_print_privacy), "privacy.pdf", () -> {
            // The app offers to reuse the signature it kept, and the positive button accepts.
            waitFor(() -> lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().startsWith("SI, riutilizza"));
            positive();
            positive(); // consenso marketing: SI
        });
        print(item(R.id.action_print_moduli).getSubMenu().getItem(0), "modulo.pdf", () -> {
            waitFor(() -> lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().startsWith("SI, riutilizza"));
            positive();
        });
        // "RIL|Rilievo fotografico|0" needs no signature
        print(item(R.id.action_print_customs).getSubMenu().getItem(1), "modulo.pdf", () -> { });
        // After the last print the app holds no signature.
        assertEquals(null, app.mSign);

        // The accepted receipt number 9 is stored on the server's intervento.
        assertEquals("9", serverInte(104).getJSONObject("ricevuta").getString("numero"));
        synchronized (server.db) { // the client's folder keeps each document
            JSONObject stampe = server.db.getJSONObject("cartelle").getJSONObject("4").getJSONObject("Stampe");
            // Names carry the intervento id 104, or for the receipt its number 9; each must be a
            // key of the folder.
            for (String doc : new String[] {"Foglio_104.pdf", "Ricevuta_B_9.pdf", "Privacy_104.pdf", "Modulo_104_CALDAIA.pdf", "RIL_104.pdf"})
                assertTrue(doc, stampe.has(doc));
        }
    }
}
