/*
 * Sends commands to a relay server through RelayerAsync tasks, holding the server address, device
 * id and a session key. Every command goes through doCommand. It wraps the caller's callbacks in
 * an object that clears the busy flag, turns error codes into user messages and resets per-command
 * state. With no key, doCommand first runs a registration (COMMAND_REG); its 16-byte reply becomes
 * the key, and the held command is then replayed. send refuses to start while a command is still
 * active.
 */
package com.bN.relayer;

import android.os.AsyncTask;

import com.bN.logger.Log;

import java.io.IOException;

public class Relayer {
    private String  serverIP ;
    private int     serverPort ;
    private String  deviceID ;

    /**
     * This is the most recently launched task, which stop and abortCurrent act on.
     */
    private RelayerAsync lastRelayerAsync = null;

    /**
     * Counts ERR_NOT_REGISTERED failures; any onResult and every other error reset it.
     */
    private int mRegistrationRetry = 0;
    /**
     * Stays true from the start of connect until the registration's callback returns.
     */
    private boolean mFlagConnecting = false;

    /**
     * Passed to each new RelayerAsync.
     */
    public boolean mFlagOffline = false;

    public Relayer(String IP, int port, String Did) {
        serverIP = IP;
        serverPort = port;
        deviceID = Did;
        _isActive = false;
    }

    /**
     * Session key from registration; null makes the next non-registration command register first.
     */
    public byte[] serverCriptKey = null;

    /**
     * Returns false if no key was held; otherwise it drops the key, so the next command
     * re-registers.
     */
    public boolean disconnect() {
        if( serverCriptKey == null )
            return false;
        serverCriptKey = null;
        return true;
    }

    final static public boolean DECRIPT_RESULT = true;
    final static public boolean NO_DECRIPT_RESULT = false;

    final static private int MAX_REGISTRATION_RETRY = 3;

    /**
     * Sends COMMAND_REG with an empty payload, no wait flag and no decryption. The reply is
     * handled by the anonymous callbacks below, which act on the held command
     * previousCommandParams. The method always returns true.
     */
    private boolean connect(final MessageParams previousCommandParams) {
        Log.println(Log.DEBUG, "Relayer", "(i) no cript key - registering...");
        mFlagConnecting = true;

        doCommand(MessageParams.COMMAND_REG, "", false, new RelayerCallbacks() {
            @Override
            public void onResult(byte[] serverCryptKey_) throws IOException {
                Log.println(Log.DEBUG, "Relayer", "(i) Registration done!");
                if ( serverCryptKey_.length == 16 ) {
                    serverCriptKey = serverCryptKey_;
                    if( previousCommandParams != null ) {
                        previousCommandParams.criptKey = serverCriptKey;
                        // Passing null callbacks keeps the caller's callbacks already held by the
                        // command's wrapper, because setParams skips null arguments.
                        doCommand(previousCommandParams, null);
                    }
                } else {
                    // A reply of any other length, e.g. 0 bytes, fails the held command through
                    // its wrapper, which passes ERR_GENERAL on to the caller.
                    if( previousCommandParams != null )
                        previousCommandParams.callbacks.onError(RelayerAsync.ERR_GENERAL, "Errore di comunicazione (criptkey)");
                }
                mFlagConnecting=false;
            }

            @Override
            public void onError(int ierr, String szerr) {
                // The code arriving here has already been translated by the registration's own
                // wrapper.
                if( previousCommandParams != null )
                    previousCommandParams.callbacks.onError(ierr, szerr);
                mFlagConnecting = false;
            }
        }, false);
        return true;
    }

    /**
     * Returns false without sending while busy; replies are decrypted (DECRIPT_RESULT).
     */
    public boolean send(String data, boolean flagWaitForAnswer, RelayerCallbacks callback) {
        if( isBusy() )
            return false;
        doCommand(MessageParams.COMMAND_PUT, data, flagWaitForAnswer, callback, DECRIPT_RESULT);
        return true;
    }

    /**
     * Returns false when no task was launched, or when the task is neither cancelled nor busy. An
     * already-cancelled task gives true without further action.
     */
    public boolean stop() {
        if( lastRelayerAsync == null )
            return false;
        if (!lastRelayerAsync.isCancelled()) {
            if (!isBusy())
                return false;
            else
                lastRelayerAsync.stop();
        }
        return true;
    }

    /**
     * Same checks as stop, but with no result.
     */
    public void abortCurrent() {
        if( lastRelayerAsync == null )
            return;
        if (!lastRelayerAsync.isCancelled()) {
            if (!_isActive)
                return;
            else
                lastRelayerAsync.stop();
        }
    }

    public boolean isBusy() {
        return _isActive;
    }

    private boolean _isActive;
    /**
     * Builds a wrapper that learns the caller's callbacks and the params through setParams, then a
     * MessageParams with repeatIfFail set and the current key, which may still be null.
     */
    private void doCommand(byte command, String data, boolean flagWaitForAnswer, RelayerCallbacks callback, boolean flagDecript) {
        // Apply wrapper for callbacks...
        RelayerCallbacks wrappedCallbacks = new RelayerCallbacks() {
            public RelayerCallbacks wrappedCallbacks = null;
            public MessageParams wrappedParams = null;
            @Override
            public void setParams( RelayerCallbacks callbacks, MessageParams params ) {
                if( callbacks != null )
                    wrappedCallbacks = callbacks;
                if( params != null )
                    wrappedParams = params;
            }
            @Override
            public void initialize() {
                if( wrappedCallbacks != null )
                    wrappedCallbacks.initialize();
            }
            @Override
            public void onProgress(int value) {
                if( wrappedCallbacks != null )
                    wrappedCallbacks.onProgress(value);
            }
            @Override
            public void onSendProgress(int value) {
                if( wrappedCallbacks != null )
                    wrappedCallbacks.onSendProgress(value);
            }
            @Override
            public void onResult(byte[] result) throws IOException {
                // Any success, including a registration's, resets the retry counter.
                mRegistrationRetry = 0;
                // A registration leaves _isActive set, because the held command is replayed right
                // after it.
                if( wrappedParams.command != MessageParams.COMMAND_REG ) {
                    if( wrappedCallbacks != null )
                        wrappedCallbacks.onResult(result);
                    _isActive=false;
                }
                else {
                    if (wrappedCallbacks != null)
                        wrappedCallbacks.onResult(result);
                }
                // References are cleared after delivery, so the wrapper serves one command.
                wrappedCallbacks=null;
                wrappedParams = null;
            }
            @Override
            public void onError(int ierr, String szerr) {
                // Cleared even on a re-registration retry; doCommand sets it again when the
                // command restarts.
                _isActive = false;
                switch( ierr ) {
                    case RelayerAsync.ERR_TIMEOUT1:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(RelayerAsync.ERR_TIMEOUT1, "Impossibile comunicare con il server APe (timeout 1)!\nRiprovare.");
                        break;
                    case RelayerAsync.ERR_TIMEOUT2:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(RelayerAsync.ERR_TIMEOUT2, "Impossibile comunicare con il server APe (timeout 2)!\nRiprovare.");
                        break;
                    case RelayerAsync.ERR_SERVER_NOT_FOUND:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(RelayerAsync.ERR_SERVER_NOT_FOUND, "Il server APe non è attivo!!");
                        break;
                    case RelayerAsync.ERR_NO_COMMUNICATION:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(RelayerAsync.ERR_NO_COMMUNICATION, "Impossibile comunicare con il server APe (no comm)!\nRiprovare.");
                        break;
                    case RelayerAsync.ERR_NOT_EXPECTED:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(RelayerAsync.ERR_NOT_EXPECTED, "Comando inaspettato! Riprovare.");
                        break;
                    case RelayerAsync.ERR_NOT_ALLOWED:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(RelayerAsync.ERR_NOT_ALLOWED, "Non abilitato al servizio!");
                        break;
                    case RelayerAsync.ERR_NOT_REGISTERED:
                        // Each such error raises the counter, and while it is at most
                        // MAX_REGISTRATION_RETRY (3) the command is sent again through connect.
                        // Returning early skips the clearing below, so wrappedParams and
                        // wrappedCallbacks stay available for the replay.
                        mRegistrationRetry++;
                        if( mRegistrationRetry<= MAX_REGISTRATION_RETRY ) {
                            connect(wrappedParams);
                            return;
                        }
                        wrappedCallbacks.onError(RelayerAsync.ERR_NO_COMMUNICATION, "Errore di comunicazione con il server APe!\nRiprovare.");
                        break;
                    case RelayerAsync.ERR_NO_NETWORK:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(RelayerAsync.ERR_NO_NETWORK, "Verificare la connessione internet e riprovare.");
                        break;
                    default:
                        if( wrappedCallbacks != null )
                            wrappedCallbacks.onError(ierr, szerr);
                }
                mRegistrationRetry = 0;
                wrappedCallbacks=null;
                wrappedParams = null;
            }
        };
        // Maps the boolean onto the RelayerAsync wait constants.
        Boolean waitforanswer = flagWaitForAnswer? RelayerAsync.WAIT_FOR_ANSWER:RelayerAsync.NOWAIT_FOR_ANSWER;
            MessageParams params = new MessageParams(
                    serverIP, serverPort, deviceID, command, Utils.stringToBytes(data), serverCriptKey, waitforanswer, wrappedCallbacks, true, flagDecript );
        doCommand( params, callback );
    }

    /**
     * Marks the relayer busy, gives the wrapper the caller's callbacks and the params, and calls
     * initialize. It then either registers first or launches a new task with params.
     */
    private void doCommand(MessageParams params, RelayerCallbacks clbks) {
        _isActive = true;
        params.callbacks.setParams( clbks, params );
        params.callbacks.initialize();
        // With no key, any command other than registration waits inside connect; a registration
        // itself goes out without a key.
        if( serverCriptKey == null  && params.command != MessageParams.COMMAND_REG )
            connect( params );
        else {
            lastRelayerAsync = new RelayerAsync( mFlagOffline );
            try {
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them.
                lastRelayerAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } catch (Exception e) {
                // A launch failure is reported straight to clbks rather than through the wrapper;
                // during a replay clbks is null, so nothing is reported.
                if( clbks!=null )
                    clbks.onError(RelayerAsync.ERR_NO_COMMUNICATION, "Impossibile comunicare con il server APe!\nRiprovare.\n("+e.getLocalizedMessage()+")");
            }
        }
    }
}
