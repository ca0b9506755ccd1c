/*
 * Loads local tables through app.DB_load* from the test server and checks the rows in DBHelper. It
 * also checks the spinner helpers over a loaded table and what a load reports once the server is
 * down. Outcome records the callbacks as text. run asserts that only initialize has fired when the
 * load call returns, then waits for a result or an error.
 */
package com.BraviMex;

import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.Spinner;

import com.bN.DBHelper;
import com.bN.relayer.RelayerCallbacks;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local tables loaded from the server at start, and the spinner helpers of the client form. */
public class TablesTest extends ApeTest {

    /** What a DB_load* call reported: "init", then "ok:<count>", "ok" or "err:<code>". */
    private static class Outcome extends RelayerCallbacks {
        /**
         * log grows as the callbacks arrive: "init " first, then one result or one error.
         */
        String log = "";
        @Override public void initialize() { log += "init "; }
        @Override public void onResult() { log += "ok"; }
        @Override public void onResult(String count) { log += "ok:" + count; }
        @Override public void onError(int code, String message) { log += "err:" + code + " " + message; }
        /**
         * done is false while log is empty or holds only "init ", and true once any result or
         * error text has been added.
         */
        boolean done() { return !log.equals("init ") && !log.isEmpty(); }
    }

    private static Outcome run(java.util.function.Consumer<Outcome> load) {
        Outcome o = new Outcome();
        load.accept(o);
        // The load call must return after calling only initialize; its result arrives later.
        assertEquals("init ", o.log);
        waitFor(o::done);
        return o;
    }

    @Test
    public void loadsReplaceTables() {
        DBHelper db = DBHelper.getInstance(app);
        // Filter "B" gives 2 comuni and the empty filter then gives 12, not 14. Each load
        // therefore replaces the table rather than adding to it.
        assertEquals("init ok:2", run(o -> app.DB_loadComuni(o, "B")).log);
        assertEquals(2, db.recordCount("comuni"));
        assertEquals("init ok:12", run(o -> app.DB_loadComuni(o, "")).log);
        assertEquals(12, db.recordCount("comuni"));
        Cursor c = db.rawQuery("SELECT prov, cap FROM comuni WHERE comune=?", new String[]{"Lodi"});
        assertTrue(c.moveToFirst());
        assertEquals("LO", c.getString(0));
        assertEquals("26900", c.getString(1));
        c.close();
        // These two loads report a plain "ok" with no count.
        assertEquals("init ok", run(o -> app.DB_loadAmministratori(o)).log);
        assertEquals(3, db.recordCount("amministratori"));
        assertEquals("init ok", run(o -> app.DB_loadPagamenti(o)).log);
        assertEquals(4, db.recordCount("condizioni_pagamento"));
    }

    @Test
    public void spinnerOverTable() {
        run(o -> app.DB_loadAmministratori(o));
        Spinner sp = new Spinner(app);
        app.setupSpinner(sp, "amministratori", "nome", "id");
        assertEquals(3, sp.getAdapter().getCount());
        // Item 1 is the second row of the adapter's cursor. The cursor is closed at the end of the
        // test.
        Cursor item = (Cursor) sp.getAdapter().getItem(1);
        assertEquals("Gestioni Condominiali Colombo", item.getString(item.getColumnIndex("nome")));
        assertEquals("2", item.getString(item.getColumnIndex("id")));
        // id 3 maps to position 2, and an id not in the table gives -1.
        assertEquals(2, app.getSpinnerItemPosition(sp, 3));
        assertEquals(-1, app.getSpinnerItemPosition(sp, 99));
        ((CursorAdapter) sp.getAdapter()).getCursor().close();
    }

    @Test
    public void serverDown() {
        run(o -> app.DB_loadPagamenti(o));
        server.stop();
        // After the stop the load starts with "init err:", and the rows from the first load are
        // kept.
        Outcome o = run(x -> app.DB_loadPagamenti(x));
        assertTrue(o.log, o.log.startsWith("init err:"));
        // the rows already there stay
        assertEquals(4, DBHelper.getInstance(app).recordCount("condizioni_pagamento"));
    }
}
