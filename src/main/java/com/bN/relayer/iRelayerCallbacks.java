/*
 * Lists the hooks through which a relayer request reports: progress of receiving and sending, an
 * error code with its text, and the result in whichever form the request gives. That form is
 * nothing, raw bytes, text or a stream. The onResult forms may throw IOException, which callers
 * such as getURL catch.
 */
package com.bN.relayer;

import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The callbacks of a request: RelayerCallbacks implements them all with empty bodies.
 */
public interface iRelayerCallbacks {

    void initialize();

    void setParams(RelayerCallbacks callbacks, MessageParams oParams);

    void onProgress(int value);

    void onSendProgress(int value);

    void onError(int errorCode, String error);

    void onResult() throws IOException;

    void onResult(byte[] response) throws IOException;

    void onResult(String response) throws IOException;

    void onResult(DataInputStream stream) throws IOException;

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
