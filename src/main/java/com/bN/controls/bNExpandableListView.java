/*
 * An ExpandableListView whose measured height is capped at a settable maximum, and which drops any
 * IllegalArgumentException raised while it detaches from its window.
 */
package com.bN.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class bNExpandableListView extends ExpandableListView
{

    /**
     * Starts at 0, so until setMaxHeight is called with a positive value the list is measured with
     * an AT_MOST 0 spec and gets no height.
     */
    protected int mMaxHeight = 0;

    public bNExpandableListView(Context context)
    {

        super(context);

    }

    public bNExpandableListView(Context context,
                                AttributeSet attrs)
    {

        super(context, attrs);

    }

    public bNExpandableListView(Context context,
                                AttributeSet attrs,
                                int defStyle)
    {

        super(context, attrs, defStyle);

    }

    @Override
    protected void onMeasure(int widthpec, int heightSpec)
    {

        // Height is capped at mMaxHeight
        heightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);

        super.onMeasure(widthpec, heightSpec);

    }

    @Override
    protected void onDetachedFromWindow()
    {

        try
        {

            // An IllegalArgumentException from the superclass is caught and discarded, so
            // detaching goes on without crashing the app.
            super.onDetachedFromWindow();

        }
        catch (IllegalArgumentException e)
        {


        }

    }

    public void setMaxHeight(int maxHeight)
    {

        mMaxHeight = maxHeight;

    }

}
