/*
 * Lets the list's owner fill each new row view from its data item and position.
 */
package com.bN.relayer;

import android.view.View;

/**
 * Called by CustomListAdapter for every row it creates.
 */
public interface iCustomListAdapterCallbacks {

    void onViewCreated(View layout, Object data, int position);
}
