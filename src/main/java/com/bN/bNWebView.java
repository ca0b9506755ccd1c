package com.bN;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class bNWebView extends WebView {
    public bNWebView(Context context, AttributeSet attr, int a) {
        super(context, attr, a);
    }
    public bNWebView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }
    public bNWebView(Context context) {
        super(context);
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo etc) {
        // Build the InitialConnection in the
        //  normal fashion offered by other classes.
        InputConnection con = super.onCreateInputConnection(etc);
        if (con != null) {
        	
        	// The bit test also matches the phone class (value 3), so phone fields become numeric
        	// as well.
        	if ((etc.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER)
        		etc.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;

        	if (etc != null) {
	            // remove other forced IME option
	        	etc.imeOptions &= ~EditorInfo.IME_ACTION_GO;
	        	etc.imeOptions &= ~EditorInfo.IME_ACTION_SEARCH;
	        	etc.imeOptions &= ~EditorInfo.IME_ACTION_SEND;
	        	etc.imeOptions &= ~EditorInfo.IME_ACTION_DONE;
	        	etc.imeOptions &= ~EditorInfo.IME_ACTION_NONE;
	        	// Forces the "next" key so that bNConnectionWrapper.performEditorAction receives
	        	// IME_ACTION_NEXT.
	        	etc.imeOptions |= EditorInfo.IME_ACTION_NEXT;
	        }
            return new bNConnectionWrapper(this, con, true);
        }
        // With no base connection there is nothing to wrap, so the field gets no IME.
        return null;
    }
}
