/*
 * A stand-in for the APe server, for runs and tests on this machine. It listens on UDP 127.0.0.1
 * and speaks the protocol of com.bN.relayer.Relayer and RelayerAsync, with the same Utils for
 * compression and encryption. The answers come from ape-data.json, loaded into db and changed in
 * memory.
 *
 * Packets from the app: type byte (the command, plus 0x40 on the first chunk; 0x31 asks for the
 * answer; 16 aborts), the device id padded with spaces to 16 bytes, two zero bytes, a 4-byte
 * number (chunk count on the first chunk, 1-based chunk index after it; on 0x31 the answer packet
 * wanted, 0 = how many there are), then up to 1003 bytes of data. Packets to the app: a 3-byte
 * signal, a 4-byte number, 16 bytes (the device id, or the new key in the registration ack), then
 * up to 1001 bytes of the answer.
 *
 * In process: ApeServer s = new ApeServer(0); s.start(); s.getPort(); ... s.stop();
 * From the command line: java stubs.ApeServer <port> [data file]
 */
package stubs;

import com.bN.relayer.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApeServer {
    private static final byte COMMAND_REG = '0';
    private static final byte COMMAND_PUT = '2';
    private static final int FIRST_PACKET = 0x40;
    private static final int TYPE_POLL = 0x31;
    private static final int TYPE_ABORT = 16;
    private static final int HEADER_LENGTH = 23;
    /** RelayerAsync reads answer packets of up to 1024 bytes. */
    private static final int ANSWER_DATA = 1024 - HEADER_LENGTH;
    /** Results sent for a search; "tot" tells how many were found. */
    private static final int MAX_RESULTS = 50;

    private static final byte[] SIGNAL_RECEIVED = {3, 1, (byte) 255};
    private static final byte[] SIGNAL_DATA = {3, 2, (byte) 255};
    private static final byte[] SIGNAL_NOTREGISTERED = {1, (byte) 204, (byte) 255};
    private static final byte[] SIGNAL_NOTALLOWED = {1, (byte) 255, (byte) 255};
    private static final byte[] SIGNAL_NOTEXPECTED = {1, 5, (byte) 255};
    private static final byte[] SIGNAL_NOTFOUND = {1, 6, (byte) 255};
    private static final byte[] SIGNAL_NOTREADY = {1, 7, (byte) 255};
    private static final byte[] SIGNAL_PACKETS_AVAILABLE = {(byte) 170, (byte) 170, (byte) 255};

    /** The loaded data; the requests change it in memory. */
    public final JSONObject db;

    private final int mPort;
    private final Interventi mInterventi;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Device> mDevices = new HashMap<>();
    private DatagramSocket mSocket;
    private Thread mThread;
    private ExecutorService mWorker;

    /** What the server keeps per device: its key, the upload in progress, the last answer. */
    private static class Device {
        byte[] key;
        byte command;
        int total;
        int received;
        ByteArrayOutputStream upload;
        /** Raised by each new command, so a late answer of an earlier one is dropped. */
        int seq;
        boolean busy;
        boolean unexpected;
        byte[][] answer;
    }

    /** port 0 takes any free port. The data is /ape-data.json of the class path. */
    public ApeServer(int port) throws IOException, JSONException {
        this(port, null);
    }

    /** dataFile null reads the class path. */
    public ApeServer(int port, String dataFile) throws IOException, JSONException {
        mPort = port;
        if (dataFile == null) {
            db = new JSONObject(read(ApeServer.class.getResourceAsStream("/ape-data.json")));
        } else {
            db = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        }
        mInterventi = new Interventi(db);
    }

    public static void main(String[] args) throws Exception {
        ApeServer server = new ApeServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        server.start();
        System.out.println("Server APe sostitutivo in ascolto su 127.0.0.1:" + server.getPort());
        server.mThread.join();
    }

    public void start() throws IOException {
        mSocket = new DatagramSocket(mPort, InetAddress.getByName("127.0.0.1"));
        mWorker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ApeServer-comandi");
            t.setDaemon(true);
            return t;
        });
        mThread = new Thread(this::receive, "ApeServer");
        mThread.setDaemon(true);
        mThread.start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    public void stop() {
        mSocket.close();
        mWorker.shutdownNow();
        try {
            mThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- protocol ----

    private void receive() {
        byte[] buffer = new byte[4096];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                byte[] reply = onPacket(Arrays.copyOf(buffer, packet.getLength()));
                if (reply != null)
                    mSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // the socket was closed by stop()
            }
        }
    }

    private byte[] onPacket(byte[] m) {
        if (m.length < HEADER_LENGTH)
            return null;
        byte[] id = Arrays.copyOfRange(m, 1, 17);
        String deviceID = new String(id, StandardCharsets.UTF_8).trim();
        int type = m[0] & 0xFF;
        int number = (int) Utils.bytes2Long(m, 19);

        synchronized (db) {
            if (tecnico(deviceID) == null)
                return signal(SIGNAL_NOTALLOWED, 0, id);
        }
        Device d = mDevices.computeIfAbsent(deviceID.toLowerCase(Locale.ROOT), k -> new Device());
        synchronized (d) {
            if (type == TYPE_POLL)
                return poll(d, number, id);
            if (type == TYPE_ABORT) {
                d.seq++;
                d.busy = false;
                d.answer = null;
                return signal(SIGNAL_RECEIVED, 0, id);
            }
            byte command = (byte) (type & ~FIRST_PACKET);
            if (command != COMMAND_REG && command != COMMAND_PUT)
                return signal(SIGNAL_NOTEXPECTED, 0, id);
            if ((type & FIRST_PACKET) != 0) {
                // a command for a key the server does not know: the app registers again
                if (command == COMMAND_PUT && d.key == null)
                    return signal(SIGNAL_NOTREGISTERED, 0, id);
                d.command = command;
                d.total = number;
                d.received = 0;
                d.upload = new ByteArrayOutputStream();
                number = 1;
            } else if (d.upload == null || command != d.command || number > d.received + 1) {
                return signal(SIGNAL_NOTEXPECTED, 0, id);
            }
            // a chunk sent again because its ack was lost is acked again, not added twice
            if (number == d.received + 1) {
                d.upload.write(m, HEADER_LENGTH, m.length - HEADER_LENGTH);
                d.received++;
            }
            if (d.received < d.total)
                return signal(SIGNAL_RECEIVED, number, id);
            return complete(deviceID, d, number, id);
        }
    }

    /** The last chunk arrived: register, or start the command and ack it at once. */
    private byte[] complete(String deviceID, Device d, int number, byte[] id) {
        byte[] data = d.upload.toByteArray();
        d.upload = null;
        d.seq++;
        d.busy = false;
        d.unexpected = false;
        d.answer = null;
        if (d.command == COMMAND_REG) {
            d.key = new byte[16];
            mRandom.nextBytes(d.key);
            return signal(SIGNAL_RECEIVED, number, d.key);
        }
        byte[] plain = Utils.decompress(Utils.bytesCriptDecript(data, d.key));
        if (plain == null)
            return signal(SIGNAL_NOTREGISTERED, 0, id);

        // The answer is made on the worker; meanwhile the polls get SIGNAL_NOTREADY. Commands
        // sent without waiting run the same way, and their answer is never asked for.
        final int seq = d.seq;
        final byte[] key = d.key;
        d.busy = true;
        mWorker.execute(() -> {
            byte[] reply = answer(deviceID, new String(plain, StandardCharsets.UTF_8));
            byte[][] packets = reply == null ? null : split(Utils.bytesCriptDecript(Utils.compress(reply), key, true));
            synchronized (d) {
                if (d.seq != seq)
                    return;
                d.answer = packets;
                d.unexpected = reply == null;
                d.busy = false;
            }
        });
        return signal(SIGNAL_RECEIVED, number, id);
    }

    private static byte[] poll(Device d, int index, byte[] id) {
        if (d.busy)
            return signal(SIGNAL_NOTREADY, index, id);
        if (d.answer == null)
            return signal(d.unexpected ? SIGNAL_NOTEXPECTED : SIGNAL_NOTFOUND, index, id);
        if (index == 0)
            return signal(SIGNAL_PACKETS_AVAILABLE, d.answer.length, id);
        if (index > d.answer.length)
            return signal(SIGNAL_NOTFOUND, index, id);
        return Utils.bytesConcat(signal(SIGNAL_DATA, index, id), d.answer[index - 1]);
    }

    private static byte[] signal(byte[] signal, int number, byte[] sixteen) {
        return Utils.bytesConcat(signal, Utils.intToBytes_inv(number), sixteen);
    }

    private static byte[][] split(byte[] data) {
        byte[][] ret = new byte[(data.length + ANSWER_DATA - 1) / ANSWER_DATA][];
        for (int i = 0; i < ret.length; i++)
            ret[i] = Arrays.copyOfRange(data, i * ANSWER_DATA, Math.min(data.length, (i + 1) * ANSWER_DATA));
        return ret;
    }

    // ---- requests ----

    /** The reply body, or null for a request the server does not know (the app gets "Comando inaspettato"). */
    private byte[] answer(String deviceID, String text) {
        try {
            JSONObject req = new JSONObject(text);
            String op = req.optString("operazione");
            synchronized (db) {
                JSONObject tecnico = tecnico(deviceID);
                String reply;
                switch (op) {
                    case "LOGIN":
                        reply = login(tecnico);
                        break;
                    case "COMUNI":
                        reply = new JSONObject().put("comuni", comuni(req.optString("filtro"))).toString();
                        break;
                    case "AMMINISTRATORI":
                        reply = new JSONObject().put("amministratori", db.getJSONArray("amministratori")).toString();
                        break;
                    case "PAGAMENTI":
                        reply = new JSONObject().put("pagamenti", db.getJSONArray("condizioni_pagamento")).toString();
                        break;
                    case "RICAMBI":
                        reply = ricambi(tecnico, req.getString("search"));
                        break;
                    case "RICAMBIO": {
                        JSONObject r = find(db.getJSONArray("ricambi"), "codice", req.getString("codice"));
                        reply = new JSONObject().put("descrizione", r != null ? r.optString("descrizione", r.getString("desc")) : "Articolo non trovato.").toString();
                        break;
                    }
                    case "CLIENTI":
                        reply = clienti(req.getString("search"), req.optString("for"));
                        break;
                    case "SAVECLIE":
                        reply = salvaCliente(tecnico, req);
                        break;
                    case "GET-USERDATA":
                        reply = datiCliente(tecnico, req.getLong("id"));
                        break;
                    case "NEED-UPDATE":
                        tecnico.put("aggiornamento", "richiesto il " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                        reply = "OK";
                        break;
                    case "GPS": {
                        JSONArray list = perDevice("posizioni", tecnico.getString("iddisp"));
                        JSONArray posizioni = req.getJSONArray("posizioni");
                        for (int i = 0; i < posizioni.length(); i++)
                            list.put(posizioni.getJSONObject(i));
                        reply = "OK";
                        break;
                    }
                    case "LOG-FILE":
                        perDevice("log", tecnico.getString("iddisp")).put(new JSONObject().put("nome", req.getString("nome")).put("dati", req.getString("dati")));
                        reply = "OK";
                        break;
                    case "FCM-TOKEN":
                        tecnico.put("token", req.getString("token"));
                        reply = "OK";
                        break;
                    default:
                        JSONObject utility = find(db.getJSONArray("utility"), "command", op);
                        if (utility != null)
                            return utilita(tecnico, utility, req);
                        return mInterventi.handle(tecnico, op, req);
                }
                return reply.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The technician whose "iddisp" is the device id, or null. Ids travel in 16 bytes, so a longer
     * "iddisp" matches on its first 16 characters.
     */
    private JSONObject tecnico(String deviceID) {
        JSONArray tecnici = db.optJSONArray("tecnici");
        for (int i = 0; tecnici != null && i < tecnici.length(); i++) {
            JSONObject t = tecnici.optJSONObject(i);
            if (t != null && id16(t.optString("iddisp")).equalsIgnoreCase(id16(deviceID)))
                return t;
        }
        return null;
    }

    private static String id16(String id) {
        return new String(Utils.stringToBytes(id, 16, (byte) ' '), StandardCharsets.UTF_8).trim();
    }

    private static boolean can(JSONObject tecnico, String right) {
        JSONObject configura = tecnico.optJSONObject("configura");
        return configura != null && configura.optBoolean(right);
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString(key).equals(value))
                return list.getJSONObject(i);
        return null;
    }

    /** db[name][deviceID], a list made on first use. */
    private JSONArray perDevice(String name, String deviceID) throws JSONException {
        if (!db.has(name))
            db.put(name, new JSONObject());
        JSONObject all = db.getJSONObject(name);
        if (!all.has(deviceID))
            all.put(deviceID, new JSONArray());
        return all.getJSONArray(deviceID);
    }

    /**
     * The technician (with the counters of the interventi list: today, later and earlier ones
     * still open), the server version, the IVA table and the utility list.
     */
    private String login(JSONObject tecnico) throws JSONException {
        JSONObject t = new JSONObject();
        for (String key : new String[] {"iddisp", "idtecn", "tecnico", "lvl", "configura"})
            t.put(key, tecnico.get(key));
        int oggi = 0, dopo = 0, prima = 0;
        String today = LocalDate.now().toString();
        JSONArray interventi = db.optJSONArray("interventi");
        for (int i = 0; interventi != null && i < interventi.length(); i++) {
            JSONObject inte = interventi.getJSONObject(i);
            if (inte.getLong("idtecn") != tecnico.getLong("idtecn"))
                continue;
            int c = inte.getString("data").compareTo(today);
            if (c == 0) oggi++;
            else if (c > 0) dopo++;
            else if (inte.getString("orafine_certa").isEmpty()) prima++;
        }
        t.put("interventi", oggi + dopo + prima);
        t.put("interventioggi", oggi);
        t.put("interventinext", dopo);
        t.put("interventiold", prima);
        return new JSONObject()
                .put("tecnici", new JSONArray().put(t))
                .put("serverver", db.getString("serverver"))
                .put("iva", db.getJSONObject("iva"))
                .put("utility", db.getJSONArray("utility"))
                .toString();
    }

    private JSONArray comuni(String filtro) throws JSONException {
        JSONArray ret = new JSONArray();
        JSONArray comuni = db.getJSONArray("comuni");
        for (int i = 0; i < comuni.length(); i++)
            if (comuni.getJSONObject(i).getString("comune").toLowerCase(Locale.ROOT).startsWith(filtro.toLowerCase(Locale.ROOT)))
                ret.put(comuni.getJSONObject(i));
        return ret;
    }

    /** "*" gives the technician's van stock (with the van quantities), other text a search; "{}" when nothing is found. */
    private String ricambi(JSONObject tecnico, String search) throws JSONException {
        JSONArray ricambi = db.getJSONArray("ricambi");
        JSONArray ret = new JSONArray();
        int tot = 0;
        if (search.equals("*")) {
            JSONArray furgone = tecnico.optJSONArray("furgone");
            for (int i = 0; furgone != null && i < furgone.length(); i++) {
                JSONObject r = find(ricambi, "codice", furgone.getJSONObject(i).getString("codice"));
                if (r != null)
                    ret.put(new JSONObject(r.toString()).put("qta", furgone.getJSONObject(i).getString("qta")));
            }
            tot = ret.length();
        } else {
            String s = search.trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < ricambi.length(); i++) {
                JSONObject r = ricambi.getJSONObject(i);
                String testo = (r.optString("codice") + " " + r.optString("codbarre") + " " + r.optString("desc")).toLowerCase(Locale.ROOT);
                if (!testo.contains(s))
                    continue;
                if (tot++ < MAX_RESULTS)
                    ret.put(r);
            }
        }
        if (tot == 0)
            return "{}";
        return new JSONObject().put("tot", tot).put("ricambi", ret).toString();
    }

    /** "per" is the label of the search criterion the user picked (R.array.user_search_criteria). */
    private String clienti(String search, String per) throws JSONException {
        String s = search.trim().toLowerCase(Locale.ROOT);
        String campo = per.toLowerCase(Locale.ROOT);
        JSONArray clienti = db.getJSONArray("clienti");
        JSONArray ret = new JSONArray();
        int tot = 0;
        for (int i = 0; i < clienti.length(); i++) {
            JSONObject c = clienti.getJSONObject(i);
            if (!trovato(c, s, campo))
                continue;
            if (tot++ >= MAX_RESULTS)
                continue;
            String civico = c.optString("civico");
            ret.put(new JSONObject()
                    .put("id", c.getLong("id"))
                    .put("ragsoc", c.getString("ragsoc"))
                    .put("indirizzo", c.optString("indirizzo") + (civico.isEmpty() ? "" : ", " + civico))
                    .put("comune", c.optString("cap") + " " + c.optString("comune") + " (" + c.optString("prov") + ")")
                    .put("altro", c.optString("altro"))
                    .put("info", c.optString("info"))
                    .put("phones", c.has("phones") ? c.getJSONArray("phones") : new JSONArray())
                    .put("impianti", c.has("impianti") ? c.getJSONArray("impianti") : new JSONArray()));
        }
        return new JSONObject().put("tot", tot).put("clienti", ret).toString();
    }

    private static boolean trovato(JSONObject c, String s, String campo) throws JSONException {
        if (campo.contains("impianto") || campo.contains("matricola")) {
            JSONArray impianti = c.optJSONArray("impianti");
            for (int i = 0; impianti != null && i < impianti.length(); i++)
                if (impianti.getJSONObject(i).getString("cods").toLowerCase(Locale.ROOT).contains(s))
                    return true;
            return false;
        }
        if (campo.contains("telefono") || campo.contains("cellulare")) {
            String cifre = s.replaceAll("\\D", "");
            JSONArray phones = c.optJSONArray("phones");
            for (int i = 0; phones != null && i < phones.length(); i++)
                if (!cifre.isEmpty() && phones.getJSONObject(i).getString("numero").replaceAll("\\D", "").contains(cifre))
                    return true;
            return false;
        }
        if (campo.contains("indirizzo"))
            return (c.optString("indirizzo") + " " + c.optString("civico")).toLowerCase(Locale.ROOT).contains(s);
        if (campo.contains("comune"))
            return c.optString("comune").toLowerCase(Locale.ROOT).contains(s);
        return c.optString("ragsoc").toLowerCase(Locale.ROOT).contains(s);
    }

    /** GET-USERDATA {id: intervento}: the form data of its client; "KO" without the right, "CANT" for an unknown intervento. */
    private String datiCliente(JSONObject tecnico, long idinte) throws JSONException {
        if (!can(tecnico, "CLIE_EDIT"))
            return "KO";
        JSONObject inte = mInterventi.find(tecnico.getLong("idtecn"), idinte);
        if (inte == null)
            return "CANT";
        JSONObject c = mInterventi.clienteById(inte.getLong("idcliente"));
        if (c == null)
            return "KO";
        JSONObject ret = new JSONObject(c.toString());
        for (String key : new String[] {"phones", "impianti", "altro", "info", "mob_lat", "mob_lng"})
            ret.remove(key);
        ret.put("tipo1", c.optInt("tipo1"));
        ret.put("tipo2", c.optInt("tipo2"));
        if (ret.optString("amministratoreId").isEmpty())
            ret.put("amministratoreId", "0");
        return ret.toString();
    }

    /**
     * SAVECLIE {id: 0, data} makes a new client; with idinte it updates the client of that
     * intervento. "OK", or "KO:<message>".
     */
    private String salvaCliente(JSONObject tecnico, JSONObject req) throws JSONException {
        JSONObject data = req.getJSONObject("data");
        JSONObject c;
        if (req.has("idinte")) {
            if (!can(tecnico, "CLIE_EDIT"))
                return "KO:Operazione non consentita.";
            JSONObject inte = mInterventi.find(tecnico.getLong("idtecn"), req.getLong("idinte"));
            c = inte == null ? null : mInterventi.clienteById(inte.getLong("idcliente"));
            if (c == null)
                return "KO:Intervento non più disponibile.";
        } else {
            if (!can(tecnico, "NEW_USER"))
                return "KO:Operazione non consentita.";
            c = null;
        }
        JSONObject comune = find(db.getJSONArray("comuni"), "comune", data.optString("comune"));
        if (comune == null)
            return "KO:Comune sconosciuto: " + data.optString("comune");
        if (c == null) {
            JSONArray clienti = db.getJSONArray("clienti");
            long id = 0;
            for (int i = 0; i < clienti.length(); i++)
                id = Math.max(id, clienti.getJSONObject(i).getLong("id"));
            c = new JSONObject().put("id", id + 1).put("altro", "").put("info", "").put("impianti", new JSONArray());
            clienti.put(c);
        }
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            c.put(key, data.get(key));
        }
        c.put("prov", comune.getString("prov"));
        if (data.optInt("tipo1") == 0)
            c.put("ragsoc", (data.optString("cognome") + " " + data.optString("nome")).trim());

        // the phone list follows the form's numbers, keeping the names already given to them
        JSONArray old = c.optJSONArray("phones");
        JSONArray phones = new JSONArray();
        for (String key : new String[] {"tel1", "tel2", "cell1", "cell2"}) {
            String numero = c.optString(key).replaceAll("\\s", "");
            if (numero.isEmpty())
                continue;
            JSONObject was = old == null ? null : find(old, "numero", numero);
            phones.put(new JSONObject().put("nome", was != null ? was.getString("nome") : key.startsWith("tel") ? "Telefono" : "Cellulare").put("numero", numero));
        }
        c.put("phones", phones);
        return "OK";
    }

    // ---- utility documents (UtilityFragment) ----

    /** The PDF of a utility command; the signature, when the app sends one with a name, goes at the bottom. */
    private byte[] utilita(JSONObject tecnico, JSONObject utility, JSONObject req) throws Exception {
        PdfDoc pdf = new PdfDoc(utility.getString("title").toUpperCase(Locale.ROOT));
        pdf.line("Tecnico: " + tecnico.getString("tecnico") + " - stampato il "
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")));
        switch (utility.getString("command")) {
            case "UT-FURGONE": {
                boolean esauriti = req.optBoolean("flag");
                pdf.title("Ricambi nel furgone" + (esauriti ? " (compresi gli esauriti)" : ""));
                JSONArray furgone = tecnico.optJSONArray("furgone");
                for (int i = 0; furgone != null && i < furgone.length(); i++) {
                    JSONObject f = furgone.getJSONObject(i);
                    JSONObject r = find(db.getJSONArray("ricambi"), "codice", f.getString("codice"));
                    if (esauriti || Double.parseDouble(f.getString("qta")) > 0)
                        pdf.line(f.getString("codice") + "  " + (r != null ? r.getString("desc") : "") + "  qta " + f.getString("qta"));
                }
                break;
            }
            case "UT-GIORNATA": {
                String giorno = data(req.getString("date"));
                pdf.title("Interventi del " + req.getString("date"));
                interventi(pdf, tecnico, giorno, giorno);
                break;
            }
            case "UT-PERIODO":
                pdf.title("Interventi dal " + req.getString("start") + " al " + req.getString("end"));
                interventi(pdf, tecnico, data(req.getString("start")), data(req.getString("end")));
                break;
            default:
                return null;
        }
        if (!req.optString("nome").isEmpty()) {
            pdf.title("Firma: " + req.getString("nome"));
            pdf.image(Base64.getDecoder().decode(req.getString("firma")));
        }
        return pdf.bytes();
    }

    /** "dd-MM-yyyy" as sent by the app, to the "yyyy-MM-dd" of the data. */
    private static String data(String ddMMyyyy) {
        return LocalDate.parse(ddMMyyyy, DateTimeFormatter.ofPattern("dd-MM-yyyy")).toString();
    }

    /** One line per intervento of the technician from "dal" to "al" (yyyy-MM-dd, both included). */
    private void interventi(PdfDoc pdf, JSONObject tecnico, String dal, String al) throws Exception {
        List<JSONObject> sel = new ArrayList<>();
        JSONArray interventi = db.optJSONArray("interventi");
        for (int i = 0; interventi != null && i < interventi.length(); i++) {
            JSONObject inte = interventi.getJSONObject(i);
            String d = inte.getString("data");
            if (inte.getLong("idtecn") == tecnico.getLong("idtecn") && d.compareTo(dal) >= 0 && d.compareTo(al) <= 0)
                sel.add(inte);
        }
        sel.sort((a, b) -> (a.optString("data") + a.optString("progressivo")).compareTo(b.optString("data") + b.optString("progressivo")));
        for (JSONObject inte : sel) {
            JSONObject c = mInterventi.clienteById(inte.getLong("idcliente"));
            String stato = !inte.getString("orafine_certa").isEmpty() ? "chiuso alle " + inte.getString("orafine_certa")
                    : !inte.getString("orainizio_certa").isEmpty() ? "aperto alle " + inte.getString("orainizio_certa") : "da eseguire";
            pdf.line(LocalDate.parse(inte.getString("data")).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
                    + "  n. " + inte.getLong("idinte") + "  " + (c != null ? c.getString("ragsoc") + " - " + c.optString("comune") : "")
                    + "  (" + stato + ")");
        }
        pdf.line(sel.isEmpty() ? "Nessun intervento." : "Totale interventi: " + sel.size());
    }
}
