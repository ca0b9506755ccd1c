/*
 * Pairs an int key with the text shown for it.
 */
package com.BraviMex;

/**
 * A key and its text; a spinner shows the text.
 */
public class SimpleItemKeyVal
{
    private int mId;
    private String mText;

    public SimpleItemKeyVal(int id, String text)
    {
        mId = id;
        mText = text;
    }

    public int getId()
    {
        return mId;
    }

    public String getText()
    {
        return mText;
    }

    @Override
    public String toString()
    {
        // Adapters that label items with toString, such as ArrayAdapter, show mText here.
        return mText;
    }
}
