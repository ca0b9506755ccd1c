/*
 * Drives the manage space activity through Robolectric, using the stored values and test server
 * that ApeTest provides. The first test stores a queue of kept commands and opens the screen. It
 * expects the reset and send-log buttons hidden, the info panel listing the command keys, and the
 * queue unchanged after leaving. The second test stores an empty queue and sends the log, then
 * checks the upload the server received. It then leaves through the same button and expects the
 * stored values gone.
 */
package com.BraviMex;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.bN.logger.Log;
import com.iesse.APeMobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 23: the manage space screen. */
public class ManageSpaceTest extends ApeTest {

    @Test
    public void pendingDataIsListedAndKept() {
        // Three entries, each an object with one key; the assertions below expect only the two
        // keys starting with ! in the list, joined by a comma and a space, and STATES left out.
        String asap = "[{\"!OPEN_101\":{\"c\":\"2\",\"d\":\"{operazione:\\\"OPENINTE\\\", id:101}\",\"w\":false}},"
                + "{\"STATES\":{}},{\"!CLOSE_103\":{\"c\":\"2\",\"d\":\"{}\",\"w\":false}}]";
        app.putStoredValue("ape_asap", asap);
        // Commits the put value before the activity is built, so the screen reads the queue as
        // stored here.
        app.saveStoringTransaction();
        ManageSpaceActivity a = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        TextView info = a.findViewById(R.id.txtInfo);
        // With commands still kept, both the reset and the send-log button are expected hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_reset).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_sendlog).getVisibility());
        a.findViewById(R.id.btn_info).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString().contains("!OPEN_101, !CLOSE_103"));
        assertFalse(info.getText().toString().contains("STATES"));
        a.findViewById(R.id.btn_understood).performClick();
        assertTrue(a.isFinishing());
        // Leaving while commands are kept must not touch the queue: the stored string must match
        // exactly.
        assertEquals(asap, app.getStoredValue("ape_asap", ""));
    }

    @Test
    public void sendsTheLogThenClears() throws Exception {
        // A marker line written to the log file, so the upload can be recognised by its content.
        Log.getInstance().toFile("(i) prova di invio del log");
        // what is left once every kept command has been sent
        app.putStoredValue("ape_asap", "[]");
        app.saveStoringTransaction();
        ManageSpaceActivity a = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        assertEquals("ID Dispositivo: " + DEVICE, ((TextView) a.findViewById(R.id.deviceid)).getText().toString());
        a.findViewById(R.id.btn_sendlog).performClick();
        // Sending shows a progress dialog whose message changes when the upload ends; the test
        // polls that message, not the server.
        ShadowProgressDialog wait = Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog());
        waitFor(() -> "File inviato correttamente.".equals(String.valueOf(wait.getMessage())));
        // server.db is also written by the server's thread, so it is read under its lock.
        synchronized (server.db) {
            JSONArray log = server.db.getJSONObject("log").getJSONArray(DEVICE);
            JSONObject sent = log.getJSONObject(0);
            assertEquals("ape.log", sent.getString("nome"));
            // The server keeps the file content as Base64; decoded as UTF-8 it must hold the
            // marker line.
            assertTrue(new String(Base64.getDecoder().decode(sent.getString("dati")), StandardCharsets.UTF_8).contains("(i) prova di invio del log"));
        }

        // "Elimina dati" clears the stored values
        a.findViewById(R.id.btn_understood).performClick();
        assertTrue(a.isFinishing());
        // serverIP is one of the cleared values; the empty default shows that it is gone.
        assertEquals("", app.getStoredValue("serverIP", ""));
    }
}
