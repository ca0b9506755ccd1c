/*
 * Plain unit tests, with no Android screen or server, of MaterialiListItem's price rules: line
 * totals, price formatting, the manual-price check against list price plus VAT, and equality by
 * product code. The item helper sets only code, list price, price, quantity and VAT rate, so each
 * test varies just these.
 */
package com.BraviMex;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The price, VAT and total rules of the materials tab (CompilaInterventoTab2, CompilaInterventoFragment.saveData). */
public class MaterialiRulesTest {
    private static MaterialiListItem item(String code, String listino, String price, String qta, int iva) {
        // Every other constructor argument is the same for all items built here.
        return new MaterialiListItem(code, "", "", listino, price, qta, "1", iva, 0, false, false, false, "");
    }

    /** A line's total is quantity times the VAT-included price, with a dot or a comma; no number counts 0. */
    @Test
    public void lineTotals() {
        // 2 × 117.73 = 235.46; the list price 96.50 plays no part in the total.
        assertEquals(235.46, item("A", "96.50", "117.73", "2", 22).getTotalDouble(), 1e-9);
        // Comma decimals on both sides: 1.5 × 10.50 = 15.75.
        assertEquals(15.75, item("A", "", "10,50", "1,5", 22).getTotalDouble(), 1e-9);
        // An empty price counts as 0, so 3 × 0 = 0, compared exactly.
        assertEquals(0, item("A", "", "", "3", 22).getTotalDouble(), 0);
    }

    /** Prices shown and the intervento total: 2 decimals, half up, decimal comma; text not a number stays. */
    @Test
    public void formattedPrices() {
        MaterialiListItem m = item("A", "18.90", "23.0580", "1", 22);
        assertEquals("23,06", m.getFormattedPrice());
        // 23.058 + 235.46 = 258.518, which rounds half up to 258,52.
        assertEquals("258,52", m.getFormattedPrice(String.valueOf(23.058 + 235.46), 2));
        // 12,805 rounds half up to 12,81; rounding half to even would give 12,80.
        assertEquals("12,81", m.getFormattedPrice("12,805", 2));
        // A single decimal is padded to two.
        assertEquals("1234,50", m.getFormattedPrice("1234.5", 2));
        assertEquals("n.d.", m.getFormattedPrice("n.d.", 2));
    }

    /** The price field is manual when it differs from the list price plus the VAT chosen (the item's own without one). */
    @Test
    public void manualPriceAgainstListPlusVat() {
        MaterialiListItem m = item("A", "18,90", "", "1", 22);
        // 18.90 × 1.22 = 23.058, so a price with four decimals matches the list price plus VAT and
        // is not manual.
        assertFalse(m.isManualPrice("23.0580", 22));
        // With -1 the item's own rate of 22 applies, and the comma form 23,058 matches too.
        assertFalse(m.isManualPrice("23,058", -1));
        // An empty field is not manual.
        assertFalse(m.isManualPrice("", 22));
        // 18.90 × 1.10 = 20.79, which matches under the chosen VAT of 10.
        assertFalse(m.isManualPrice("20.7900", 10));
        // 23.06 is the rounded price that is shown, yet it differs from 23.058, so the check uses
        // the full value.
        assertTrue(m.isManualPrice("23.06", 22));
        // A 22% price checked against 10% VAT (20.79 expected) counts as manual.
        assertTrue(m.isManualPrice("23.0580", 10));
        // A lone dot is not a number, and it counts as manual.
        assertTrue(m.isManualPrice(".", 22));
    }

    /** A product already in the list is found by its code alone, so the picker skips it. */
    @Test
    public void sameProductByCode() {
        ArrayList<MaterialiListItem> list = new ArrayList<>(Arrays.asList(item("CAL-0004", "18.90", "23.06", "1", 22)));
        // Different list price, price, quantity and VAT still match, because equality looks at the
        // code alone.
        assertTrue(list.contains(item("CAL-0004", "17.00", "", "5", 10)));
        assertFalse(list.contains(item("CAL-0005", "18.90", "23.06", "1", 22)));
    }
}
