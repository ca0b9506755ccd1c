/*
 * Shows a text hint that follows a SwipeRefreshLayout pull, tracked in a pre-draw listener.
 * setSwipeLayoutTarget must run first; it takes the refresh layout's first child as the moving
 * view. Before each draw, the listener resizes this layout, repositions that view and switches the
 * label between the pull and release texts.
 */
package com.BraviMex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.iesse.APeMobile.R;

public class SwipeRefreshHintLayout extends RelativeLayout {
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private View swipeTarget;
    private boolean flagEnabled = true;
    /**
     * 0 normal, 1 busy, 2 release; while busy the listener leaves the label alone until setState
     * is called with another value.
     */
    private int state = 0;
    private TextView labelText;

    public SwipeRefreshHintLayout(Context context) {
        super(context);
    }

    public SwipeRefreshHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeRefreshHintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSwipeLayoutTarget(SwipeRefreshLayout target) {
        swipeRefreshLayout = target;
        swipeTarget = target.getChildAt(0);
        // Without a child no listener is added and labelText stays null, so setState does nothing.
        if (swipeTarget == null) return;
        labelText = findViewById(R.id.progressText);
        swipeTarget.setCameraDistance(0);
        swipeTarget.setElevation(0f);
        setState(0);
        ViewTreeObserver vto = swipeTarget.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            private Rect oldBounds = new Rect();
            private Rect newBounds = new Rect();;

            public boolean onPreDraw() {
                if (swipeRefreshLayout!=null && swipeTarget!=null) {
                    if (!flagEnabled) return true;

                    int y = swipeTarget.getBottom();
                    newBounds.set(swipeTarget.getLeft(), swipeRefreshLayout.getTop(),
                                  swipeTarget.getRight(), y<0 ? 0:y);
                   	swipeRefreshLayout.getChildAt(0).setTop(y>0 ? y:0);
                    // Keeping the last bounds means a new layout is requested only when the size
                    // changes, not on every frame.
                    if (!oldBounds.equals(newBounds)) {
                        getLayoutParams().height = newBounds.height();
                        requestLayout();
                        oldBounds.set(newBounds);
                    }
                    swipeTarget.setX(10);
                    // With a height of 40 and y of 100, 50 is not over 100, so posy is (100-40)/2
                    // = 30; with y of 45 it is 45-40-10 = -5, clamped to 0.
                    float posy = swipeTarget.getHeight() + 10 > y ? y - swipeTarget.getHeight() - 10 : (y - swipeTarget.getHeight()) / 2;
                    if (posy < 0) posy = 0;
                    swipeTarget.setY(posy);

                    if (state != 1) {
                        // The release text appears once the pull passes 1.65 times the view
                        // height, 66 for a 40-pixel view.
                        if (y > swipeTarget.getHeight()*1.65) setState(2);
                        else setState(0);
                    }
                }
                return true;
            }
        });
    }

    public void setState(int newState) {
        if (labelText == null)
            return;
        if (newState == state)
            return;
        switch (newState){
            case 0: //NORMAL
                labelText.setText("tira per aggiornare");
                break;
            case 1: //BUSY
                labelText.setText("aggiornamento in corso...");
                break;
            case 2: //RELEASE
                labelText.setText("puoi rilasciare ora");
                break;
            default:
                return;
        }
        state = newState;
    }

    /**
     * Only stores the flag the listener checks; the view's own enabled state is left unchanged.
     */
    public void setEnabled(boolean newEnabled) {
        flagEnabled = newEnabled;
    }

    /**
     * Uses the same 1.65 factor as the release threshold.
     */
    public void forceOpen(boolean open) {
        if (open) {
            swipeTarget.setY((int) (swipeTarget.getHeight() * 1.65));
        } else
            swipeTarget.setY(0);
    }
}
