/*
 * Tests of actions on single interventi: moving an earlier or later one to today, reopening a
 * closed one, the seen notice, and starting or closing with the time dialog and payment fields.
 * Other tests cover the checks that refuse a close or a start. Each test opens the list through
 * InterventiBase and acts through menus, dialogs or the list's long-press listener. It then waits
 * until the server's JSON shows the change and compares the app's cache and views. Refusals are
 * checked by the command name staying absent from the stored ape_asap value.
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.iesse.APeMobile.R;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterventoTest extends InterventiBase {
    /** The open/close dialog of the detail's start and stop items, with its time set. */
    private Dialog askOpenClose(int item, int hour, int minute) {
        // Selects the start or stop item, takes the newest dialog and sets its TimePicker.
        // assertNotNull fails when the item opened another dialog, such as a refusing alert.
        select(item);
        Dialog d = lastDialog();
        assertNotNull(d.findViewById(R.id.tfTime));
        ((TimePicker) d.findViewById(R.id.tfTime)).setHour(hour);
        ((TimePicker) d.findViewById(R.id.tfTime)).setMinute(minute);
        return d;
    }

    private static void check(Dialog d, int bNCheckbox) {
        // Performs a click on the layoutChk found inside the view with the given id.
        d.findViewById(bNCheckbox).findViewById(R.id.layoutChk).performClick();
    }

    /** Job 6: a row of an earlier day is moved to today (MOVEINTE) and the refreshed list shows it today. */
    @Test
    public void pastInterventoMovedToToday() {
        openList();
        // In the server's data only 105 falls on an earlier day.
        select(dayItem("(giorni precedenti)"));
        assertEquals("105", shownIds());
        tap(105);
        // Confirming the move alert. The waits check the server first, then the app's cache,
        // before the today list is read again.
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> serverField(105, "data").equals(day(0)));
        waitFor(() -> cacheField(105, "data").equals(day(0)));
        select(dayItem("(oggi)"));
        assertEquals("101 102 103 104 105", shownIds());
    }

    /** Job 7: a closed row reopened from its long-press menu (REOPENINTE). */
    @Test
    public void closedInterventoReopened() throws Exception {
        // Clears 103's start time. The start tests take the same step to leave no other intervento
        // open, and this happens before 104 is reopened.
        setInte(103, "orainizio_certa", "");
        openList();
        int row = rowOf(104);
        // Calls the long-press listener directly with a null view, passing row as both position
        // and id.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row, row);
        // Item 0 of the long-press menu is the reopen option, and the confirmation alert that
        // follows is accepted.
        shadowOf(lastAlert()).clickOnItem(0);
        waitFor(() -> true);
        lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> serverField(104, "orafine_certa").isEmpty());
        // After the reopen, the row's state in the adapter must be open and the cached end time
        // empty.
        assertEquals(InterventiListItem.STATE_OPEN, ((InterventiListItem) list().getAdapter().getItem(rowOf(104))).state);
        assertEquals("", cacheField(104, "orafine_certa"));
    }

    /** Without the right REOPEN the option is there but does nothing. */
    @Test
    public void reopenNeedsTheRight() throws Exception {
        // The assertion that only 103 and 104 are listed depends on both this device id and those
        // two rows' idtecn being 2.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a7f3c9e21b04d586");
        setInte(103, "idtecn", 2);
        setInte(104, "idtecn", 2);
        openList();
        assertEquals("103 104", shownIds());
        int row = rowOf(104);
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row, row);
        AlertDialog menu = lastAlert();
        shadowOf(menu).clickOnItem(0);
        waitFor(() -> true);
        // The same alert still being the latest shows no confirmation opened. No REOPENINTE in
        // ape_asap and the unchanged cached end time 08:15 show nothing was sent or changed.
        assertTrue(lastAlert() == menu);
        assertFalse(app.getStoredValue("ape_asap", "").contains("REOPENINTE"));
        assertEquals("08:15", cacheField(104, "orafine_certa"));
    }

    /** Job 8: the detail page of a new intervento, which tells the server it has been seen (SEENINTE). */
    @Test
    public void detailShownAndSeen() throws Exception {
        openList();
        InterventoFragment f = openDetail(101);
        // The HTML handed to the WebView must contain the customer name from the server's data.
        assertTrue(shadowOf(page(f)).getLastLoadDataWithBaseURL().data.contains("Verdi Giuseppe"));
        assertTrue(((TextView) f.getView().findViewById(R.id.textData)).getText().toString().endsWith("(oggi)"));
        // boxIniziato stays invisible because 101 has no start time.
        assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.boxIniziato).getVisibility());
        // Opening the detail alone sends the seen notice. The server then marks seen and fills
        // ora_seen.
        waitFor(() -> serverField(101, "seen").equals("true"));
        assertFalse(serverField(101, "ora_seen").isEmpty());
        assertEquals("true", cacheField(101, "seen"));
    }

    /** Job 9: today's intervento started at the time set (OPENINTE); the start box shows it. */
    @Test
    public void interventoStarted() throws Exception {
        setInte(103, "orainizio_certa", "");
        openList();
        InterventoFragment f = openDetail(101);
        Dialog d = askOpenClose(R.id.action_start, 9, 15);
        // layout_close holds the close-only fields. It is gone for a start, while
        // interventoClosedWithPayment shows it visible for a stop.
        assertEquals(View.GONE, d.findViewById(R.id.layout_close).getVisibility());
        click(d, R.id.btnOk);
        // The picker's 9 and 15 are sent as the two-digit time 09:15.
        waitFor(() -> serverField(101, "orainizio_certa").equals("09:15"));
        assertEquals("09:15", ((TextView) f.getView().findViewById(R.id.textInizio)).getText().toString());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.boxIniziato).getVisibility());
        // After the start, the rebuilt menu shows the stop item.
        assertTrue(menu().findItem(R.id.action_stop).isVisible());
    }

    /** Job 9: an intervento of a later day is moved to today and started, behind a wait dialog. */
    @Test
    public void laterInterventoMovedAndStarted() throws Exception {
        setInte(103, "orainizio_certa", "");
        openList();
        // In the server's data 106 falls on a later day.
        select(dayItem("(giorni successivi)"));
        InterventoFragment f = openDetail(106);
        Dialog d = askOpenClose(R.id.action_start, 10, 5);
        // Before starting, the dialog warns that the intervento is not for today.
        assertTrue(((TextView) d.findViewById(R.id.tfText)).getText().toString().contains("non è per oggi"));
        click(d, R.id.btnOk);
        // Pressing OK leaves a wait dialog as the latest one. Its title names the move-and-open
        // action, and its message changes once both steps are done.
        Dialog wait = lastDialog();
        assertEquals("Spostamento ed apertura intervento", ((TextView) wait.findViewById(android.R.id.title)).getText().toString());
        waitFor(() -> message(wait).startsWith("Intervento spostato e aperto"));
        // Both the server's date and start time changed, and the detail's date label and start box
        // update without reopening it.
        assertEquals(day(0), serverField(106, "data"));
        assertEquals("10:05", serverField(106, "orainizio_certa"));
        assertTrue(((TextView) f.getView().findViewById(R.id.textData)).getText().toString().endsWith("(oggi)"));
        assertEquals("10:05", ((TextView) f.getView().findViewById(R.id.textInizio)).getText().toString());
    }

    /** Job 10: the open intervento closed with the payment data, which the server stores (CLOSEINTE). */
    @Test
    public void interventoClosedWithPayment() {
        openList();
        InterventoFragment f = openDetail(103);
        // The picker's 12 and 0 are sent as 12:00.
        Dialog d = askOpenClose(R.id.action_stop, 12, 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_close).getVisibility());
        // Marks the intervento paid, picks spinner position 1, marks the invoice, and fills the
        // receipt and book fields.
        check(d, R.id.chkPagato);
        ((Spinner) d.findViewById(R.id.spinPagamenti)).setSelection(1);
        check(d, R.id.chkFattura);
        ((TextView) d.findViewById(R.id.textScontrino)).setText("S-77");
        ((TextView) d.findViewById(R.id.textBollettario)).setText("B");
        click(d, R.id.btnOk);
        waitFor(() -> serverField(103, "orafine_certa").equals("12:00"));
        // With this data, spinner position 1 is stored as idpagamento 2 together with its
        // description.
        assertEquals("true true 2 Bancomat / carta S-77 B", serverField(103, "pagato") + " " + serverField(103, "fattura") + " "
                + serverField(103, "idpagamento") + " " + serverField(103, "pagamento") + " " + serverField(103, "scontrino") + " " + serverField(103, "bollettario"));
        assertEquals("12:00", ((TextView) f.getView().findViewById(R.id.textFine)).getText().toString());
        // The print item becomes visible once the close is done.
        assertTrue(menu().findItem(R.id.action_print).isVisible());
    }

    /** The close checks: no closing before the opening hour; unpaid, no payment goes with it. */
    @Test
    public void closeChecks() {
        openList();
        openDetail(103);
        // 08:00 is before 103's opening at 08:30, so the close is refused with an alert quoting
        // the opening time, and CLOSEINTE is not stored in ape_asap.
        click(askOpenClose(R.id.action_stop, 8, 0), R.id.btnOk);
        assertTrue(message(lastAlert()).contains("precedente alla sua apertura (08:30)"));
        assertFalse(app.getStoredValue("ape_asap", "").contains("CLOSEINTE"));

        // 08:30 equals the opening time and is accepted, so only a strictly earlier time is
        // refused.
        Dialog d = askOpenClose(R.id.action_stop, 8, 30);
        ((Spinner) d.findViewById(R.id.spinPagamenti)).setSelection(2);
        // Position 2 is picked without checking paid. The server gets pagato false, idpagamento 0
        // and an empty pagamento, so the choice is dropped.
        click(d, R.id.btnOk);
        waitFor(() -> serverField(103, "orafine_certa").equals("08:30"));
        assertEquals("false 0 ", serverField(103, "pagato") + " " + serverField(103, "idpagamento") + " " + serverField(103, "pagamento"));
    }

    /** The open check: with another intervento open, none is started. */
    @Test
    public void noStartWhileAnotherIsOpen() {
        openList();
        openDetail(101);
        select(R.id.action_start);
        // 103 is open as loaded, so starting 101 is refused. Neither ape_asap nor the server
        // receives the start.
        assertTrue(message(lastAlert()).contains("Hai già un intervento aperto per"));
        assertFalse(app.getStoredValue("ape_asap", "").contains("OPENINTE"));
        assertEquals("", serverField(101, "orainizio_certa"));
    }

    /** With no payment conditions stored, an unpaid close still goes through. */
    @Test
    public void closeWithoutPaymentConditions() throws Exception {
        synchronized (server.db) {
            // An empty condizioni_pagamento array leaves no payment choices. The unpaid close must
            // still store idpagamento 0 and an empty pagamento.
            server.db.put("condizioni_pagamento", new JSONArray());
        }
        openList();
        openDetail(103);
        click(askOpenClose(R.id.action_stop, 12, 0), R.id.btnOk);
        waitFor(() -> serverField(103, "orafine_certa").equals("12:00"));
        assertEquals("false 0 ", serverField(103, "pagato") + " " + serverField(103, "idpagamento") + " " + serverField(103, "pagamento"));
    }
}
