/*
 * Inflates the preference screen from R.xml.preferences. The library stores the values in the
 * default shared preferences. When the view is created, it also sets the action bar title and
 * clears the subtitle.
 */
package com.BraviMex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.iesse.APeMobile.R;

/**
 * The "Impostazioni" screen of the drawer: the default shared preferences "pref_screen" (keep the
 * screen on, read by MainActivity when it starts) and "pref_photo" (photo quality, read by
 * InterventoFragment).
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // requireActivity throws if the fragment is not attached, and the cast requires an
        // AppCompatActivity host. A host without an action bar is skipped.
        ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle("Impostazioni");
            // Clearing the subtitle stops the previous screen's subtitle from staying under the
            // new title.
            ab.setSubtitle("");
        }

        return v;
    }
}
