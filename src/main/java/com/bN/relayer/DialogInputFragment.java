/*
 * Dialog fragment that inflates a layout picked by the caller and reports its lifecycle to another
 * fragment found by tag. newInstance stores the dialog tag, layout, title, return-fragment tag and
 * full-screen flag in the arguments, and refuses a non-positive layout or a tag that is already
 * showing; show() then displays the dialog under that tag. Once the view is created, the return
 * fragment, if found, gets onDialogShow with the inflated view, then onDialogClose on cancel or
 * dismiss, and onDialogRefresh whenever refresh() is called. By default the dialog dismisses
 * itself when paused.
 */
package com.bN.relayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.BraviMex.APeApplication;
import com.bN.logger.Log;
import com.iesse.APeMobile.R;

//
public class DialogInputFragment extends DialogFragment implements TextView.OnEditorActionListener {
    /**
     * Value to pass as the fullScreen argument of newInstance.
     */
    public final static boolean FULL_SCREEN = true;
    private final APeApplication app = APeApplication.get();
    /**
     * Fragment that receives the callbacks; looked up by tag in onCreateView and cleared after a
     * cancel.
     */
    private Fragment mReturnFragment=null;
    /**
     * Set from the dialogTag argument only in show(), and passed to the listener as the dialog
     * name.
     */
    private String mFragmentTag="";
    private View mDialogView=null;
    private Dialog mDialog=null;
    private boolean mFlagFullScreen=false;
    /**
     * When true, onPause dismisses the dialog; changed through setDismissOnPause.
     */
    private boolean mFlagDismissOnPause=true;
    //Parametri (con set parameters)
    public Bundle mParameters=new Bundle();
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ottieni il flag full screen
        mFlagFullScreen=getArguments().getBoolean("fullScreen");
        if( mFlagFullScreen ) {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static DialogInputFragment newInstance(String dialogTag, int layoutDialogo, String titoloFinestrella, String returnFragmentTag) {
        // Shorthand that builds a dialog that is not full screen.
        return newInstance(dialogTag, layoutDialogo, titoloFinestrella, returnFragmentTag, false);
    }

    public static DialogInputFragment newInstance(String dialogTag, int layoutDialogo, String titoloFinestrella, String returnFragmentTag, boolean fullScreen) {
        APeApplication app = APeApplication.get();
        // Returns null for a layout id of zero or less, or when a dialog with this tag is already
        // showing, so callers must check the result.
        if( layoutDialogo<=0 ) return null;
        if( app.isDialogFragmentShown(dialogTag) ) return null;
        //
        DialogInputFragment frg = new DialogInputFragment();
        Bundle args = new Bundle();
        args.putString("dialogTag",dialogTag);
        args.putInt("layoutID",layoutDialogo);  //layout del dialog
        args.putString("windowTitle",titoloFinestrella);  //Title (="" = no title bar)
        args.putString("returnFragmentTag",returnFragmentTag);  //Invia i response al fragment che ha come tag "returnFragmentTag". Se è vuoto, nessuna risposta.
        args.putBoolean("fullScreen",fullScreen);
        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onStart() {
        // Evitare che il dialog modifichi il layout del fragment chiamante, impostare una dimensione in parametri
        super.onStart();
        // A dialog that is not full screen is stretched to full width and sized to the height of
        // its content.
        if( !mFlagFullScreen ) {
            Dialog nDialog=getDialog();
            if( nDialog!=null ) {
                nDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final Bundle args=getArguments();
        final String retFragmentTag=args.getString("returnFragmentTag","");  //default = ""
        View inflatedView;
        try {
            inflatedView=inflater.inflate(args.getInt("layoutID"),container);
        } catch( InflateException e ) {
            // An inflation error is written to the file log and the method returns null, so the
            // dialog has no content view.
            Log.getInstance().toFile("(ATTENZIONE) Impossibile aprire la mappa!!");
            inflatedView=null;
        }
        if( inflatedView==null ) return null;
        mDialogView=inflatedView;
        //
        mDialog=getDialog();
        // Touches outside the dialog do not cancel it.
        mDialog.setCanceledOnTouchOutside(false);
        //Title
        String windowTitle=args.getString("windowTitle","");
        // An empty or missing title hides the title bar.
        if( windowTitle.isEmpty() ) {
            //Titlebar nascosta
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            //Mostra la titlebar con titolo "windowTitle"
            mDialog.setTitle(windowTitle);
        }
        //Ritorna i risultati (evento click ecc.) a questo fragment (se specificato)
        if( !retFragmentTag.isEmpty() ) {
            // Looked up in the parent fragment manager; if no fragment is found, mReturnFragment
            // stays null and no callbacks are sent. The fragment found must implement
            // DialogInputFragmentListener, because it is cast without a check.
            mReturnFragment=getParentFragmentManager().findFragmentByTag(retFragmentTag);
        }
        //Invia al fragment ricevente la vista del layout, così può modificarla...
        if( mReturnFragment!=null ) {
            ((DialogInputFragmentListener) mReturnFragment).onDialogShow(DialogInputFragment.this,mDialog,mFragmentTag,mDialogView);
        }
        //
        return mDialogView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here also runs onDismiss, so the listener gets onDialogClose.
        if( mFlagDismissOnPause ) dismiss();
    }

    // Mostra il dialog con il tag ricevuto in newInstance
    public void show() {
        final Bundle args=getArguments();
        // Stores the tag before showing so the callbacks carry it.
        mFragmentTag=args.getString("dialogTag");
        try {
            // Shown through the application's fragment manager; an IllegalStateException, as
            // thrown after state has been saved, is printed and the dialog is not shown.
            show(app.getFragmentManager(), mFragmentTag);
        } catch( IllegalStateException e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reports a close with a null content view and clears the reference, so the dismiss that
        // follows a cancel does not report a second close.
        if( mReturnFragment!=null ) {
            ((DialogInputFragmentListener) mReturnFragment).onDialogClose(DialogInputFragment.this,mDialog,mFragmentTag,null);
            mReturnFragment=null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passes the inflated view; reached only when no cancel came first, since onCancel clears
        // mReturnFragment.
        if( mReturnFragment!=null ) {
            ((DialogInputFragmentListener) mReturnFragment).onDialogClose(DialogInputFragment.this,mDialog,mFragmentTag,mDialogView);
        }
    }

    /**
     * Implemented by the return fragment; onDialogRefresh may be left out.
     */
    public interface DialogInputFragmentListener {
        void onDialogShow(DialogInputFragment frg,Dialog dialog,String nomeDialog,View contentView);
        void onDialogClose(DialogInputFragment frg,Dialog dialog,String nomeDialog,View contentView);
        default void onDialogRefresh(DialogInputFragment frg,Dialog dialog,String nomeDialog) {
        }
    }

    /**
     * Returns true for every editor action, marking it as handled.
     */
    @Override
    public boolean onEditorAction(TextView v,int actionId,KeyEvent event) {
        //
        return true;
    }

    // Impostazioni
    public void setDismissOnPause(boolean flagDismiss) {
        // Set false to keep the dialog open through a pause.
        mFlagDismissOnPause=flagDismiss;
    }

    /**
     * Does nothing before onCreateView finds a return fragment, or after a cancel has cleared it.
     */
    public void refresh() {
        // aggiorna il fragment ricevente
        if( mReturnFragment!=null ) {
            ((DialogInputFragmentListener) mReturnFragment).onDialogRefresh(DialogInputFragment.this,mDialog,mFragmentTag);
        }
    }
}
