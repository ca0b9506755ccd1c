/*
 * Image span that draws its drawable with the lower edge raised above the line bottom by half the
 * font descent.
 */
package com.BraviMex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class bNCenteredImageSpan extends ImageSpan {

    public bNCenteredImageSpan(Drawable b) {
        super(b);
    }

    private WeakReference<Drawable> mDrawableRef;

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // With bottom 40, drawable bounds bottom 20 and descent 7, integer halving gives 3, so
        // drawing starts at y 17.
        canvas.translate(x, bottom - b.getBounds().bottom - paint.getFontMetricsInt().descent / 2);
        b.draw(canvas);
        canvas.restore();
    }
}
