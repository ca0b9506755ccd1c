/*
 * Shared helpers for the interventi tests: they edit and read the server's JSON database under its
 * lock, open the list from the drawer and wait for it to load, and read row ids. They also build
 * and fire the options menu as the activity does, tap rows, call the detail page's ACall bridge
 * and read dialogs. openList must run first because it sets main, which every view and menu helper
 * reads. Helpers that start work through a menu, bridge or click end with waitFor(() -> true).
 */
package com.BraviMex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import com.iesse.APeMobile.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the interventi screens share: the list reached from the drawer, the fragments'
 * menus, the rows, the detail page's ACall bridge and the stand-in server's interventi.
 */
abstract class InterventiBase extends ApeTest {
    /**
     * The activity from the latest openList. It stays null until then, so the view and menu
     * helpers need openList to have run.
     */
    protected MainActivity main;

    /** Changes an intervento of the stand-in server before the app reads it. */
    protected void setInte(long id, String key, Object value) throws JSONException {
        // Edits the object in place while holding the lock on server.db, the same lock serverInte
        // takes. An unknown id fails with inte's AssertionError.
        synchronized (server.db) {
            inte(id).put(key, value);
        }
    }

    /** The stand-in server's intervento (a copy of the fields, read under its lock). */
    protected JSONObject serverInte(long id) throws JSONException {
        synchronized (server.db) {
            // Round-tripping through toString returns a separate object. The caller can read it
            // after the lock is released without seeing later edits.
            return new JSONObject(inte(id).toString());
        }
    }

    /**
     * Linear search of the interventi array by idinte, where the first match wins. No match throws
     * AssertionError, so a wrong id fails at once. Callers must hold the lock on server.db.
     */
    private JSONObject inte(long id) throws JSONException {
        JSONArray all = server.db.getJSONArray("interventi");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getLong("idinte") == id) return all.getJSONObject(i);
        throw new AssertionError("intervento " + id);
    }

    /**
     * Returns an ISO yyyy-MM-dd date offset from today: day(1) is tomorrow, day(-1) yesterday and
     * day(0) today. This is the form compared with the data field.
     */
    protected static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /** Logs in and opens "Interventi" from the drawer; returns once the list is loaded. */
    protected InterventiFragment openList() {
        main = login();
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Item 0 of the drawer opens the interventi list.
        shadowOf(drawer).performItemClick(0);
        // The list counts as loaded only when three things hold: the fragment is attached under
        // its tag, the stored interventi value is non-empty, and the refresh spinner has stopped.
        // Checking the fragment alone would not show that the download has finished.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("interventi") != null
                && !app.getStoredValue("interventi", "").isEmpty() && !rows().isRefreshing());
        return (InterventiFragment) main.getSupportFragmentManager().findFragmentByTag("interventi");
    }

    private androidx.swiperefreshlayout.widget.SwipeRefreshLayout rows() {
        return main.findViewById(R.id.layout_refresh);
    }

    protected ListView list() {
        return main.findViewById(android.R.id.list);
    }

    /** The ids of the rows shown. */
    protected String shownIds() {
        StringBuilder s = new StringBuilder();
        ListView l = list();
        // The adapter null check makes a list with no adapter give an empty string instead of a
        // NullPointerException.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            s.append(((InterventiListItem) l.getAdapter().getItem(i)).idIntervento).append(' ');
        return s.toString().trim();
    }

    protected int rowOf(long id) {
        ListView l = list();
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            if (((InterventiListItem) l.getAdapter().getItem(i)).idIntervento == id) return i;
        // The failure message lists the ids shown, which tells a missing id apart from a wrong day
        // being listed.
        throw new AssertionError("row " + id + " not shown: " + shownIds());
    }

    /** The options menu as the activity builds it for the fragments on screen. */
    protected Menu menu() {
        // Builds a new MenuBuilder and runs the activity's create and prepare callbacks for the
        // options panel, so item visibility reflects the current fragments. Each call gives a
        // fresh menu.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    protected void select(MenuItem item) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        waitFor(() -> true);
    }

    protected void select(int id) {
        // The id is looked up in a freshly built menu. assertNotNull fails when no fragment on
        // screen adds that item.
        MenuItem item = menu().findItem(id);
        assertNotNull(item);
        select(item);
    }

    /** The calendar menu's item whose title ends with label, e.g. "(oggi)". */
    protected MenuItem dayItem(String label) {
        // Searches the calendar submenu by title suffix, and the first match wins. Callers pass
        // labels such as "(domani)" or "interventi di ieri".
        SubMenu days = menu().findItem(R.id.action_calendar).getSubMenu();
        for (int i = 0; i < days.size(); i++)
            if (days.getItem(i).getTitle().toString().endsWith(label)) return days.getItem(i);
        throw new AssertionError("no day " + label);
    }

    /** Taps the row of the intervento in the list shown, as the user does. */
    protected void tap(long id) {
        // rowOf fails if the id is not listed, so the intervento must be on the day currently
        // shown.
        tap(list(), rowOf(id));
    }

    /** Opens the detail of a row of the day shown. */
    protected InterventoFragment openDetail(long id) {
        tap(id);
        // The detail fragment must be registered under the "intervento" tag right after the tap,
        // because no wait is done here.
        InterventoFragment f = (InterventoFragment) main.getSupportFragmentManager().findFragmentByTag("intervento");
        assertNotNull(f);
        return f;
    }

    protected WebView page(InterventoFragment f) {
        return f.getView().findViewById(R.id.webView);
    }

    /** The page calls window.ACall.action(name). */
    protected void action(InterventoFragment f, String name) {
        ((InterventoFragment.JavaScriptInterface) shadowOf(page(f)).getJavascriptInterface("ACall")).action(name);
        // The bridge object is taken from the shadow WebView's registered interface and called
        // directly, without running any JavaScript. It then waits once before returning.
        waitFor(() -> true);
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static AlertDialog lastAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog of a DialogInputFragment shown under that tag. */
    protected Dialog dialogFragment(String tag) {
        // Waits until the fragment under the tag is a DialogFragment with its dialog created,
        // since a DialogFragment's dialog exists only once the fragment has been shown.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A field of the server's intervento, for waitFor. */
    protected String serverField(long id, String key) {
        try {
            // optString gives an empty string for a missing key. A JSON error is rethrown
            // unchecked as an AssertionError, so callers need no throws clause.
            return serverInte(id).optString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the app's stored intervento ("" when missing). */
    protected static String cacheField(long id, String key) {
        // A new InterventiManager is made on each call. mIntervento is read only when find returns
        // true, and otherwise the result is an empty string.
        InterventiManager cache = new InterventiManager();
        return cache.find(id) ? cache.mIntervento.optString(key) : "";
    }

    /** The text of an alert or of a wait dialog (bNProgressDialog). */
    protected static String message(Dialog d) {
        // Both kinds of dialog keep their text in a TextView with id android.R.id.message. A
        // dialog without that view throws a NullPointerException here.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void click(Dialog d, int id) {
        // Clicks the view with that id inside the dialog, then waits once.
        d.findViewById(id).performClick();
        waitFor(() -> true);
    }
}
