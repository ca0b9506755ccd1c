/*
 * Gives empty bodies for the iRelayerCallbacks methods it overrides, so a subclass overrides only
 * the ones it needs; RelayerAsync calls onSendProgress, onProgress, onResult(byte[]) and onError
 * on the instance stored in each UDPResult.
 */
package com.bN.relayer;

import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

public class RelayerCallbacks implements iRelayerCallbacks {

    @Override
    public void initialize() {

    }

    @Override
    public void setParams(RelayerCallbacks callbacks, MessageParams oParams) {

    }

    @Override
    public void onProgress(int value) {

    }

    @Override
    public void onSendProgress(int value) {

    }

    @Override
    public void onError(int errorCode, String error) {

    }

    @Override
    public void onResult() throws IOException {

    }

    @Override
    public void onResult(byte[] response) throws IOException {

    }

    @Override
    public void onResult(String response) throws IOException {

    }

    @Override
    public void onResult(DataInputStream stream) throws IOException {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
