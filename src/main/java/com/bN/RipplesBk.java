/*
 * Wraps RipplesView's start and stop in two flags. mAnimating keeps the ripples from being started
 * twice, and mStopped records an explicit stop so that attaching to a window again does not
 * restart them. Detaching halts the ripples but leaves mStopped as it was, and
 * startRippleAnimation clears it.
 */
package com.bN;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The animated background of the splash screen and of bNProgressDialog: the ripples of RipplesView
 * behind its one child. Once attached it animates by itself until stopRippleAnimation is called, so
 * a layout that only shows it gets the waiting animation.
 */
public class RipplesBk extends RipplesView {
    private boolean mAnimating = false;
    private boolean mStopped = false;

    public RipplesBk(Context context) {
        super(context);
    }

    public RipplesBk(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RipplesBk(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing while already animating, so the ripples never run twice as fast.
     */
    public void startRippleAnimation() {
        // Clearing mStopped before the guard lets a view that was stopped and then started again
        // resume on its next attach.
        mStopped = false;
        if (mAnimating) return;
        mAnimating = true;
        startRipples();
    }

    public void stopRippleAnimation() {
        mStopped = true;
        mAnimating = false;
        stopRipples();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isInEditMode keeps the layout editor's preview still.
        if (!mStopped && !isInEditMode()) startRippleAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the loop of the handler; a new attach starts it again unless it was stopped.
        mAnimating = false;
        stopRipples();
        super.onDetachedFromWindow();
    }
}
