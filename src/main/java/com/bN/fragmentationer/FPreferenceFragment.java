/*
 * Adds the same replacement veto as FFragment to a preference screen, allowing by default;
 * subclasses still supply onCreatePreferences.
 */
package com.bN.fragmentationer;

import androidx.preference.PreferenceFragmentCompat;

/**
 * A preference screen that Fragmentationer asks before replacing it.
 */
public abstract class FPreferenceFragment extends PreferenceFragmentCompat
{

    /**
     * Returning false keeps this fragment in its container and aborts the load of the new one.
     */
    public boolean onCanDetach()
    {

        return true;

    }

}
