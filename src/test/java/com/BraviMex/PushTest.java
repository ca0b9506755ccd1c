/*
 * Calls Ape_FirebaseMessagingService's callbacks directly on a service built by Robolectric. A
 * data-only message must set the app's interventi force-update flag and post nothing. A message
 * with a title and text must post one notification carrying both. A new token must only log that
 * FCM is not available and leave the first technician's token on the server empty.
 */
package com.BraviMex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.DraleBex.Ape_FirebaseMessagingService;
import com.bN.logger.Log;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** Job 24: a push message and a new token. */
public class PushTest extends ApeTest {

    @Test
    public void messageShowsNotificationAndForcesUpdate() {
        // The shadow counts and returns the notifications the app posts.
        ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Ape_FirebaseMessagingService fcm = Robolectric.buildService(Ape_FirebaseMessagingService.class).create().get();

        // data without a message only marks the interventi list to be reloaded
        fcm.onMessageReceived(new RemoteMessage.Builder("ape@fcm.googleapis.com").addData("tipo", "INTERVENTI").build());
        // Awaited rather than asserted at once, so handling that finishes after onMessageReceived
        // returns is still seen.
        waitFor(() -> app.getForceUpdateInterventi());
        // A message without text posts no notification.
        assertEquals(0, nm.size());

        fcm.onMessageReceived(new RemoteMessage.Builder("ape@fcm.googleapis.com")
                .addData("titolo", "Nuovo intervento").addData("messaggio", "Intervento 108 per oggi").build());
        waitFor(() -> nm.size() == 1);
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Nuovo intervento", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Intervento 108 per oggi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newTokenWithoutFirebaseIsOnlyLogged() throws Exception {
        Ape_FirebaseMessagingService fcm = Robolectric.buildService(Ape_FirebaseMessagingService.class).create().get();
        // Clearing the log first means the line found below comes from this call.
        Log.getInstance().removeLog();
        fcm.onNewToken("token-nuovo");
        waitFor(() -> new String(Log.getInstance().readLog(), StandardCharsets.UTF_8).contains("(x) FCM non disponibile"));
        synchronized (server.db) {
            // The token never reached the server: the first technician's token is still empty.
            assertEquals("", server.db.getJSONArray("tecnici").getJSONObject(0).getString("token"));
        }
    }
}
