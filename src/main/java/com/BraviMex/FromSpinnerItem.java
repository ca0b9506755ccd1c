/*
 * A plain holder for a spinner entry: a drawable resource id, where 0 (the no-argument default)
 * means no icon, and the title text.
 */
package com.BraviMex;

public class FromSpinnerItem
{
    public int mResourceIcon;
    public String mItemText;

    public FromSpinnerItem() {
        mResourceIcon = 0;
        mItemText = "";
    }

    public FromSpinnerItem(int resourceIcon, String itemText) {
        mResourceIcon = resourceIcon;
        mItemText = itemText;
    }
}
