/*
 * Wraps an AlertDialog built on R.layout.dialog_message that shows a title, a message and one
 * indicator: a ripple animation, a 64 dp icon or a horizontal progress bar. The constructor shows
 * the dialog at once and registers it with the application under a tag. release later asks the
 * application to dismiss it by that same tag. The setters switch indicators by changing view
 * visibility, and each one returns early when no dialog was shown, so later calls do nothing.
 */
package com.bN.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BraviMex.APeApplication;
import com.bN.RipplesBk;
import com.iesse.APeMobile.R;

public class bNProgressDialog
{

    /**
     * Stays null when show() fails; every setter checks it before touching any view.
     */
    public AlertDialog 	mDialog = null;
    private RipplesBk 	mRipples;
    private ImageView 	mIcon;
    private ProgressBar mProgress;
    private String 		mTag;

    private final APeApplication mApp = APeApplication.get();

    public bNProgressDialog(Context context__,
                            String tag__,
                            String szTitle__,
                            String szMessage__,
                            int iMax__,
                            int iIcon__,
                            DialogInterface.OnCancelListener cancelListener)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context__);
        builder.setCustomTitle(null);

        if (szTitle__ != null)

            builder.setTitle(szTitle__);

        // The back button can cancel the dialog only when a cancel listener is supplied;
        // cancelling by an outside touch is turned off separately below.
        builder.setCancelable(cancelListener != null);

        // show() throws BadTokenException when the context has no valid window. The constructor
        // then returns with the setup after the failing call left undone, and without a dialog the
        // methods below do nothing.
        try
        {

            mDialog = builder.show();
            // Assigned after show(), so when show() throws the tag stays null and release() passes
            // null to dismissDialog.
            mTag = tag__;

            mApp.registerDialog(tag__, mDialog);

            // Replaces the builder's content, so the view lookups below and in every setter search
            // this layout.
            mDialog.setContentView(R.layout.dialog_message);

            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(cancelListener);

            mRipples	= mDialog.findViewById(R.id.layout_ripples);
            mIcon 		= mDialog.findViewById(R.id.imgIcon);
            mProgress 	= mDialog.findViewById(R.id.progress_h);

            setTitle(szTitle__);
            setMessage(szMessage__);

            // The indicator is chosen from iMax__ and iIcon__. When iMax is 0 and there is no
            // icon, the ripples are hidden and only the message shows. When iMax is above 0, e.g.
            // 100, the progress bar shows with a maximum of 100. When iMax is 0 and the icon id is
            // positive, that icon shows and the ripples are stopped. A negative iMax leaves the
            // layout's own default views untouched.
            if (iMax__ == 0 && iIcon__ <= 0)
            {

                mRipples.stopRippleAnimation();
                mRipples.setVisibility(View.GONE);

            }
            else if (iMax__ >= 0)
            {

                if (iMax__ > 0)
                {

                    mRipples.stopRippleAnimation();
                    mRipples.setVisibility(View.GONE);
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setMax(iMax__);

                }
                else
                {

                    Drawable icon = mApp.getResDrawable(iIcon__);
                    // The drawable is bounded to a 64 dp square, converted to pixels by the
                    // application helper.
                    icon.setBounds(0, 0, mApp.convertDpToPixel(64), mApp.convertDpToPixel(64));

                    mIcon.setVisibility(View.VISIBLE);
                    mIcon.setImageDrawable(icon);

                    mRipples.stopRippleAnimation();

                }

            }

            mDialog.setMessage(szMessage__);

        }
        catch (WindowManager.BadTokenException e)
        {}

    }

    public void release()
    {

        mApp.dismissDialog(mTag);

    }

    /**
     * which__ must be AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE, mapped to
     * android.R.id.button1 and button2; any other value is ignored. An empty name hides the button
     * instead of labelling it.
     */
    public void setButton(int which__, String name, View.OnClickListener callback)
    {

        if (mDialog == null) return;
        Button target = null;

        switch(which__)
        {

            case AlertDialog.BUTTON_POSITIVE:

                target = mDialog.findViewById(android.R.id.button1);
                break;

            case AlertDialog.BUTTON_NEGATIVE:

                target = mDialog.findViewById(android.R.id.button2);
                break;

            default:

                return;

        }

        if (name.isEmpty())
        {

            target.setVisibility(View.GONE);

        }
        else
        {

            target.setVisibility(View.VISIBLE);
            target.setText(name);
            target.setOnClickListener(callback);

        }

    }

    public void setIcon(int iIcon__)
    {

        if (mDialog == null) return;
        // Any progress bar is hidden first. An id of 0 or less then hides the ripple area, while a
        // positive id shows the ripple area stopped, with the icon visible.
        mProgress.setVisibility(View.GONE);

        if (iIcon__ <= 0)
        {

            mRipples.setVisibility(View.GONE);

        }
        else
        {

            mRipples.setVisibility(View.VISIBLE);
            mRipples.stopRippleAnimation();

            Drawable icon = mApp.getResDrawable(iIcon__);
            icon.setBounds(0, 0, mApp.convertDpToPixel(64), mApp.convertDpToPixel(64));

            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageDrawable(icon);

        }

    }

    public void setProgress(int iProgress__)
    {

        if (mDialog == null) return;
        mRipples.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        // Resetting to 0 before setting the value makes every call pass through zero first,
        // whatever the previous progress was.
        mProgress.setProgress(0);
        mProgress.setProgress(iProgress__);

    }

    public void setIndeterminate(boolean bIndeterminate__)
    {

        if (mDialog == null) return;
        // true runs the ripple animation on its own; false hides the ripples and shows the
        // progress bar, keeping its existing maximum and value.
        if (bIndeterminate__)
        {

            mRipples.setVisibility(View.VISIBLE);
            mRipples.startRippleAnimation();
            mIcon.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);

        }
        else
        {

            mRipples.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);

        }

    }

    public void setTitle(CharSequence title__)
    {

        if (mDialog == null) return;
        TextView title = mDialog.findViewById(android.R.id.title);

        title.setText(title__);
        // A null or empty title is hidden with GONE rather than shown as a blank line.
        title.setVisibility(title__ == null || title__.length() == 0 ? View.GONE : View.VISIBLE);

    }

    public void setTitle(String szTitle__)
    {

        if (mDialog == null) return;
        TextView title = mDialog.findViewById(android.R.id.title);

        title.setText(szTitle__);
        title.setVisibility(szTitle__ == null || szTitle__.length() == 0 ? View.GONE : View.VISIBLE);

    }

    public void setMessage(String szMessage__)
    {

        if (mDialog == null) return;
        TextView message = mDialog.findViewById(android.R.id.message);

        message.setText(szMessage__);

    }

    public void setMessage(CharSequence Message)
    {

        if (mDialog == null) return;
        TextView message = mDialog.findViewById(android.R.id.message);

        message.setText(Message);

    }

}
