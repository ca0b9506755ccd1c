/*
 * Exercises APeApplication.sendCommand and abortCommand against the test server, recording how
 * each command ends. record builds callbacks that append one line to the shared events list, so
 * every test compares the exact order of endings. As the tests show, two queued commands with the
 * same name leave only the later one, whose predecessor ends with error 16, and commands run one
 * at a time. Commands marked "!" and sent with false are stored in "ape_asap" until the server
 * takes them.
 */
package com.BraviMex;

import com.bN.relayer.RelayerCallbacks;
import com.bN.relayer.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** APeApplication's command queue and the commands kept in "ape_asap". */
public class CommandQueueTest extends ApeTest {
    private static final String AMMINISTRATORI = "{operazione:\"AMMINISTRATORI\"}";
    /**
     * Shared by all callbacks of a test; the order of entries is the order in which commands
     * ended.
     */
    private final List<String> events = new ArrayList<>();

    /** Records the end of a command: its name and the first key of the reply, or the error code. */
    private RelayerCallbacks record(String name) {
        return new RelayerCallbacks() {
            @Override public void onResult(byte[] b) {
                String reply = Utils.array2string(b, b.length);
                // The reply starts with {" followed by its first key, so indexOf from 2 finds the
                // key's closing quote: for {"amministratori":...} this gives "amministratori".
                events.add(name + " " + reply.substring(2, reply.indexOf('"', 2)));
            }
            @Override public void onError(int code, String message) { events.add(name + " error " + code); }
        };
    }

    /** The server's intervento (read under the lock). */
    private JSONObject intervento(long id) throws Exception {
        // The caller holds server.db's lock; the method returns null when no intervento has that
        // idinte.
        JSONArray interventi = server.db.getJSONArray("interventi");
        for (int i = 0; i < interventi.length(); i++)
            if (interventi.getJSONObject(i).getLong("idinte") == id)
                return interventi.getJSONObject(i);
        return null;
    }

    @Test
    public void oneAtATimeAndSameNameReplaces() {
        // A is sent first and starts running at once.
        app.sendCommand("*AMMINISTRATORI", AMMINISTRATORI, true, record("A"));
        app.sendCommand("@TABELLA", "{operazione:\"PAGAMENTI\"}", true, record("B"));
        RelayerCallbacks c = record("C");
        // Same name as B, so B is dropped while still queued and ends with error 16 before A has
        // finished.
        app.sendCommand("@TABELLA", "{operazione:\"COMUNI\", filtro:\"Mil\"}", true, new RelayerCallbacks() {
            @Override public void initialize() { events.add("C starts"); }
            @Override public void onResult(byte[] b) throws IOException { c.onResult(b); }
        });
        waitFor(() -> events.size() == 4);
        // "C starts" comes only after A's reply, which shows that C waited for A to end.
        assertEquals(Arrays.asList("B error 16", "A amministratori", "C starts", "C comuni"), events);
    }

    @Test
    public void abortWithOrWithoutTheMark() {
        app.sendCommand("*LOGIN", "{operazione:\"LOGIN\"}", true, record("A"));
        app.sendCommand("*SAVECLIE", AMMINISTRATORI, true, record("B"));
        app.sendCommand("@GET-USERDATA", AMMINISTRATORI, true, record("C"));
        app.sendCommand("#PAGAMENTI", "{operazione:\"PAGAMENTI\"}", true, record("D"));
        // The name without its mark still matches "*SAVECLIE", and "!GET-USERDATA" matches
        // "@GET-USERDATA": the first character is ignored when matching.
        app.abortCommand("SAVECLIE");
        app.abortCommand("!GET-USERDATA");
        // the running one: its callbacks hear nothing more from the relayer
        app.abortCommand("*LOGIN");
        waitFor(() -> events.contains("D pagamenti"));
        // An extra turn after D's reply, so any late event for A would appear in the list and fail
        // the check.
        waitFor(() -> true);
        assertEquals(Arrays.asList("B error 16", "C error 16", "A error 16", "D pagamenti"), events);
    }

    @Test
    public void keptUntilTheServerTakesThem() throws Exception {
        String first = "{operazione:\"OPENINTE\", id:101, move:false, ora:\"09:00\"}";
        String second = "{operazione:\"OPENINTE\", id:101, move:false, ora:\"09:10\"}";
        String seen = "{operazione:\"SEENINTE\", id:102, ora:\"08:00\"}";
        // left by an earlier run
        app.putStoredValue("ape_asap", new JSONArray().put(new JSONObject().put("!SEEN_102",
                new JSONObject().put("c", "2").put("d", seen).put("w", false))).toString());
        // Commits the stored value before any command is sent.
        app.saveStoringTransaction();

        app.sendCommand("!OPEN_101", first, false, null);
        app.sendCommand("!OPEN_101", second, false, null);
        JSONArray asap = new JSONArray(app.getStoredValue("ape_asap", ""));
        // The earlier run's entry plus one for !OPEN_101: the second send replaced the first's "d"
        // rather than adding a third entry.
        assertEquals(2, asap.length());
        assertEquals(second, asap.getJSONObject(1).getJSONObject("!OPEN_101").getString("d"));
        assertEquals("2", asap.getJSONObject(1).getJSONObject("!OPEN_101").getString("c"));

        // the first exchange brings the earlier run's command too
        waitFor(() -> app.getStoredValue("ape_asap", "").equals("[]"));
        synchronized (server.db) {
            // 09:10 shows that the server ran the second OPENINTE, not the first.
            assertEquals("09:10", intervento(101).getString("orainizio_certa"));
            assertTrue(intervento(102).getBoolean("seen"));
        }
    }
}
