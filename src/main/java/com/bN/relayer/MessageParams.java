/*
 * Holds the settings of one relayer request: destination, device id, command byte, payload, key,
 * flags and the callbacks to notify. serialize packs the command, payload and wait flag into a
 * JSON object nested under a key chosen by the caller. deserialize reads those same three fields
 * back from a flat object.
 */
package com.bN.relayer;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParams {
    public String url = "";
    public int port = 0;
    public String deviceID = "";
    public byte command = 0;
    /**
     * When data is non-null, serialize sends it and ignores sData; sData is the payload only while
     * data is null.
     */
    public byte[] data = null;
    public byte[] criptKey = null;
    public boolean flagWaitAnswer = false;
    public RelayerCallbacks callbacks = null;
    public boolean repeatIfFail = false;
    public boolean flagDecript = true;
    public String sData = "";

    final static public byte FIRST_PACKET     = 0x40;
    final static public byte COMMAND_REG      = '0';
    final static public byte COMMAND_GET      = '1';
    final static public byte COMMAND_PUT      = '2';
    final static public byte COMMAND_ABORT    = 0x10;

    public MessageParams() {}

    public MessageParams( String sd, boolean fwa, RelayerCallbacks cbk ) {
        flagWaitAnswer = fwa;
        sData = sd;
        callbacks = cbk;
    }

    public MessageParams( String u, RelayerCallbacks cbk ) {
        url = u;
        callbacks = cbk;
    }

    public MessageParams(
            String U, int P, String Did, byte c, byte[] d, byte[] ck,
            boolean w, RelayerCallbacks cb, boolean rif, boolean FD )
    {
        url = U;
        port = P;
        deviceID = Did;
        command = c;
        data = d;
        criptKey = ck;
        flagWaitAnswer = w;
        callbacks = cb;
        repeatIfFail = rif;
        flagDecript = FD;
    }

    public String serialize(String key) {
        JSONObject subroot =  new JSONObject();
        JSONObject root =  new JSONObject();
        try {
            // The command byte becomes a one-character string, e.g. COMMAND_PUT ('2') is written
            // as "2".
            subroot.put("c", new String(new byte[]{command}));

            if (data==null) {
                subroot.put("d", sData);
            }
            else {
                subroot.put("d", Utils.array2string(data,data.length));
            }

            subroot.put("w", flagWaitAnswer);
            // Output shape is {key:{"c":…,"d":…,"w":…}}.
            root.put(key, subroot);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the partly filled root is returned, which can be just "{}".
        return root.toString();
    }

    /**
     * Expects "c", "d" and "w" at the top level, i.e. the inner object that serialize stores under
     * its key, not serialize's whole output.
     */
    public void deserialize(String s) {
        try {
            JSONObject subroot =  new JSONObject(s);
            command = subroot.getString("c").getBytes()[0];
            // The same "d" text fills both data (as default-charset bytes) and sData.
            data = subroot.getString("d").getBytes() ;
            sData = subroot.getString("d");
            flagWaitAnswer = subroot.getBoolean("w");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
