/*
 * Holds a tag, title and sign, given separately or parsed from one "tag|title|sign" string that
 * needs at least three parts.
 */
package com.BraviMex;

public class CustomPrints {
    public String mTag;
    public String mTitle;
    public String mSign;

    public CustomPrints(String tag, String title, String firma) {
        mTag = tag;
        mTitle = title;
        mSign = firma;
    }

    public CustomPrints(String items)
    {
        String[] splits = items.split("\\|");
        mTag = splits[0];
        mTitle = splits[1];
        mSign = splits[2];
    }
}
