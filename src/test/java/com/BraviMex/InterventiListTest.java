/*
 * Tests the interventi list: loading from the server, a refresh, switching days from the calendar
 * submenu, and downloading yesterday's list. A second test calls the private day-difference method
 * behind the day labels through reflection. With the server's data as loaded, openList shows 101
 * to 104 for today.
 */
package com.BraviMex;

import android.widget.TextView;

import com.iesse.APeMobile.R;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InterventiListTest extends InterventiBase {
    /** Job 5: the list loaded from the server, refreshed by a pull, and shown per day or yesterday's from the calendar menu. */
    @Test
    public void listLoadedRefreshedAndShownPerDay() throws Exception {
        // Moving 106 to tomorrow before the first load is what lets the later "(domani)" selection
        // show exactly 106.
        setInte(106, "data", day(1));
        openList();
        assertEquals("101 102 103 104", shownIds());
        assertTrue(((TextView) main.findViewById(R.id.textLastUpdate)).getText().toString().startsWith("aggiornata oggi alle"));
        assertTrue(main.getSupportActionBar().getSubtitle().toString().endsWith("(oggi)"));

        // the server moves 105 to today; a pull on the list loads it again
        setInte(105, "data", day(0));
        ((InterventiFragment) main.getSupportFragmentManager().findFragmentByTag("interventi")).onRefresh();
        // Calling onRefresh directly does the work of the pull gesture. The wait covers the
        // download, after which the stored list must also hold 105.
        waitFor(() -> shownIds().equals("101 102 103 104 105"));
        assertTrue(app.getStoredValue("interventi", "").contains("\"idinte\":105"));

        select(dayItem("(domani)"));
        assertEquals("106", shownIds());
        assertTrue(main.getSupportActionBar().getSubtitle().toString().endsWith("(domani)"));
        select(dayItem("(oggi)"));
        assertEquals("101 102 103 104 105", shownIds());
        // the calendar's last item downloads yesterday's list
        select(dayItem("interventi di ieri"));
        waitFor(() -> shownIds().equals("107"));
        assertTrue(main.getSupportActionBar().getSubtitle().toString().endsWith("(ieri)"));
        assertEquals(5, main.nInterventiOggi); // the drawer still counts the stored list
        // a row of yesterday's list is offered to be moved to today
        tap(107);
        // Only the alert's presence is checked here; no choice is made.
        assertTrue(lastAlert().isShowing());
    }

    /** The day difference behind the labels (oggi, ieri, domani): whole days, across the year's end and summer time. */
    @Test
    public void dayComparisonOfTheLabels() throws Exception {
        // dateCompare is private, so it is reached through reflection. The cases show it returns
        // the first date minus the second in whole calendar days, ignoring the time of day.
        Method dateCompare = InterventiFragment.class.getDeclaredMethod("dateCompare", Calendar.class, Calendar.class);
        dateCompare.setAccessible(true);
        InterventiFragment f = new InterventiFragment();
        // 1 January 00:00 minus 31 December 23:59 is one minute, yet it counts as 1 day. The
        // reverse order gives -1, so the sign follows the argument order.
        assertEquals(1, dateCompare.invoke(f, new GregorianCalendar(2025, Calendar.JANUARY, 1), new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 59)));
        assertEquals(-1, dateCompare.invoke(f, new GregorianCalendar(2024, Calendar.DECEMBER, 31), new GregorianCalendar(2025, Calendar.JANUARY, 1, 8, 0)));
        // The same date at 00:00 and at 23:00 gives 0.
        assertEquals(0, dateCompare.invoke(f, new GregorianCalendar(2025, Calendar.MARCH, 3, 0, 0), new GregorianCalendar(2025, Calendar.MARCH, 3, 23, 0)));
        TimeZone tz = TimeZone.getDefault();
        // The default zone is changed so the calendars are built in a zone with that transition.
        // It is restored in finally so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try { // 29 to 31 March 2025 holds a 23-hour day
            // 29 to 31 March spans 47 hours, yet it counts as 2. Plain truncation of 47/24 would
            // give 1, so the count does not depend on 24-hour blocks.
            assertEquals(2, dateCompare.invoke(f, new GregorianCalendar(2025, Calendar.MARCH, 31), new GregorianCalendar(2025, Calendar.MARCH, 29)));
        } finally {
            TimeZone.setDefault(tz);
        }
        // The span includes 29 February 2024, so the result is 366, not 365.
        assertEquals(366, dateCompare.invoke(f, new GregorianCalendar(2025, Calendar.JANUARY, 1), new GregorianCalendar(2024, Calendar.JANUARY, 1)));
    }
}
