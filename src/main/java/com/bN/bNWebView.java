/*
 * Makes every editable field in the page show Next as its keyboard action and turns numeric fields
 * into signed decimal ones. It then wraps the connection in bNConnectionWrapper, so pressing Next
 * runs the page's moveNext().
 */
package com.bN;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class bNWebView extends WebView {
    public bNWebView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }
    public bNWebView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }
    public bNWebView(Context context) {
        super(context);
    }
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Build the InitialConnection in the
        //  normal fashion offered by other classes.
        InputConnection con = super.onCreateInputConnection(outAttrs);
        if (con != null) {
        	
        	// Numeric fields are widened to accept a sign and a decimal point, replacing any other
        	// number flags they had.
        	if ((outAttrs.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER)
        		outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;

        	if (outAttrs != null) {
	            // remove other forced IME option
	        	outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_GO;
	        	outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_SEARCH;
	        	outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_SEND;
	        	outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_DONE;
	        	outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_NONE;
	        	outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
	        }
            return new bNConnectionWrapper(this, con, true);
        }
        // Null means the WebView offered no connection, so the keyboard gets none either.
        return null;
    }
}
