/*
 * Listens for push datagrams in the background over UDP. It opens a socket, resolves the request's
 * host, then blocks on receive in a loop and hands each datagram to isDataPacket, which checks a
 * push packet's header. The loop has no normal exit: it ends when receive throws, for instance
 * after stop or onCancelled closes the shared mSocket. The error is stored in a UDPResult, and
 * onPostExecute routes it to the callbacks saved by start.
 */
package com.bN.relayer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class PushNotifier extends AsyncTask<MessageParams,Void,UDPResult> {
    private DatagramSocket mSocket = null;
    private InetAddress mAddrServer = null;

    private String mDeviceID = "";
    private String mIP = "";
    private int mPort = 0;
    private RelayerCallbacks mCallbacks = null;

    /**
     * Call before execute, because doInBackground copies mCallbacks into the result it returns.
     */
    public void start(String IP, int port, String Did, RelayerCallbacks cbks) {
        mIP = IP;
        mPort = port;
        mDeviceID = Did;
        mCallbacks = cbks;
    }

    protected UDPResult doInBackground(MessageParams... params) {
        UDPResult res = new UDPResult();
        res.callbacks = mCallbacks;
        MessageParams mp = params[0];
        // A fresh socket is bound to any free local port on each run.
        try { mSocket = new DatagramSocket(); }
        catch(SocketException e) {
            Log.println( Log.ERROR, "Relayer", e.getLocalizedMessage() );
            res.errno = ERR_SOCKET;
            res.szError = e.getLocalizedMessage();
            return res;
        }

        // Cancellation is tested only here; once the loop below starts, only closing the socket
        // stops it.
        if( isCancelled() ) {
            res.errno = ERR_CANCELLED;
            res.szError = "Caricamento annullato!";
            Log.println( Log.ASSERT, "Relayer", ">>> cancelled!" );
            return res;
        }

        if( mp.url.equals("") ){
            res.errno = ERR_WRONG_PARAMETERS;
            res.szError = "Nessuna destinazione specificata!";
            Log.println( Log.ASSERT, "Relayer", ">>> no URL!" );
            return res;
        }

        try {
            mAddrServer = InetAddress.getByName(mp.url);
            // A timeout of 0 makes receive block with no time limit.
            mSocket.setSoTimeout( 0 );  // No timeout, inftime...
            while (true) {
                // With one byte over PACKET_MTU, a datagram that is too long shows a length of
                // 1025 and fails the length check in isDataPacket.
                byte[] bRead = new byte[PACKET_MTU+1]; // extra byte to see a longer packet!
                DatagramPacket dp = new DatagramPacket(bRead, bRead.length);
                mSocket.receive(dp);
                isDataPacket(bRead, dp.getLength(), mp, 0);
            }
        } catch(SocketException e) {
            Log.println( Log.ERROR, "Relayer", e.getLocalizedMessage() );
            res.errno = ERR_SOCKET;
            res.szError = e.getLocalizedMessage();
        } catch(UnknownHostException e) {
            Log.println( Log.ERROR, "Relayer", e.getLocalizedMessage() );
            res.errno = ERR_WRONG_PARAMETERS;
            res.szError = e.getLocalizedMessage();
        } catch(IOException e) {
            Log.println( Log.ERROR, "Relayer", e.getLocalizedMessage() );
            res.errno = ERR_SOCKET;
            res.szError = e.getLocalizedMessage() ;
            // An unreachable-network failure is told apart only by the "ENETUNREACH" text inside
            // the exception message.
            if( res.szError.contains("ENETUNREACH") ) {
                res.errno = ERR_NO_NETWORK;
                res.szError = "Nessuna connessione internet disponibile!";
            }
        }

        if( mSocket != null )
            mSocket.close();

        return res;
    }

    /**
     * Closing the socket makes the blocked receive throw, which ends the background loop.
     */
    protected void onCancelled() {
        if (mSocket != null && !mSocket.isClosed())
            mSocket.close();
    }

    public void stop() {
        if (mSocket != null && !mSocket.isClosed())
            mSocket.close();
    }

    /**
     * errno 0 means success and delivers bResult; any other code goes to onError with its message.
     */
    protected void onPostExecute( UDPResult res ) {
        if( res.errno == 0 ) {
            if( res.callbacks != null ){
                try {
                    res.callbacks.onResult( res.bResult );
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if( res.callbacks != null )
                res.callbacks.onError(res.errno, res.szError);
        }
    }

    /**
     * Returns the packet number of a valid push packet, or a code that says why it was rejected.
     * Layout: bytes 0-1 hold the tag "IS" and byte 2 holds 'S'. The packet number starts at offset
     * 3, and the 16-byte device key starts at offset 7. With prevPacket 0 the packet is treated as
     * the first of a sequence.
     */
    protected int isDataPacket(byte[] bPack, int iLen, MessageParams mp, int prevPacket) {
        if( iLen < 24 || iLen > PACKET_MTU )
            return -1;
        if( !Utils.arrayCompare( bPack, PACKET_TAG, PACKET_TAG.length) )
            return -10;
        if( bPack[2] != 'S' ) // checks for a PUSH NOTIFICATION!
            return -20;
        // The device id is padded with spaces to 16 bytes, so "abc" is compared as "abc" followed
        // by 13 spaces.
        byte[] buf = Utils.stringToBytes(mp.deviceID, PACKET_KEY_LENGTH, (byte)' ');
        if( !Utils.arrayCompare( bPack, buf, PACKET_KEY_LENGTH,  PACKET_TAG.length+1+4 ) )
            return -30;
        int num = (int)Utils.bytes2Long(bPack, PACKET_TAG.length+1);
        if( num < 0 )
            return -40;
        // A first packet may not be numbered 0, and one numbered above 1 is also tested against
        // PACKET_MTU.
        if( prevPacket == 0 ) { // This is first packet...
            if (num == 0 )
                return -41;
            if (num > 1 && bPack.length < PACKET_MTU )  // only last packet can be shorter than MTU!
                return -42;
        } else {    // Is not first...check sequence packet
            // With prevPacket 3 only 4 is accepted; 3 or lower returns +43, and 5 or higher
            // returns -43.
            if (num != prevPacket+1 )
                return num<prevPacket+1? 43:-43;
        }
        return num;
    }

    final static private byte[] PACKET_TAG = {'I','S'};
    final static private int PACKET_KEY_LENGTH = 16;
    final static private int PACKET_HEADER_LENGTH = 19;
    final static public int PACKET_MTU = 1024;

    /**
     * Error codes are negative, and 0 in UDPResult.errno means success.
     */
    final static private int ERR_NO_NETWORK     = -500;
    final static private int ERR_WRONG_PARAMETERS = -300;
    final static private int ERR_CANCELLED      = -100;
    final static private int ERR_SOCKET         = -1;
}
