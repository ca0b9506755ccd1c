/*
 * Switches fragments inside a FragmentActivity's container views, storing on each container the
 * tag of the fragment last loaded into it. Before loading, it asks that current fragment's
 * onCanDetach and stops if the fragment refuses. A tag the FragmentManager already knows is
 * reached by popping the back stack rather than by adding a new fragment.
 */
package com.bN.fragmentationer;

import android.app.Activity;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.iesse.APeMobile.R;

public class Fragmentationer
{

    private Activity mActivity				= null;
    private FragmentManager mManager			= null;

    public static final String ORIENTATION_CHANGE = "com.byneutral.fragmentationer.ORIENTATION_CHANGE";

    private OrientationEventListener mOrientationListener = null;

    private int	mOrientation = 0;

    public Fragmentationer(Activity activity__)
    {

        mActivity = activity__;
        // The activity must be a FragmentActivity; any other Activity fails this cast.
        mManager = ((FragmentActivity)activity__).getSupportFragmentManager();

    }

    public boolean loadFragment(String tag__, int containerID__, FFragment fragment__, boolean addToBackStack__)
    {

        return loadFragment(tag__, containerID__, (Fragment)fragment__, addToBackStack__);

    }

    public boolean loadFragment(String tag__, int containerID__, FPreferenceFragment fragment__, boolean addToBackStack__)
    {

        return loadFragment(tag__, containerID__, (Fragment)fragment__, addToBackStack__);
    }

    private boolean loadFragment(String tag__, int containerID__, Fragment fragment__, boolean addToBackStack__)
    {

        View container__ = mActivity.findViewById(containerID__);

        // Is the app alive ?

        if (mActivity == null)

            return false;

        // Get the current visible fragment

        String currentTag__ = (String)container__.getTag(R.id.FRAGMENT_PREVIOUS_TAG_ID);

        // Only FFragment and FPreferenceFragment can veto; fragments of any other type are
        // replaced without being asked.
        if(currentTag__ != null)
        {

            Fragment oldFragment = mManager.findFragmentByTag(currentTag__);

            if(oldFragment instanceof FFragment)
            {

                if (((FFragment)oldFragment).onCanDetach() == false)

                    return false;

            }
            else if (oldFragment instanceof FPreferenceFragment)
            {

                if (((FPreferenceFragment)oldFragment).onCanDetach() == false)

                    return false;

            }

        }

        // Back-stack entries are named after the tag being replaced, so popping tag__ inclusively
        // undoes every replace made since tag__ was shown. For example, after A, then B and C
        // loaded onto the back stack, loading A pops the entries named A and B, and A shows again.
        // The fragment__ argument is not used on this path.
        if (mManager.findFragmentByTag(tag__) != null)

            mManager.popBackStack(tag__, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        else
        {
            // The first fragment in a container has no current tag, so it is never put on the back
            // stack, even when that is requested.
            if(addToBackStack__ == true && currentTag__ != null)

                mManager.beginTransaction()
                        .replace(containerID__, fragment__, tag__)
                        .addToBackStack(currentTag__)
                        .commit();

            else

                mManager.beginTransaction()
                        .replace(containerID__, fragment__, tag__)
                        .commit();

        }

        // Records the new tag so the next call knows which fragment to ask and which back-stack
        // name to push.
        container__.setTag(R.id.FRAGMENT_PREVIOUS_TAG_ID, tag__);

        return true;

    }

    public FFragment isFragmentVisible(String tag__)
    {

        FFragment fragment__ = (FFragment)mManager.findFragmentByTag(tag__);

        if (fragment__ != null && fragment__.isVisible())

            return fragment__;

        return null;

    }

}
