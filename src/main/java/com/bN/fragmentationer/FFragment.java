/*
 * Gives fragments a replacement veto that allows by default; a subclass overrides onCanDetach to
 * stay shown.
 */
package com.bN.fragmentationer;

import androidx.fragment.app.Fragment;

/**
 * A fragment that Fragmentationer asks before replacing it.
 */
public class FFragment extends Fragment
{

    /**
     * Returning false keeps this fragment in its container and aborts the load of the new one.
     */
    public boolean onCanDetach()
    {

        return true;

    }

}
