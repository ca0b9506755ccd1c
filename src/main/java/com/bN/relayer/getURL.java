/*
 * Runs one download per instance: the constructor starts a thread that runs download, which reads
 * the whole response into memory. The outcome is handed to mHandler, so the callbacks run on the
 * main looper and never on the network thread. A run posts either the body or an error, never
 * both.
 */
package com.bN.relayer;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET of params.url, started by the constructor on a background thread. The body (UTF-8) goes to
 * params.callbacks.onResult(String) on the UI thread; a status other than 200 goes to onError with
 * that status, a failed connection to onError(RelayerAsync.ERR_NO_COMMUNICATION, message).
 */
public class getURL {
    /**
     * Both timeouts are 15 s, so a stalled server ends in onError through the IOException path
     * instead of holding the thread.
     */
    private static final int TIMEOUT = 15000;

    private final MessageParams mParams;
    /**
     * Bound to the main looper when the object is built, so getURL can be created from any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public getURL(MessageParams params) {
        mParams = params;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mParams.url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request; an unreachable host throws here and lands in the
            // catch.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                postError(code, "Errore HTTP " + code);
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            in.close();
            // The body is decoded only once it is complete, so a multi-byte character split across
            // two reads stays intact.
            postResult(out.toString("UTF-8"));
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", so onError always gets a
            // string.
            postError(RelayerAsync.ERR_NO_COMMUNICATION, String.valueOf(e.getMessage()));
        } finally {
            // The connection is released on every path, the non-200 return included.
            if (conn != null) conn.disconnect();
        }
    }

    private void postResult(final String body) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mParams.callbacks.onResult(body);
                } catch (IOException e) {
                    // The callback's IOException can only be printed, since nothing on the main
                    // looper would receive it.
                    e.printStackTrace();
                }
            }
        });
    }

    private void postError(final int code, final String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mParams.callbacks.onError(code, error);
            }
        });
    }
}
