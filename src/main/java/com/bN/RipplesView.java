/*
 * Wraps exactly one child view and draws a filled circle over it that grows from its centre and
 * fades out. startRipples schedules a Handler tick every frameRate milliseconds that enlarges
 * radius and lowers the paint's alpha. dispatchDraw paints the circle after the child and
 * invalidates again while the ripple is in flight. When the radius reaches endRadius while active
 * is still set, the cycle restarts; stopRipples clears the flag, the pending ticks and the radius.
 * addRippleToView puts the wrapper into the child's place in its parent.
 */
package com.bN;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.iesse.APeMobile.R;

public class RipplesView extends FrameLayout {
    /**
     * Time in milliseconds for one ripple to grow to endRadius.
     */
    private float duration = 1000;
    /**
     * Used as the delay in milliseconds between ticks, so 15 gives about 66 ticks per second.
     */
    private int frameRate = 15;
    private boolean active = false;
    private float speed = 1;
    private float radius = 0;
    private Paint paint = new Paint();
    private float endRadius = 0;

    private float rippleX = 0, rippleY = 0;

    /**
     * Set by onSizeChanged and zero before layout, so a ripple started before layout gets an
     * endRadius of 0.
     */
    private int width = 0;
    private int height = 0;

    private Handler handler = new Handler();

    private int touchAction;

    public RipplesView(Context context) {
        this(context, null);
    }

    public RipplesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RipplesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }
        setClipChildren(false);
        setClipToPadding(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.blue) );
        paint.setAntiAlias(true);
        // With onDraw skipped, dispatchDraw still runs, which is why the circle is drawn there.
        setWillNotDraw(true);
        setDrawingCacheEnabled(true);
    }

    /**
     * Takes a view out of its parent, puts a new wrapper into the same slot with the view's layout
     * params, then nests the view inside the wrapper.
     */
    public static void addRippleToView(View button) {
        ViewGroup parent = (ViewGroup) button.getParent();
        int id = -1;
        if (parent != null) {
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
            // The index is read before removal so that the wrapper goes back into the same
            // position among its siblings.
            id = parent.indexOfChild(button);
            parent.removeView(button);
        }

        RipplesView ripplesView = new RipplesView(button.getContext());
        if (button.getLayoutParams() != null)
            ripplesView.setLayoutParams(button.getLayoutParams());
        if (id != -1) {
            parent.addView(ripplesView, id);
        } else if (parent != null) {
            parent.addView(ripplesView);
        }

        ripplesView.addView(button);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Draws only while a ripple is in flight; each invalidate asks for another frame, so
        // redraws continue until the radius reaches endRadius or stopRipples sets it to 0.
        if (radius > 0 && radius < endRadius) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches pass on to the wrapped child.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other addView overloads of ViewGroup end up here, and final stops subclasses from
        // bypassing the check, so a second child always throws.
        if (getChildCount() > 0) {
            throw new IllegalStateException(getClass().toString() + " can only have one child.");
        }
        super.addView(child, index, params);
    }

    public void startRipples() {
        // Only one tick chain runs at a time.
        handler.removeCallbacksAndMessages(null);
        // Integer division: for a 201 by 80 view the centre is (100, 40).
        rippleX = width / 2;
        rippleY = height / 2;

        active = true;
        radius = 1;
        // Takes the largest distance from the centre to an edge; in the 201 by 80 example this is
        // max(101, 100, 40, 40) = 101.
        endRadius = Math.max(width - rippleX, rippleX);
        endRadius = Math.max(endRadius, rippleY);
        endRadius = Math.max(endRadius, height - rippleY);

        // Growth per tick, so that endRadius is reached after about duration ms: 101 / 1000 * 15 =
        // 1.515 px per tick, about 67 ticks.
        speed = (endRadius / duration) * frameRate;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (radius < endRadius) {

                    radius += speed;

                    // Alpha falls linearly from 100 toward 0 on the 0 to 255 scale; at radius 50.5
                    // of 101 it is 50.
                    int alfa = 100 - (int) (radius / endRadius * 100);
                    paint.setAlpha(alfa);

                    if (active) {
                        handler.postDelayed(this, frameRate);
                    }

                } else {
                    // loop
                    if (active) {
                        // Restarting resets radius to 1 and recentres, which produces an endless
                        // loop until stopRipples clears active.
                        startRipples();
                    }
                }
            }
        }, frameRate);
        invalidate();
    }

    public void stopRipples() {
        // Drops the pending tick and clears the circle of a ripple in flight.
        active = false;
        handler.removeCallbacksAndMessages(null);
        radius = 0;
        invalidate();
    }
}
