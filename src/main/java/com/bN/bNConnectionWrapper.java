/*
 * Wraps a WebView's input connection so that the keyboard's Next action runs the page's moveNext()
 * script; every other editor action goes to the wrapped connection.
 */
package com.bN;

import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

public class bNConnectionWrapper extends InputConnectionWrapper {
    public WebView mWebView;
    public InputConnection con;

    public bNConnectionWrapper(WebView target, InputConnection connection, boolean mutable) {
        super(connection, mutable);
        mWebView = target;
        con = new BaseInputConnection(mWebView, false);
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        switch (actionCode) {
            case EditorInfo.IME_ACTION_NEXT:
                callWebviewJS("moveNext()");
                // Returning true reports the action as handled, so the default Next behaviour does
                // not also run.
                return true;
        }
        return super.performEditorAction(actionCode);
    }
    
    /**
     * Posting runs the script on the WebView's own thread, where evaluateJavascript must be
     * called; the script's result is ignored.
     */
    final private void callWebviewJS(final String jscript) {
    	mWebView.post(new Runnable() {
			
			@Override
			public void run() {
		        if (mWebView == null) {
		        	return;
		        }
		        mWebView.evaluateJavascript(jscript, null);
			}
		});
    }
}
