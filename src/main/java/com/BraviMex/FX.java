/*
 * Animation that resizes the layout height or width of one or more views in step, from a start
 * size to a stop size. The constructor resolves negative sizes to the first view's measured size,
 * stores the start and the difference, registers itself as its own listener and adds that view. On
 * each frame, applyTransformation writes the interpolated size to every view and requests layout.
 * revert either snaps the views back or plays the run in reverse. The fade types set a 0 to 100
 * range but leave the views unchanged.
 */
package com.BraviMex;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;

public class FX
    extends
    Animation
    implements
    Animation.AnimationListener
{
    public final static int TYPE_HEIGHT = 1;
    public final static int TYPE_WIDTH = 2;
    public final static int TYPE_FADEIN = 3;
    public final static int TYPE_FADEOUT = 4;

    protected final View view;
    protected int type;
    protected int originalValue;
    protected float perValue; // = stopValue - originalValue

    /**
     * Size written on the latest frame; onAnimationRepeat checks it to hide views that have
     * collapsed to zero.
     */
    private int lastValue;
    /**
     * While true, reset() skips the base reset; it starts true and nothing here clears it.
     */
    private boolean flagBlockReset = true;
    private ArrayList<View> mViewsToAnimate;

    public FX(View richiestoDa, int tipo, int duration, int startValue, int stopValue)
    {
        view = richiestoDa;
        type = tipo;
        setDuration(duration);
        mViewsToAnimate = new ArrayList<>();
        View.MeasureSpec.makeMeasureSpec(((View) richiestoDa.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        switch (tipo)
        {
            case TYPE_HEIGHT:
                // A negative value means the current size. For height, the measured height already
                // on the view is used; for width, the view is first measured with no constraint.
                // For example, start 0 and stop -1 on a view measured at 200 give originalValue 0
                // and perValue 200.
                if (startValue<0)
                    startValue = richiestoDa.getMeasuredHeight();
                if (stopValue<0)
                    stopValue = richiestoDa.getMeasuredHeight();
                break;
            case TYPE_WIDTH:
                richiestoDa.measure(unspecifiedSpec, unspecifiedSpec);
                if (startValue<0)
                    startValue = richiestoDa.getMeasuredWidth();
                if (stopValue<0)
                    stopValue = richiestoDa.getMeasuredWidth();
                break;
            case TYPE_FADEIN:
            case TYPE_FADEOUT:
                startValue = 0;
                stopValue = 100;
                break;
            default:
                break;
        }
        originalValue = startValue;
        perValue = stopValue - originalValue;
        setAnimationListener(this);
        addView(richiestoDa);
    }

    private void initView(View view) {
        switch (type)  {
            case TYPE_HEIGHT:
                view.getLayoutParams().height = originalValue;
                break;
            case TYPE_WIDTH:
                view.getLayoutParams().width = originalValue;
                break;
            case TYPE_FADEIN:
                break;
            case TYPE_FADEOUT:
                break;
        }
        view.requestLayout();
    }

    public View getView()
    {
        return view;
    }
    /**
     * Added views are made visible and set at once to the current start size, so they join the
     * animation from its first frame.
     */
    public void addView(View view)
    {
        mViewsToAnimate.add(view);
        view.setVisibility(View.VISIBLE);
        initView(view);
    }

    /**
     * true snaps every view back to the start size with no animation. false animates from the first
     * view's current size back to the start size, which then becomes the start of the next run; a
     * first view always exists because the constructor adds one.
     */
    public void revert(Boolean agisceSuAggiuntivi) {
        if (agisceSuAggiuntivi) {
            for(View view : mViewsToAnimate) {
                switch (type)  {
                    case TYPE_HEIGHT:
                        view.getLayoutParams().height = originalValue;
                        break;
                    case TYPE_WIDTH:
                        view.getLayoutParams().width = originalValue;
                        break;
                    case TYPE_FADEIN:
                        break;
                    case TYPE_FADEOUT:
                        break;
                }
                view.requestLayout();
            }
        } else {
            float stop = 0;
            switch (type)  {
                case TYPE_HEIGHT:
                    stop = mViewsToAnimate.get(0).getLayoutParams().height;
                    break;
                case TYPE_WIDTH:
                    stop = mViewsToAnimate.get(0).getLayoutParams().width;
                    break;
                case TYPE_FADEIN:
                    break;
                case TYPE_FADEOUT:
                    break;
            }
            // Reverse run: after a finished 0 to 200 animation, stop is 200, so perValue becomes
            // -200 and originalValue becomes 200, and startNow runs from 200 back to 0.
            perValue = originalValue - stop;
            originalValue = (int) stop;
            startNow();
        }
    }

    @Override
    protected void applyTransformation(float progress, Transformation transf) {
        for(View view : mViewsToAnimate) {
            // The value truncates toward zero, and every view gets the same value on each frame.
            // For example, originalValue 0, perValue 200 and progress 0.5 give 100.
            lastValue = (int)(originalValue + perValue * progress);
            switch (type)  {
                case TYPE_HEIGHT:
                    view.getLayoutParams().height = lastValue;
                    break;
                case TYPE_WIDTH:
                    view.getLayoutParams().width = lastValue;
                    break;
                case TYPE_FADEIN:
                    break;
                case TYPE_FADEOUT:
                    break;
            }
            view.requestLayout();
        }
    }

    @Override
    public void reset()
    {
        if (!flagBlockReset)
            super.reset();
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Views are hidden only on a repeat after the size has reached zero or less, not when the
        // animation ends.
        if ((type == TYPE_HEIGHT || type == TYPE_WIDTH) && lastValue<=0) {
            for(View view : mViewsToAnimate) {
                view.setVisibility(View.GONE);
            }
        }
    }
}
