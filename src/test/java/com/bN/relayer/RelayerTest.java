package com.bN.relayer;

import android.os.AsyncTask;

import com.BraviMex.ApeTest;

import org.json.JSONObject;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import stubs.ApeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The relayer against the stand-in server: registration, error codes, chunks, timeout and abort. */
public class RelayerTest extends ApeTest {
    /**
     * Progress values in call order. The lists are shared across one test, so received is cleared
     * before a second command whose values are checked.
     */
    private final List<Integer> sent = new ArrayList<>();
    private final List<Integer> received = new ArrayList<>();

    /** Starts the command; out[0] gets the reply, or "error <code> <message>". */
    private String[] start(Relayer r, String json) {
        String[] out = new String[1];
        assertTrue(r.send(json, true, new RelayerCallbacks() {
            @Override public void onSendProgress(int value) { sent.add(value); }
            @Override public void onProgress(int value) { received.add(value); }
            // The reply bytes become text through Utils.array2string over their full length.
            @Override public void onResult(byte[] b) { out[0] = Utils.array2string(b, b.length); }
            @Override public void onError(int code, String message) { out[0] = "error " + code + " " + message; }
        }));
        return out;
    }

    private String run(Relayer r, String json) {
        String[] out = start(r, json);
        waitFor(() -> out[0] != null);
        // Checked after the result, so a relayer still busy after replying fails here.
        assertFalse(r.isBusy());
        return out[0];
    }

    private Relayer relayer(String device, int port) {
        return new Relayer("127.0.0.1", port, device);
    }

    @Test
    public void registersAndRegistersAgainWhenTheServerForgot() throws Exception {
        Relayer r = relayer(DEVICE, server.getPort());
        assertTrue(run(r, "{operazione:\"AMMINISTRATORI\"}").startsWith("{\"amministratori\":"));
        // The key field is read directly, since the test is in the same package; the server hands
        // out 16 random bytes at registration.
        byte[] key = r.serverCriptKey;
        assertEquals(16, key.length);

        int port = server.getPort();
        server.stop();
        // A new server on the same port starts with no device entries. It answers a command from a
        // device without a key with the not-registered signal, so the relayer has to register
        // again and receives a different key.
        server = new ApeServer(port);
        server.start();
        assertTrue(run(r, "{operazione:\"AMMINISTRATORI\"}").startsWith("{\"amministratori\":"));
        assertFalse(Arrays.equals(key, r.serverCriptKey));
    }

    @Test
    public void errorCodes() {
        // Code 64 is for a device with no matching technician; 32 is for an operation the server
        // cannot answer.
        assertEquals("error 64 Non abilitato al servizio!", run(relayer("sconosciuto", server.getPort()), "{operazione:\"LOGIN\"}"));
        assertEquals("error 32 Comando inaspettato! Riprovare.", run(relayer(DEVICE, server.getPort()), "{operazione:\"NON-ESISTE\"}"));
    }

    @Test
    public void largeCommandAndAnswerGoInSeveralPackets() throws Exception {
        // Random bytes barely compress, so their Base64 text keeps the command larger than one
        // packet.
        byte[] random = new byte[3000];
        new SecureRandom().nextBytes(random);
        String dati = Base64.getEncoder().encodeToString(random);
        Relayer r = relayer(DEVICE, server.getPort());
        // LOG-FILE stores nome and dati under log and then DEVICE in the server's db, which is
        // read here under the server's lock.
        assertEquals("OK", run(r, new JSONObject().put("operazione", "LOG-FILE").put("nome", "grande.log").put("dati", dati).toString()));
        synchronized (server.db) {
            assertEquals(dati, server.db.getJSONObject("log").getJSONArray(DEVICE).getJSONObject(0).getString("dati"));
        }
        // about 4 KB once compressed and encrypted: four chunks of up to 1003 bytes
        assertEquals(Arrays.asList(25, 50, 75, 100), sent);

        // Cleared so that only the INTERVENTI answer's progress is checked.
        received.clear();
        JSONObject interventi = new JSONObject(run(r, "{operazione:\"INTERVENTI\"}"));
        assertTrue(interventi.length() > 0);
        // More than one value, with the first below 100 and the last at 100, shows that the answer
        // came in several packets.
        assertTrue(received.size() > 1 && received.get(0) < 100 && received.get(received.size() - 1) == 100);
    }

    @Test
    public void silentServerTimesOut() throws Exception {
        // A socket bound to a free port that never replies, so the relayer's registration gets no
        // answer.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            assertEquals("error 1 Impossibile comunicare con il server APe (timeout 1)!\nRiprovare.",
                    run(relayer(DEVICE, silent.getLocalPort()), "{operazione:\"LOGIN\"}"));
            // the registration packet was sent three times
            silent.setSoTimeout(200);
            // After the error the socket drains what it received, and 200 ms without a packet ends
            // the count.
            int packets = 0;
            try {
                while (true) {
                    silent.receive(new DatagramPacket(new byte[2048], 2048));
                    packets++;
                }
            } catch (SocketTimeoutException e) {
                // Any count other than three fails, so a change in the number of retries shows up
                // here.
                assertEquals(3, packets);
            }
        }
    }

    @Test
    public void stopAbortsTheRunningCommand() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Relayer r = relayer(DEVICE, silent.getLocalPort());
            String[] out = start(r, "{operazione:\"LOGIN\"}");
            // Receiving the first packet ensures the command is in flight before stop is called.
            silent.receive(new DatagramPacket(new byte[2048], 2048));
            // stop must return true while a command is running.
            assertTrue(r.stop());
            waitFor(() -> out[0] != null);
            // the relayer's own code; APeApplication.abortCommand tells its callers 16
            assertEquals("error " + RelayerAsync.ERR_CANCELLED + " Caricamento annullato!", out[0]);
            assertFalse(r.isBusy());
        }
    }

    @Test
    public void pushNotifierStopsBeforeItsSocketAndReportsItsError() {
        // stop is called before start and before the task runs. With an empty host and port 0 the
        // error -300 must still reach the callbacks.
        PushNotifier push = new PushNotifier();
        push.stop();
        String[] out = new String[1];
        push.start("", 0, DEVICE, new RelayerCallbacks() {
            @Override public void onError(int code, String message) { out[0] = code + " " + message; }
        });
        // THREAD_POOL_EXECUTOR runs the task off AsyncTask's default serial executor.
        push.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MessageParams());
        waitFor(() -> out[0] != null);
        assertEquals("-300 Nessuna destinazione specificata!", out[0]);
    }
}
