/*
 * Per-message outcome: callbacks, errno (0 success), error text, reply bytes.
 */
package com.bN.relayer;

class UDPResult {
    public RelayerCallbacks callbacks = null;
    public int errno = 0;
    public String szError = "";
    public byte[] bResult;
}
