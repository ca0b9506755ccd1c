/*
 * Sends each MessageParams payload to a UDP server on a background thread and collects one
 * UDPResult per message, which is then handed to that message's callbacks on the UI thread.
 * doInBackground opens one socket, resolves each target and calls sendPackets. sendPackets
 * compresses and encrypts the data and sends it in 1003-byte chunks, waiting for an
 * acknowledgement after each one. When an answer is wanted, it then polls the server for the
 * number of reply packets, fetches them one by one and can decrypt and decompress the joined
 * payload. Progress is published as percent/phase pairs that onProgressUpdate routes to the
 * current result's callbacks, and onPostExecute turns each result into onResult or onError. stop
 * closes the shared socket from outside so a blocked receive ends, and flagAborted makes the loops
 * exit and the outcome be reported as cancelled.
 */
package com.bN.relayer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Input is one or more MessageParams, progress is published as pairs of Integers, and the output
 * is the list of UDPResult in input order.
 */
public class RelayerAsync extends AsyncTask<MessageParams, Integer, List<UDPResult>> {

    /**
     * Size of one datagram: outgoing chunks carry PACKET_MTU - 21 = 1003 payload bytes, and
     * receive buffers are PACKET_MTU + 1 bytes long.
     */
    public final static int PACKET_MTU = 1024;

    /**
     * Codes stored in UDPResult.errno and passed to onError, where 0 means success; the negative
     * codes set by the packet checks below are replaced by one of these before sendPackets
     * returns.
     */
    public static final int ERR_TIMEOUT1 = 1;
    public static final int ERR_TIMEOUT2 = 2;
    public static final int ERR_NO_COMMUNICATION = 8;
    public static final int ERR_SERVER_NOT_FOUND = 4;
    public static final int ERR_NOT_READY = 7;
    public static final int ERR_NOT_ALLOWED = 0x040;
    public static final int ERR_NOT_EXPECTED = 0x020;
    public static final int ERR_SOCKET = 0x010;
    public static final int ERR_NOT_FOUND = 0x200;
    public static final int ERR_GENERAL = 0x1000;
    /**
     * Also the value sendPackets returns for a failed command, which doInBackground may repeat.
     */
    public static final int ERR_RETRY_COMMAND = 0x400;
    public static final int ERR_NOT_REGISTERED = 0x400;
    public static final int ERR_WRONG_PARAMETERS = 0x080;
    public static final int ERR_CANCELLED = 0x100;
    public static final int ERR_NO_NETWORK = 0x800;
    public static final int ERR_NOT_PERMITTED = 0x2000;

    private static final int STATE_SEND_DATA = 0;
    private static final int STATE_RECV_DATA = 1;
    /**
     * Attempts per message in doInBackground; at 1, each message is sent once whatever sendPackets
     * returns.
     */
    private static final int MAX_RETRY = 1;
    /**
     * Limit on consecutive receive timeouts: three sends of one chunk when repeatIfFail is set,
     * and three unanswered polls in the answer phase.
     */
    private static final int MAX_RETRY_PACKETS = 3;
    /**
     * Every reply starts with a 3-byte signal, and device IDs are padded with spaces to 16 bytes,
     * so a reply header is 3 + 4 + 16 = 23 bytes.
     */
    private static final int SIGNAL_LENGTH = 3;
    private static final int KEY_LENGTH = 16;
    /**
     * Milliseconds: 4000 per poll reply, 5000 per chunk acknowledgement, 1000 pause before the
     * next poll, and 30000 without a data packet before giving up.
     */
    private static final int ANSWER_TIMEOUT = 4000;
    private static final int ACCEPT_TIMEOUT = 5000;
    private static final long TIME_TO_RETRY = 1000;
    private static final long TIME_TO_GIVEUP = 30000;

    /**
     * Matched against the first SIGNAL_LENGTH bytes of a received datagram.
     */
    private static final byte[] SIGNAL_RECEIVED = {3, 1, (byte) 255};
    private static final byte[] SIGNAL_NOTREGISTERED = {1, (byte) 204, (byte) 255};
    private static final byte[] SIGNAL_NOTALLOWED = {1, (byte) 255, (byte) 255};
    private static final byte[] SIGNAL_NOTEXPECTED = {1, 5, (byte) 255};
    private static final byte[] SIGNAL_OFFLINE = {1, 2, (byte) 255};
    private static final byte[] SIGNAL_NOTFOUND = {1, 6, (byte) 255};
    private static final byte[] SIGNAL_NOTREADY = {1, 7, (byte) 255};
    private static final byte[] SIGNAL_PACKETS_AVAILABLE = {(byte) 170, (byte) 170, (byte) 255};

    /**
     * Values for MessageParams.flagWaitAnswer: waiting selects the polling answer phase in
     * sendPackets, while not waiting returns 16 bytes taken from the last acknowledgement.
     */
    public final static Boolean WAIT_FOR_ANSWER = true;
    public final static Boolean NOWAIT_FOR_ANSWER = false;

    /**
     * Kept so that onCancelled and stop can close the socket from outside doInBackground.
     */
    private DatagramSocket lastSocket = null;
    private MessageParams lastParams = null;
    private InetAddress lastServerAddr = null;
    /**
     * Set only by stop; it ends the send and poll loops and makes onPostExecute report the first
     * failing result as cancelled.
     */
    private boolean flagAborted = false;
    protected boolean bProgressStart = false;

    /**
     * Result of the message being processed; onProgressUpdate reads it to reach that message's
     * callbacks.
     */
    private UDPResult oRet = null;

    /**
     * When true, each message that passes the socket and URL checks fails with ERR_NO_NETWORK and
     * nothing is sent.
     */
    private boolean mFlagOffline = false;
    public RelayerAsync(boolean flagOffline) {
        mFlagOffline = flagOffline;
    }

    @Override
    protected List<UDPResult> doInBackground(MessageParams... oParams) {
        // Cleared so that an abort from an earlier run does not stop this one.
        flagAborted = false;
        DatagramSocket socket = null;
        InetAddress server = null;
        List<UDPResult> aRet = new ArrayList<>();
        MessageParams msgParam;
        String szSocketError = null;

        // One socket serves all messages; if it cannot be created, its error text is given to each
        // message processed below.
        try {
            // Create a UDP socket
            socket = new DatagramSocket();
            lastSocket = socket;
        } catch (SocketException e) {
            Log.println(Log.ERROR, "Relayer", "(x) " + e.getLocalizedMessage());
            szSocketError = e.getLocalizedMessage();
        }
        for (int i = 0; i < oParams.length; i++) {
            // The result is added before any check, so the list holds one entry per processed
            // message, including the cancelled one.
            aRet.add(oRet = new UDPResult());
            msgParam = oParams[i];
            oRet.callbacks = msgParam.callbacks;

            if (isCancelled()) {
                oRet.errno = ERR_CANCELLED;
                oRet.szError = "Caricamento annullato!";
                // Messages after a cancellation get no entry at all.
                break;
            }

            if (socket == null) {
                oRet.errno = ERR_SOCKET;
                oRet.szError = szSocketError;
            } else if (msgParam.url.equals("")) {
                oRet.errno = ERR_WRONG_PARAMETERS;
                oRet.szError = "Nessuna destinazione specificata!";
                Log.println(Log.ASSERT, "Relayer", "(x) no URL specified!");
            } else {
                try {
                    // Get server IP address
                    server = InetAddress.getByName(msgParam.url);
                } catch (UnknownHostException e) {
                    oRet.errno = ERR_WRONG_PARAMETERS;
                    oRet.szError = e.getLocalizedMessage();
                }
            }
            // errno is still 0 only if the socket exists and the URL was non-empty and resolved.
            if (oRet.errno == 0) {
                lastParams = msgParam;
                lastServerAddr = server;
                // Repeats only when sendPackets returns ERR_RETRY_COMMAND and repeatIfFail is set,
                // within MAX_RETRY attempts.
                for (int retry = 0; retry < MAX_RETRY; retry++) {
                    if (mFlagOffline) {
                        oRet.errno = ERR_NO_NETWORK;
                        oRet.szError = "Nessuna connessione internet disponibile!\nRiprovare.";
                        break;
                    } else if (sendPackets(socket, msgParam, server, oRet) != ERR_RETRY_COMMAND)
                        break;
                    else if (!msgParam.repeatIfFail)
                        break;
                }
            }
        }
        if (socket != null)
            socket.close();
        return aRet;
    }

    @Override
    protected void onCancelled() {
        if (lastSocket == null)
            return;
        if (!lastSocket.isClosed())
            lastSocket.close();
    }

    /**
     * Closing the socket makes a send or receive blocked in doInBackground throw, and flagAborted
     * stops the loops in sendPackets; before the first socket exists this does nothing.
     */
    public void stop() {
        if (lastSocket == null)
            return;
        if (!lastSocket.isClosed())
            if (lastSocket != null) {
                flagAborted = true;
                lastSocket.close();
            }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(List<UDPResult> results) {
        UDPResult ret;

        for (int i = 0; i < results.size(); i++) {
            ret = results.get(i);
            if (ret.errno == 0) {
                if (ret.callbacks != null)  {
                    try {
                        ret.callbacks.onResult(ret.bResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (ret.callbacks != null)
                    ret.callbacks.onError(flagAborted ? ERR_CANCELLED : ret.errno, flagAborted ? "Caricamento annullato!" : ret.szError);
                // Cleared after the first failing result, so only that one is reported as
                // cancelled and later failures keep their own codes.
                flagAborted = false;
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... prog) {
        if (oRet.callbacks != null)  {
            // prog holds percent then phase: phase 0 comes from the chunk upload, phase 1 from the
            // answer download, and other phases are ignored.
            switch (prog[1]) {
                case 0:
                    oRet.callbacks.onSendProgress(prog[0]);
                    break;
                case 1:
                    oRet.callbacks.onProgress(prog[0]);
                    break;
            }
        }
    }

    /**
     * Tests the start of data against each known error signal in a fixed order; on the first match
     * it sets errno and text and returns true, otherwise it returns false and leaves ret
     * unchanged, and the callers then use ERR_NOT_EXPECTED.
     */
    protected boolean manageErrors(UDPResult ret, byte[] data) {
        if (Utils.arrayCompare(data, SIGNAL_NOTALLOWED, SIGNAL_NOTALLOWED.length)) {
            ret.errno = ERR_NOT_ALLOWED;
            ret.szError = "Non abilitato all'uso del servizio!";
        } else if (Utils.arrayCompare(data, SIGNAL_OFFLINE, SIGNAL_OFFLINE.length)) {
            ret.errno = ERR_SERVER_NOT_FOUND;
            ret.szError = "Il server APE non è al momento disponibile!";
        } else if (Utils.arrayCompare(data, SIGNAL_NOTEXPECTED, SIGNAL_NOTEXPECTED.length)) {
            ret.errno = ERR_NOT_EXPECTED;
            ret.szError = "Comando inaspettato!";
        } else if (Utils.arrayCompare(data, SIGNAL_NOTREADY, SIGNAL_NOTREADY.length)) {
            ret.errno = ERR_NOT_READY;
            ret.szError = "Risposta non pronta... ritento!";
        } else if (Utils.arrayCompare(data, SIGNAL_NOTFOUND, SIGNAL_NOTFOUND.length)) {
            ret.errno = ERR_NOT_FOUND;
            ret.szError = "Pachetto dati non trovato!";
        } else if (Utils.arrayCompare(data, SIGNAL_NOTREGISTERED, SIGNAL_NOTREGISTERED.length)) {
            ret.errno = ERR_NOT_REGISTERED;
            ret.szError = "Non abilitato al servizio!";
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns false with errno -1 if the reply is shorter than 23 bytes, false with errno -30 if
     * the ID differs, false with errno untouched for a not-ready signal, and true otherwise;
     * callers tell a not-ready reply from a bad one by errno still being 0.
     */
    protected boolean isAnswerPacket(byte[] buffData, int dataLen, MessageParams msgParam, UDPResult oRet) {
        // Header: signal, packet count/index, device ID
        if (dataLen < SIGNAL_LENGTH + 4 + KEY_LENGTH) {
            oRet.errno = -1;
            oRet.szError = "Pacchetto non valido (LEN)!";
            return false;
        }

        byte[] id = Utils.stringToBytes(msgParam.deviceID, KEY_LENGTH, (byte) ' ');

        // The ID follows the 3-byte signal and the 4-byte count/index field, hence offset 7.
        if (!Utils.arrayCompare(buffData, id, KEY_LENGTH, 7)) {
            oRet.errno = -30;
            oRet.szError = "Pacchetto non valido (ID)!";
            return false;
        }

        return !Utils.arrayCompare(buffData, SIGNAL_NOTREADY, SIGNAL_LENGTH);
    }

    /**
     * Returns the number of reply packets the server has ready, or 0: a 0 with errno 0 means not
     * ready yet, while a 0 with errno set means a bad header (-1, -30), a wrong signal (-20) or a
     * count of zero or less (-40).
     */
    protected int isAvailabilityPacket(byte[] buffData, int dataLen, MessageParams msgParam, UDPResult oRet) {
        if (!isAnswerPacket(buffData, dataLen, msgParam, oRet))
            return 0;
        if (!Utils.arrayCompare(buffData, SIGNAL_PACKETS_AVAILABLE, SIGNAL_LENGTH)) {
            oRet.errno = -20;
            oRet.szError = "Pacchetto non valido (TYPE)!";
            return 0;
        }

        // The count comes from the bytes right after the signal and is cast to int, so a value
        // that turns zero or negative is rejected below.
        int count = (int) Utils.bytes2Long(buffData, SIGNAL_LENGTH);
        if (count <= 0) {
            oRet.errno = -40;
            oRet.szError = "Pacchetto non valido (NUM)!";
            return 0;
        }

        return count;
    }

    /**
     * Sends an abort command with the device ID and the ID encrypted with criptKey, then waits up
     * to ACCEPT_TIMEOUT for one reply; any I/O error, a timeout included, is only printed.
     */
    private void abortCommand(DatagramSocket socket, MessageParams msgParam, InetAddress server) {
        byte[] bID = Utils.stringToBytes(msgParam.deviceID, KEY_LENGTH, (byte) ' ');
        // Encrypt ID with password
        byte[] bKey = Utils.bytesCriptDecript(bID, msgParam.criptKey, true);
        byte[] message;

        byte bType = MessageParams.COMMAND_ABORT;
        message = Utils.byteConcat(new byte[0], bType);
        message = Utils.bytesConcat(message, Utils.stringToBytes(msgParam.deviceID, KEY_LENGTH, (byte) ' '), new byte[]{0, 0}, new byte[]{0, 0, 0, 0});
        // At most 1003 bytes of the encrypted ID are appended, the same limit as for a data chunk.
        message = Utils.bytesConcat(message, bKey, 0, 1003);

        // Send the encrypted message to the server
        DatagramPacket packet = null;
        int datalen = message.length;
        packet = new DatagramPacket(message, datalen, server, msgParam.port);

        try {
            // Passo 1: Invio verso Server
            socket.send(packet);
            // Preparo ricezione con timeout
            socket.setSoTimeout(ACCEPT_TIMEOUT);
            // Preparo il buffer di ricezione
            byte[] buffData = new byte[PACKET_MTU + 1];
            // Prepara DatagramPacket
            packet = new DatagramPacket(buffData, PACKET_MTU);

            // Passo 2: Attesa ritorno da Server
            socket.receive(packet);
            buffData = packet.getData();

            Utils.arrayCompare(buffData, SIGNAL_RECEIVED, SIGNAL_LENGTH);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one command: the upload, then either the answer phase or the no-wait result. It returns
     * ERR_RETRY_COMMAND when the command failed and may be repeated, otherwise 0; oRet.errno holds
     * the real outcome and can be non-zero even when 0 is returned, as after a failed
     * decompression.
     */
    protected int sendPackets(DatagramSocket socket, MessageParams msgParam, InetAddress server, UDPResult oRet) {
        DatagramPacket packet;
        byte[] message;
        byte[] buffData = null;
        boolean bRepeatIfFails = msgParam.repeatIfFail;
        long timeStart 			=	0;
        // Cleared because doInBackground passes the same UDPResult again when it repeats the
        // command.
        oRet.errno = 0;
        oRet.szError = "";

        // Passo 1: Manda pacchetti fino in fondo
        try {
            // Init socket timeout
            socket.setSoTimeout(0);
            // Prepara la stringa da inviare
            byte[] bData = Utils.compress(msgParam.data);
            // Encrypt data with password
            byte[] bEncrypted = Utils.bytesCriptDecript(bData, msgParam.criptKey, true);
            // Example: 2500 encrypted bytes give ceil(2500 / 1003) = 3 packets at offsets 0, 1003
            // and 2006, and empty data still sends one packet.
            int packetTotal = bEncrypted.length > 0 ? (int) Math.ceil((double) bEncrypted.length / (PACKET_MTU - 21)) : 1;

            // Send the chunks one by one, waiting for an ack after each
            sendLoop:
            for (int packetIndex = 0, offset = 0; packetIndex < packetTotal && !flagAborted; packetIndex++, offset += PACKET_MTU - 21 ) {

                // retry counts only the timeouts of the current chunk; an acknowledgement breaks
                // out to the next chunk.
                for (int retry = 0; !flagAborted; ) {

                    oRet.errno = 0;

                    // Prepara il tipo di pacchetto da inviare a Server
                    byte bType = (byte)(msgParam.command | (packetIndex == 0 ? MessageParams.FIRST_PACKET : 0)); // indica il primo pacchetto
                    // Costruisco prima l'header del pacchetto
                    message = Utils.byteConcat(new byte[0], bType);
                    // Costruisco il corpo del pacchetto
                    message = Utils.bytesConcat(message,
                            Utils.stringToBytes(msgParam.deviceID, KEY_LENGTH, (byte) ' '),
                            new byte[]{0, 0},
                            Utils.intToBytes_inv(packetIndex == 0 ? packetTotal : packetIndex + 1)
                    );
                    // Concatenate data chunk to it
                    message = Utils.bytesConcat(message, bEncrypted, offset, PACKET_MTU - 21);

                    // Send the encrypted message to the server
                    int datalen = message.length;
                    // The index field holds packetTotal on the first chunk, which also carries
                    // FIRST_PACKET in its type, and packetIndex + 1 on the others, so three chunks
                    // carry 3, 2, 3.
                    packet = new DatagramPacket(message, datalen, server, msgParam.port);
                    // Passo 1: Invio verso Server
                    socket.send(packet);
                    // Preparo ricezione con timeout
                    socket.setSoTimeout(ACCEPT_TIMEOUT);
                    // Preparo il buffer di ricezione
                    buffData = new byte[PACKET_MTU + 1];
                    // Prepara DatagramPacket
                    packet = new DatagramPacket(buffData, PACKET_MTU);

                    // Passo 2: Attesa ritorno da Server
                    try {
                        // A timeout resends the same chunk only if repeatIfFail is set, up to
                        // MAX_RETRY_PACKETS sends in all; otherwise the upload ends with
                        // ERR_TIMEOUT1.
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        Log.println(Log.ASSERT, "Relayer", "(i) Waiting for an answer TIMED OUT!!");
                        if (!bRepeatIfFails || ++retry >= MAX_RETRY_PACKETS) {
                            oRet.errno = ERR_TIMEOUT1;
                            oRet.szError = "Impossibile stabilire una connessione!";
                            break sendLoop;
                        }
                        continue;
                    }

                    // Recupero lunghezza pacchetto
                    datalen = packet.getLength();
                    buffData = packet.getData();

                    // Any reply other than the received signal ends the command at once, and known
                    // error signals keep their own code.
                    if (!Utils.arrayCompare(buffData, SIGNAL_RECEIVED, SIGNAL_LENGTH)) {
                        if (!manageErrors(oRet, buffData)) {
                            oRet.errno = ERR_NOT_EXPECTED;
                            oRet.szError = "Errore generico!";
                        }
                        return ERR_RETRY_COMMAND;
                    }
                    // Upload progress uses integer division: three chunks report 33, 66 and 100.
                    publishProgress(((packetIndex + 1) * 100) / packetTotal, 0);
                    break;
                }
            }
        } catch (IOException e) {
            // Any other I/O failure, including the socket closed by stop, is classified from the
            // exception text.
            oRet.errno = ERR_SOCKET;
            oRet.szError = e.getLocalizedMessage();
            if (oRet.szError.contains("ENETUNREACH")) {
                oRet.errno = ERR_NO_NETWORK;
                oRet.szError = "Nessuna connessione internet disponibile!";
            }
            if (oRet.szError.contains("EPERM")) {
                oRet.errno = ERR_NOT_PERMITTED;
            }
        }

        // Upload failures return here, so the answer phase is never reached.
        if (oRet.errno != 0)
            return ERR_RETRY_COMMAND;

        if (flagAborted) {
            oRet.errno = ERR_CANCELLED;
            oRet.szError = "Caricamento annullato!";
        }

        // The reply is fetched by polling, and the number of reply packets is learned first.
        if (msgParam.flagWaitAnswer == WAIT_FOR_ANSWER) {
            // Passo 3: Attesa ritorno da Server
            try {
                // timeStart is moved forward on each data packet, so the 30-second limit measures
                // silence, not the whole download.
                timeStart = System.currentTimeMillis();
                oRet.errno = 0;
                byte[] bData = null;
                int datalen;
                int packetIndex = -1;
                int packetTotal = -1;
                int packetTimeoutCount = 0;
                long timeNext = 0;
                // Runs until all announced packets have arrived, three polls in a row time out, or
                // stop is called; packetTotal -1 means the count is not yet known.
                while (((packetTotal == -1) || (packetIndex < packetTotal)) && (packetTimeoutCount < MAX_RETRY_PACKETS) && !flagAborted) {

                    // Controllo time-out massimo
                    if (System.currentTimeMillis() - timeStart > TIME_TO_GIVEUP) {
                        oRet.errno = ERR_NO_COMMUNICATION;
                        oRet.szError = "Impossibile comunicare con il server!";
                        return ERR_RETRY_COMMAND;
                    }

                    // Controllo ultima volta chiesto
                    long timeDiff = timeNext - System.currentTimeMillis();
                    // After a timeout or a not-ready reply, the next poll waits until timeNext,
                    // and the loop keeps passing through the give-up check in the meantime.
                    if ((timeNext > 0) && (timeDiff > 0))
                        continue;

                    // Prepara il tipo di pacchetto da inviare a Server
                    byte bType = MessageParams.COMMAND_GET; // inizio a scaricare
                    // Costruisco prima l'header del pacchetto
                    message = Utils.bytesConcat(Utils.byteConcat(new byte[0], bType), Utils.stringToBytes(msgParam.deviceID, KEY_LENGTH, (byte) ' '));
                    // Costruisco il corpo del pacchetto
                    message = Utils.bytesConcat(message,
                            new byte[]{0, 0},
                            Utils.intToBytes_inv(packetIndex + 1)
                    );

                    // Send the encrypted message to the server
                    // Poll request: type 0x31, device ID, two zero bytes, then the next wanted
                    // index. While the count is unknown the index is 0, which asks for
                    // availability; after that it runs 1..packetTotal.
                    int datalen2send = message.length;
                    packet = new DatagramPacket(message, datalen2send, server, msgParam.port);
                    // Passo 1: Invio verso Server
                    socket.send(packet);
                    // Preparo ricezione con timeout
                    socket.setSoTimeout(ANSWER_TIMEOUT);
                    // Preparo il buffer di ricezione
                    buffData = new byte[PACKET_MTU + 1];
                    // Prepara DatagramPacket
                    packet = new DatagramPacket(buffData, PACKET_MTU + 1);

                    // Passo 2: Attesa ritorno da Server
                    try {
                        // A timeout asks for the same index again after TIME_TO_RETRY, and the
                        // third timeout in a row ends the loop with ERR_TIMEOUT2.
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        packetTimeoutCount++;
                        if (packetTimeoutCount >= MAX_RETRY_PACKETS) {
                            oRet.errno = ERR_TIMEOUT2;
                            oRet.szError = "Impossibile stabilire una connessione!";
                            break;
                        } else {
                            timeNext = System.currentTimeMillis() + TIME_TO_RETRY;
                        }
                        continue;
                    }

                    // Recupero lunghezza pacchetto
                    datalen = packet.getLength();

                    // The first reply answers the availability poll: a count above 0 switches to
                    // fetching packets 1..count, a not-ready reply asks again after a second, and
                    // a bad or error reply ends the command.
                    if (packetTotal == -1) {
                        // Il primo pacchetto indica quanti pacchetti dati sono disponibili
                        packetTotal = isAvailabilityPacket(buffData, datalen, msgParam, oRet);
                        if (packetTotal == 0) {
                            if (oRet.errno != 0) {
                                if (!manageErrors(oRet, buffData)) {
                                    oRet.errno = ERR_NOT_EXPECTED;
                                    oRet.szError = "Errore generico!";
                                }
                                return ERR_RETRY_COMMAND;
                            }
                            // packetTotal goes back to -1, so the next poll again sends index 0.
                            timeNext = System.currentTimeMillis() + TIME_TO_RETRY;
                            packetTotal = -1;
                        } else {
                            timeNext = System.currentTimeMillis() + TIME_TO_RETRY;
                            packetIndex = 0;
                        }
                        packetTimeoutCount = 0;
                        continue;
                    }

                    // The index advances only when a packet is accepted, so a lost or not-ready
                    // packet is requested again; payloads are appended in arrival order.
                    if (isAnswerPacket(buffData, datalen, msgParam, oRet)) {
                        // Svuoto il contatore timeout
                        packetTimeoutCount = 0;
                        timeStart = System.currentTimeMillis();

                        // Example: a 1025-byte datagram gives 1025 - 23 = 1002 payload bytes.
                        datalen -= (SIGNAL_LENGTH + 4 + KEY_LENGTH);
                        // Copio i dati nel buffer apposito
                        byte bBuffer[] = new byte[datalen];
                        Utils.arrayCopy(bBuffer, buffData, datalen, SIGNAL_LENGTH + 4 + KEY_LENGTH);
                        // Concateno al buffer le operazioni precedenti
                        if (bData != null) {
                            bData = Utils.bytesConcat(bData,bBuffer);
                        } else
                            bData = bBuffer;

                        // Incremento l'indice di pacchetto ricevuto
                        packetIndex++;
                        // Download progress: packet 2 of 4 reports 50.
                        publishProgress(((packetIndex) * 100) / packetTotal, 1);
                    } else {
                        // isAnswerPacket leaves errno at 0 only for a not-ready reply, which is
                        // retried after a pause; any other rejection stops the loop.
                        if (oRet.errno == 0) {
                            // Svuoto il contatore timeout
                            packetTimeoutCount = 0;
                            timeNext = System.currentTimeMillis() + TIME_TO_RETRY;
                        } else {
                            oRet.errno = ERR_NOT_EXPECTED;
                            break;
                        }
                    }
                }

                // A non-zero errno here, including ERR_TIMEOUT2 or ERR_NOT_EXPECTED from the loop,
                // or an empty payload, ends up as ERR_NO_COMMUNICATION below.
                if ((oRet.errno == 0) && (bData != null) && (bData.length > 0)) {
                    // Unencrypt data with password
                    oRet.bResult = msgParam.flagDecript ? Utils.decompress(Utils.bytesCriptDecript(bData, msgParam.criptKey)) : bData;
                    // flagDecript selects decryption followed by decompression; a null result
                    // returns 0, so doInBackground does not repeat the command even though errno
                    // is set.
                    if (oRet.bResult == null) {
                        // Tentativo decompressione fallito: riprovare
                        oRet.errno = ERR_RETRY_COMMAND;
                        oRet.szError = "Errore di comunicazione... riprovare!";
                        return 0;
                    }
                } else {
                    oRet.errno = ERR_NO_COMMUNICATION;
                    oRet.szError = "Impossibile comunicare con il server!";
                    return ERR_RETRY_COMMAND;
                }

            } catch (IOException e) {
                oRet.errno = ERR_SOCKET;
                oRet.szError = e.getLocalizedMessage();
                if (oRet.szError.contains("ENETUNREACH")) {
                    oRet.errno = ERR_NO_NETWORK;
                    oRet.szError = "Nessuna connessione internet disponibile!";
                }
                if (oRet.szError.contains("EPERM")) {
                    oRet.errno = ERR_NOT_PERMITTED;
                }
            }

            // A cancel replaces whatever outcome the answer phase reached.
            if (flagAborted) {
                oRet.errno = ERR_CANCELLED;
                oRet.szError = "Caricamento annullato!";
            }
        } else {
            // The result is the 16 bytes after the 7-byte signal and index field of the last
            // acknowledgement; buffData is still null only when no chunk was sent.
            oRet.bResult = new byte[KEY_LENGTH];
            if (buffData == null)
                return ERR_RETRY_COMMAND;
            Utils.arrayCopy(oRet.bResult,buffData,KEY_LENGTH, SIGNAL_LENGTH + 4);
        }

        return 0;
    }
}
