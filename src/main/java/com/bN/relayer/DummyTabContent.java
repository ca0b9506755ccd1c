/*
 * Tab content factory that gives every tab a new, empty View built on the stored context, whatever
 * the tab's tag.
 */
package com.bN.relayer;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class DummyTabContent implements TabHost.TabContentFactory {
    private Context mContext;

    public DummyTabContent(Context context) {
        this.mContext=context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(mContext);
    }
}
