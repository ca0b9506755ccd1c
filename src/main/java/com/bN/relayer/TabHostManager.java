/*
 * Runs an Android TabHost whose tabs show fragments, each tab tagged with its fragment class name.
 * A Bundle per tag, kept in insertion order, holds the fragment's arguments and saved state. On
 * each tab change the outgoing fragment saves its state into its bundle, and a new instance of the
 * selected class, built with that bundle, replaces the content of android.R.id.tabcontent.
 * getSavedData copies all bundles into the activity's outState. The constructor calls
 * TabHost.setup, which has to happen before tabs are added.
 */
package com.bN.relayer;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.LinkedHashMap;
import java.util.Map;

public class TabHostManager {

    private AppCompatActivity mActivityContext;
    private TabHost mTabHost;
    /**
     * Keyed by fragment class name; the same Bundle is given to a new fragment each time its tab
     * is shown.
     */
    private LinkedHashMap<String, Bundle> mBundles = new LinkedHashMap<>();
    /**
     * Tag of the fragment on show, empty until the first tab change succeeds.
     */
    private String mCurrentTabTag;

    public TabHostManager(AppCompatActivity activity, TabHost tabHost) {
        mTabHost = tabHost;
        mActivityContext = activity;
        initialize();
    }

    private void initialize() {
        mTabHost.setup();

        mCurrentTabTag = "";
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                FragmentManager fm = mActivityContext.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Tab
                String szTag = mTabHost.getCurrentTabTag();
                // Get old Fragment
                Fragment oldFragment = fm.findFragmentByTag(mCurrentTabTag);
                if (oldFragment != null) {
                    // Save state
                    oldFragment.onSaveInstanceState(mBundles.get(mCurrentTabTag));
                }
                // Add or Replace new Fragment
                try {
                    ft.replace(android.R.id.tabcontent, Fragment.instantiate(mActivityContext, szTag, mBundles.get(szTag)), szTag).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure mCurrentTabTag keeps the old tag, so the next change saves state
                    // for the fragment still on show.
                    return;
                }

                mCurrentTabTag = szTag;
            }
        });
    }

    /**
     * Adding a class that already has a tab replaces its bundle; a positive resID gives the new
     * indicator that background and 12dip title text.
     */
    public void addTab(String szName, String szClass, Bundle params, int resID) {
        Bundle args = new Bundle();
        if (params != null)
            args.putAll(params);
        mBundles.put(szClass, args);
        TabHost.TabSpec oTab = mTabHost.newTabSpec(szClass);
        oTab.setIndicator(szName);
        oTab.setContent(new DummyTabContent(mActivityContext));
        mTabHost.addTab(oTab);
        FragmentManager fm = mActivityContext.getSupportFragmentManager();
        // This instance is created only so that its activityCreated(Bundle) method, if present,
        // receives the arguments; it is never added to the FragmentManager.
        Fragment f = fm.getFragmentFactory().instantiate(
                mActivityContext.getClassLoader(),
                szClass
        );
        try {
            f.getClass().getMethod("activityCreated", new Class[]{Bundle.class}).invoke(f, args);
        } catch (Exception e) {
            // The fragment may not provide activityCreated
        }
        if (resID > 0) {
            TabWidget tabWidget = mTabHost.getTabWidget();
            tabWidget.getChildAt(tabWidget.getTabCount() - 1).setBackgroundResource(resID);
            TextView textView = tabWidget.getChildAt(tabWidget.getTabCount() - 1).findViewById(android.R.id.title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    public void addTab(String szName, String szClass, Bundle params) {
        addTab(szName, szClass,  params, 0);
    }

    public void addTab(String szName, String szClass) {
        addTab(szName, szClass, null, 0);
    }

    public void setDividerPadding(int dp) {
        TabWidget tabWidget = mTabHost.getTabWidget();
        tabWidget.setDividerPadding(dp);
    }

    public void getSavedData(Bundle outState) {
        FragmentManager fm = mActivityContext.getSupportFragmentManager();
        // Get current Fragment
        Fragment oldFragment = fm.findFragmentByTag(mCurrentTabTag);
        // Save state
        if (oldFragment != null)
            oldFragment.onSaveInstanceState(mBundles.get(mCurrentTabTag));
        // Bundles are merged flat, so an equal key in a later tab overwrites an earlier one.
        for (Map.Entry<String, Bundle> b: mBundles.entrySet()) {
            outState.putAll(b.getValue());
        }
    }

    /**
     * tabIndex is 1-based, and szDisabledColor must be a string that Color.parseColor accepts.
     */
    public void enableTab(int tabIndex, boolean bEnable, String szDisabledColor) {
        TabWidget widget = mTabHost.getTabWidget();
        View tabView = widget.getChildTabViewAt(tabIndex-1);
        tabView.setEnabled(bEnable);
        TextView textView = tabView.findViewById(android.R.id.title);
        textView.setTextColor(bEnable ? Color.BLACK : Color.parseColor(szDisabledColor)); // disabled tab color
    }

    public void enableTab(int tabIndex, boolean bEnable) {
        enableTab(tabIndex, bEnable, "#cccccc"); // disabled tab color
    }
}
