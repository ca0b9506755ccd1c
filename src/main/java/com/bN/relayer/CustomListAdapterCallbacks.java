/*
 * Base for adapter callbacks with an empty onViewCreated; length holds the item count the adapter
 * sets before each call.
 */
package com.bN.relayer;

import android.view.View;

public abstract class CustomListAdapterCallbacks implements iCustomListAdapterCallbacks {

    public int length;  //set by the Adapter class

    @Override
    public void onViewCreated(View layout,Object data,int position) {
    }
}
