/*
 * Implements the com.bN.jsonAdapterCallback interface with constant answers: a count of 0 and null
 * for every item, title and icon at any position.
 */
package com.BraviMex;

import android.graphics.Bitmap;

public class jsonAdapterCallback implements com.bN.jsonAdapterCallback {

    @Override
    public int OnGetCount() {
        return 0;
    }

    @Override
    public Object OnGetItem(int position) {
        return null;
    }

    @Override
    public String OnGetTitle(int position) {
        return null;
    }

    @Override
    public Bitmap OnGetIcon(int position) {
        return null;
    }
}
