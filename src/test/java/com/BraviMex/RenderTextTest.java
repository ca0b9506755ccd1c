/*
 * Checks app.renderText, which turns brace tags into styled text, by reading the resulting Spanned
 * back. span finds the one span of a class and checks the text it covers. The tests cover style,
 * size and colour tags in any letter case, separators and bullets, icons sized by the second
 * argument, and tags kept as text when unknown or malformed.
 */
package com.BraviMex;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The markup of app.renderText, read back as spans. */
public class RenderTextTest extends ApeTest {

    /** The only span of that class, checked to cover exactly the text "over". */
    private static <T> T span(CharSequence cs, Class<T> type, String over) {
        Spanned s = (Spanned) cs;
        T[] all = s.getSpans(0, s.length(), type);
        // The span class name labels a failed count.
        assertEquals(type.getSimpleName(), 1, all.length);
        assertEquals(over, s.subSequence(s.getSpanStart(all[0]), s.getSpanEnd(all[0])).toString());
        return all[0];
    }

    @Test
    public void stylesInAnyCase() {
        // Tags are dropped from the text; here {/B} ends the colour run, so a closing tag need not
        // name the tag it closes.
        CharSequence cs = app.renderText("{B}Bold{/} {size:.8}small{/} {SIZE:18dp}big{/}{Color:#ff0000}red{/B} {b}open");
        assertEquals("Bold small bigred open", cs.toString());
        Spanned s = (Spanned) cs;
        StyleSpan[] bold = s.getSpans(0, s.length(), StyleSpan.class);
        // Two bold runs, from {B} and from the lower-case {b}.
        assertEquals(2, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // an unclosed tag runs to the end
        assertEquals("Bold", s.subSequence(s.getSpanStart(bold[0]), s.getSpanEnd(bold[0])).toString());
        assertEquals("open", s.subSequence(s.getSpanStart(bold[1]), s.getSpanEnd(bold[1])).toString());
        // {size:.8} gives a relative size of 0.8.
        assertEquals(0.8f, span(cs, RelativeSizeSpan.class, "small").getSizeChange(), 0.001f);
        AbsoluteSizeSpan big = span(cs, AbsoluteSizeSpan.class, "big");
        assertEquals(18, big.getSize());
        // A dp unit gives an absolute size measured in dip.
        assertEquals(true, big.getDip());
        assertEquals(0xffff0000, span(cs, ForegroundColorSpan.class, "red").getForegroundColor());
    }

    @Test
    public void separatorsAndBullets() {
        CharSequence cs = app.renderText("a{SEP}b{SEP:20:50}\n{LI}uno\ndue {LI:#ff00ff00}tre");
        // Separators become line breaks that carry a LineHeightSpan, and the bullet tags leave no
        // text of their own.
        assertEquals("a\n\nb\n\nuno\ndue tre", cs.toString());
        Spanned s = (Spanned) cs;
        LineHeightSpan[] seps = s.getSpans(0, s.length(), LineHeightSpan.class);
        assertEquals(2, seps.length);
        // The first separator span starts at index 2, after "a\n".
        assertEquals(2, s.getSpanStart(seps[0]));
        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        // The second separator sets the line height to 20 dp; its second number is not checked
        // here.
        seps[1].chooseHeight(cs, 5, 6, 0, 0, fm);
        assertEquals(app.convertDpToPixel(20), fm.descent - fm.ascent);

        BulletSpan[] li = s.getSpans(0, s.length(), BulletSpan.class);
        assertEquals(2, li.length);
        // A bullet runs to the end of its line, newline included; the unclosed last one runs to
        // the end of the text.
        assertEquals("uno\n", s.subSequence(s.getSpanStart(li[0]), s.getSpanEnd(li[0])).toString());
        assertEquals("tre", s.subSequence(s.getSpanStart(li[1]), s.getSpanEnd(li[1])).toString());
        // The argument of {LI:...} sets the bullet colour.
        assertEquals(0xff00ff00, li[1].getColor());
    }

    @Test
    public void iconsAndUnknownTags() {
        CharSequence cs = app.renderText("{ic_alert} ok {pippo} {SIZE:abc}x{COLOR:blu}", 30);
        // The icon tag becomes a single space, while {pippo}, {SIZE:abc} and {COLOR:blu} stay
        // exactly as written.
        assertEquals("  ok {pippo} {SIZE:abc}x{COLOR:blu}", cs.toString());
        bNCenteredImageSpan icon = span(cs, bNCenteredImageSpan.class, " ");
        // The second argument of renderText, 30, becomes both width and height of the icon's
        // bounds.
        assertEquals(30, icon.getDrawable().getBounds().width());
        assertEquals(30, icon.getDrawable().getBounds().height());
        // The size that is not a number adds no size span.
        assertEquals(0, ((Spanned) cs).getSpans(0, cs.length(), RelativeSizeSpan.class).length);
    }
}
