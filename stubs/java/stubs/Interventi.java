/*
 * Part of a stand-in for the APe server, for runs and tests on this machine: the interventi of
 * the technicians (lists, state changes, client folders and file transfers, modules and the
 * printed documents). ApeServer passes each request here first.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Interventi {
    /** The folder of the printed documents inside each client folder. */
    private static final String STAMPE = "\\Stampe\\";
    /** Files of the folder tree are strings: plain text, or bytes after this prefix. */
    private static final String B64 = "base64,";
    private final JSONObject db;
    /** UPLOAD bytes waiting for their PHOTO-READY, by upload id. */
    private final Map<String, JSONObject> uploads = new HashMap<>();

    /**
     * db: the loaded data. Each intervento of ape-data.json gives its day as "giorno", days from
     * today, and gets its "data" here; its compiled modules get their group's page.
     */
    public Interventi(JSONObject db) {
        this.db = db;
        try {
            JSONArray list = db.getJSONArray("interventi");
            for (int i = 0; i < list.length(); i++) {
                JSONObject inte = list.getJSONObject(i);
                if (inte.has("giorno")) inte.put("data", LocalDate.now().plusDays((Integer) inte.remove("giorno")).toString());
                if (inte.has("compilato")) pagineModuli(inte.getJSONObject("compilato"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply body for this request, or null when the operazione is not one of these. */
    public byte[] handle(JSONObject tecnico, String operazione, JSONObject req) throws Exception {
        long idtecn = tecnico.getLong("idtecn");
        switch (operazione) {
            case "INTERVENTI": return lista(idtecn, false);
            case "INTERVENTI_IERI": return lista(idtecn, true);
            case "NEWINTE": return nuovo(idtecn, req);
            case "UPLOAD":
                uploads.put(req.getString("uuid"), req);
                return text("OK");
            case "DOWNLOAD": {
                JSONObject inte = find(idtecn, req.getLong("idinte"));
                byte[] file = inte == null ? null : file(inte, req.getString("path"));
                return file != null ? file : text("-File non trovato: " + req.getString("path"));
            }
            case "PHOTO-READY": {
                JSONObject inte = find(idtecn, req.getLong("idinte"));
                JSONObject up = uploads.remove(req.getString("filename"));
                if (inte == null || up == null) return text("KO");
                String nome = up.getString("nome");
                String ext = nome.lastIndexOf('.') >= 0 ? nome.substring(nome.lastIndexOf('.')) : "";
                cartella(inte, "\\", true).put(req.getString("savename") + ext, B64 + up.getString("dati"));
                return text("OK");
            }
            case "SEENINTE": case "OPENINTE": case "CLOSEINTE": case "REOPENINTE": case "MOVEINTE":
            case "SAVEINTE": case "CLIGPS": case "GET-FOLDER": case "MODULO":
            case "STP-CHECK": case "STP-GET": case "STP-FOGLIO": case "STP-RICEVUTA": case "STP-PRIVACY":
            case "STP-MODULO": case "STP-CUSTOM":
                break;
            default:
                return null;
        }

        // The requests on one intervento: GET-FOLDER names it "idinte", the others "id"
        JSONObject inte = find(idtecn, req.has("idinte") ? req.getLong("idinte") : req.getLong("id"));
        if (inte == null)
            return text(operazione.equals("MOVEINTE") || operazione.equals("OPENINTE") ? "CANT" : "KO");
        String oggi = LocalDate.now().toString();
        switch (operazione) {
            case "SEENINTE":
                inte.put("seen", true);
                inte.put("ora_seen", req.getString("ora"));
                return text("OK");
            case "OPENINTE":
                if (req.optBoolean("move")) {
                    // only a future intervento not yet opened is moved to today
                    if (inte.getString("data").compareTo(oggi) <= 0 || !inte.getString("orainizio_certa").isEmpty())
                        return text("CANT");
                    sposta(inte, oggi);
                }
                inte.put("orainizio_certa", req.getString("ora"));
                inte.put("orafine_certa", "");
                return text("OK");
            case "CLOSEINTE":
                inte.put("orafine_certa", req.getString("ora"));
                for (String k : new String[] {"pagato", "fattura", "idpagamento", "pagamento", "scontrino", "bollettario"})
                    inte.put(k, req.get(k));
                return text("OK");
            case "REOPENINTE":
                inte.put("orafine_certa", "");
                return text("OK");
            case "MOVEINTE":
                if (inte.getString("data").compareTo(oggi) >= 0 || !inte.getString("orafine_certa").isEmpty())
                    return text("CANT");
                sposta(inte, oggi);
                return text("OK");
            case "SAVEINTE": {
                JSONObject data = req.getJSONObject("data");
                pagineModuli(data);
                inte.put("compilato", data);
                return text("OK");
            }
            case "CLIGPS": {
                JSONObject cli = cliente(inte);
                cli.put("mob_lat", req.getString("lat"));
                cli.put("mob_lng", req.getString("lng"));
                return text("OK");
            }
            case "GET-FOLDER":
                return cartellaItems(inte, req.getString("path"));
            case "MODULO": {
                JSONObject tpl = db.getJSONObject("moduli").optJSONObject(req.getString("gruppo"));
                JSONObject r = new JSONObject();
                r.put("document", tpl != null ? tpl.getString("document") : "");
                r.put("json", tpl != null ? tpl.getString("json") : "");
                return text(r.toString());
            }
            case "STP-CHECK":
                return stpCheck(inte, req);
            case "STP-GET": {
                byte[] file = file(inte, req.getString("path") + req.getString("filename"));
                return file != null ? file : text("-Documento non trovato: " + req.getString("filename"));
            }
            default:
                return stampa(tecnico, inte, operazione, req);
        }
    }

    // ---- lists ----

    /** INTERVENTI: the technician's interventi from today on and the earlier ones not closed; INTERVENTI_IERI: yesterday's. */
    private byte[] lista(long idtecn, boolean ieri) throws JSONException {
        String oggi = LocalDate.now().toString();
        String ieriData = LocalDate.now().minusDays(1).toString();
        List<JSONObject> sel = new ArrayList<>();
        JSONArray all = db.getJSONArray("interventi");
        for (int i = 0; i < all.length(); i++) {
            JSONObject inte = all.getJSONObject(i);
            if (inte.getLong("idtecn") != idtecn) continue;
            String data = inte.getString("data");
            if (ieri ? data.equals(ieriData) : data.compareTo(oggi) >= 0 || inte.getString("orafine_certa").isEmpty())
                sel.add(inte);
        }
        sel.sort((a, b) -> {
            int c = a.optString("data").compareTo(b.optString("data"));
            return c != 0 ? c : Long.compare(a.optLong("idinte"), b.optLong("idinte"));
        });
        JSONArray list = new JSONArray();
        for (JSONObject inte : sel) list.put(new JSONObject().put("intervento", vista(inte)));
        // the app reads an empty list as [""]
        if (list.length() == 0) list.put("");
        return text(new JSONObject().put("interventi", list).toString());
    }

    /** The intervento as the app reads it: its own fields plus those of its client and impianto. */
    private JSONObject vista(JSONObject inte) throws JSONException {
        JSONObject v = new JSONObject(inte.toString());
        JSONObject cli = cliente(inte);
        JSONObject imp = impianto(cli, inte.optLong("idimpianto"));
        String comune = cli.optString("comune");
        String prov = cli.optString("prov");
        String indirizzo = cli.optString("indirizzo") + (comune.isEmpty() ? "" : " - " + comune + (prov.isEmpty() ? "" : " (" + prov + ")"));
        v.put("cliente", cli.optString("ragsoc"));
        v.put("indirizzo", indirizzo);
        v.put("naviga", cli.optString("indirizzo") + ", " + cli.optString("cap") + " " + comune + " " + prov);
        v.put("navigainfo", cli.optString("ragsoc"));
        v.put("phones", cli.has("phones") ? cli.getJSONArray("phones") : new JSONArray());
        v.put("idimpi", imp != null ? imp.getLong("id") : 0);
        String impianto = imp != null ? "Interv. su: " + imp.optString("tipo") + " " + imp.optString("desc") : "";
        v.put("impianto", impianto);
        // the position pinned with CLIGPS belongs to the client
        v.put("mob_lat", cli.optString("mob_lat"));
        v.put("mob_lng", cli.optString("mob_lng"));
        v.put("html", db.getString("pagina")
                .replace("<%CLIENTE%>", html(cli.optString("ragsoc")))
                .replace("<%INDIRIZZO%>", html(indirizzo))
                .replace("<%IMPIANTO%>", html(imp != null ? impianto : "IMPIANTO NON INDICATO"))
                .replace("<%RICHIESTA%>", html(inte.optString("richiesta")))
                .replace("<%ALARM%>", html(inte.optString("alarm"))));
        return v;
    }

    /** NEWINTE {id: client, idimpi}: a new intervento for today, "CANT" when that impianto has one today. */
    private byte[] nuovo(long idtecn, JSONObject req) throws JSONException {
        JSONObject cli = clienteById(req.getLong("id"));
        if (cli == null || impianto(cli, req.getLong("idimpi")) == null) return text("KO");
        String oggi = LocalDate.now().toString();
        JSONArray all = db.getJSONArray("interventi");
        long id = 0;
        int progressivo = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject inte = all.getJSONObject(i);
            id = Math.max(id, inte.getLong("idinte"));
            if (inte.getLong("idtecn") != idtecn || !inte.getString("data").equals(oggi)) continue;
            progressivo = Math.max(progressivo, Integer.parseInt(inte.getString("progressivo")));
            if (inte.getLong("idcliente") == req.getLong("id") && inte.getLong("idimpianto") == req.getLong("idimpi"))
                return text("CANT");
        }
        JSONObject n = new JSONObject()
                .put("idinte", id + 1).put("idtecn", idtecn).put("data", oggi)
                .put("progressivo", String.valueOf(progressivo + 1))
                .put("oratipo", "G").put("orainizio", "").put("orafine", "")
                .put("idcliente", req.getLong("id")).put("idimpianto", req.getLong("idimpi"))
                .put("priorita", 1).put("ritorno", false).put("marketing", false).put("alert", false)
                .put("alarm", "").put("orainizio_certa", "").put("orafine_certa", "").put("seen", false)
                .put("guid_libretto", "").put("map_lat", "").put("map_lng", "").put("idlisven", 0)
                .put("richiesta", "Intervento creato dal tecnico.")
                .put("gruppi", new JSONArray()).put("stpcustoms", new JSONArray());
        all.put(n);
        return text("OK");
    }

    /** The app sends the compiled modules without their page ("document"): the group's page goes back in. */
    private void pagineModuli(JSONObject compilato) throws JSONException {
        JSONArray moduli = compilato.optJSONArray("moduli");
        for (int i = 0; moduli != null && i < moduli.length(); i++) {
            JSONObject m = moduli.getJSONObject(i);
            JSONObject tpl = db.getJSONObject("moduli").optJSONObject(m.getString("gruppo"));
            if (!m.has("document")) m.put("document", tpl != null ? tpl.getString("document") : "");
        }
    }

    private static void sposta(JSONObject inte, String oggi) throws JSONException {
        inte.put("data", oggi);
        inte.put("oratipo", "G");
        inte.put("orainizio", "");
        inte.put("orafine", "");
    }

    // ---- client folders ----

    /** The folder at path ("\" is the root, "\Foto\" a sub-folder) of the intervento's client; null when missing and not crea. */
    private JSONObject cartella(JSONObject inte, String path, boolean crea) throws JSONException {
        JSONObject cartelle = db.getJSONObject("cartelle");
        String key = String.valueOf(inte.getLong("idcliente"));
        if (!cartelle.has(key)) {
            if (!crea) return null;
            cartelle.put(key, new JSONObject());
        }
        JSONObject cur = cartelle.getJSONObject(key);
        for (String s : path.replace('/', '\\').split("\\\\")) {
            if (s.isEmpty()) continue;
            if (!(cur.opt(s) instanceof JSONObject)) {
                if (!crea) return null;
                cur.put(s, new JSONObject());
            }
            cur = cur.getJSONObject(s);
        }
        return cur;
    }

    /** GET-FOLDER: {"items":["..","*Folder","file.ext"]}, "KO" when the folder is missing or the root is empty. */
    private byte[] cartellaItems(JSONObject inte, String path) throws JSONException {
        JSONObject dir = cartella(inte, path, false);
        boolean root = path.replace("\\", "").isEmpty();
        if (dir == null || root && dir.length() == 0) return text("KO");
        TreeSet<String> folders = new TreeSet<>(), files = new TreeSet<>();
        for (java.util.Iterator<String> it = dir.keys(); it.hasNext(); ) {
            String k = it.next();
            if (dir.get(k) instanceof JSONObject) folders.add("*" + k); else files.add(k);
        }
        JSONArray items = new JSONArray();
        if (!root) items.put("..");
        for (String s : folders) items.put(s);
        for (String s : files) items.put(s);
        return text(new JSONObject().put("items", items).toString());
    }

    /** The bytes of the file at path in the client folder, or null. */
    private byte[] file(JSONObject inte, String path) throws JSONException {
        path = path.replace('/', '\\');
        int i = path.lastIndexOf('\\');
        JSONObject dir = cartella(inte, path.substring(0, i + 1), false);
        Object f = dir == null ? null : dir.opt(path.substring(i + 1));
        if (!(f instanceof String)) return null;
        String s = (String) f;
        return s.startsWith(B64) ? Base64.getMimeDecoder().decode(s.substring(B64.length())) : text(s);
    }

    // ---- printed documents ----

    private static String nomeStampa(JSONObject inte, String tipo, String gruppo) throws JSONException {
        long id = inte.getLong("idinte");
        switch (tipo) {
            case "FOGLIO": return "Foglio_" + id + ".pdf";
            case "PRIVACY": return "Privacy_" + id + ".pdf";
            case "MODULO": return "Modulo_" + id + "_" + gruppo + ".pdf";
            default: return gruppo + "_" + id + ".pdf";
        }
    }

    /** STP-CHECK: "KO" while not closed; for RICEVUTA the receipt to confirm, else the earlier document ("" = none). */
    private byte[] stpCheck(JSONObject inte, JSONObject req) throws JSONException {
        if (inte.getString("orafine_certa").isEmpty()) return text("KO");
        String tipo = req.getString("tipo");
        JSONObject r = new JSONObject();
        if (tipo.equals("RICEVUTA")) {
            JSONObject ric = inte.optJSONObject("ricevuta");
            String book = ric != null ? ric.getString("bollettario") : bollettario(inte);
            r.put("new", ric == null);
            r.put("numero", ric != null ? ric.getInt("numero") : ultimo(book) + 1);
            r.put("bollettario", book);
            r.put("fattura", inte.optBoolean("fattura"));
            r.put("pagato", inte.optBoolean("pagato"));
            r.put("totale", totale(inte.optJSONObject("compilato")));
            return text(r.toString());
        }
        String nome = nomeStampa(inte, tipo, req.getString("gruppo"));
        JSONObject dir = cartella(inte, STAMPE, false);
        boolean c = dir != null && dir.has(nome);
        r.put("filename", c ? nome : "");
        r.put("path", c ? STAMPE : "");
        return text(r.toString());
    }

    /** The book of a new receipt: the one given at closing, else the first of "ricevute". */
    private String bollettario(JSONObject inte) throws JSONException {
        String b = inte.optString("bollettario");
        return !b.isEmpty() ? b : db.getJSONArray("ricevute").getJSONObject(0).getString("bollettario");
    }

    /** The last receipt number used in a book (0 for a new book). */
    private int ultimo(String book) throws JSONException {
        JSONArray r = db.getJSONArray("ricevute");
        for (int i = 0; i < r.length(); i++)
            if (r.getJSONObject(i).getString("bollettario").equals(book)) return r.getJSONObject(i).getInt("ultimo");
        return 0;
    }

    private void setUltimo(String book, int numero) throws JSONException {
        JSONArray r = db.getJSONArray("ricevute");
        for (int i = 0; i < r.length(); i++)
            if (r.getJSONObject(i).getString("bollettario").equals(book)) {
                r.getJSONObject(i).put("ultimo", numero);
                return;
            }
        r.put(new JSONObject().put("bollettario", book).put("ultimo", numero));
    }

    private static String totale(JSONObject compilato) {
        String t = compilato != null ? compilato.optString("totale") : "";
        return t.isEmpty() ? "0,00" : t;
    }

    /** STP-FOGLIO, -PRIVACY, -MODULO, -CUSTOM, -RICEVUTA: the PDF, also filed in the client's Stampe folder. */
    private byte[] stampa(JSONObject tecnico, JSONObject inte, String operazione, JSONObject req) throws Exception {
        JSONObject v = vista(inte);
        JSONObject cli = cliente(inte);
        JSONObject compilato = inte.optJSONObject("compilato");
        if (compilato == null) compilato = new JSONObject();
        String nome;
        PdfDoc pdf;
        switch (operazione) {
            case "STP-FOGLIO":
                nome = nomeStampa(inte, "FOGLIO", "");
                pdf = new PdfDoc("FOGLIO DI LAVORO");
                intestazione(pdf, tecnico, inte, v, cli);
                pdf.title("Rapporto");
                pdf.line(compilato.optString("desc"));
                if (!compilato.optString("note").isEmpty()) pdf.line("Note: " + compilato.optString("note"));
                pdf.title("Operazioni eseguite");
                JSONArray ops = compilato.optJSONArray("ops");
                JSONArray op = inte.optJSONArray("op");
                for (int i = 0; ops != null && i < ops.length(); i++) {
                    String desc = "";
                    for (int j = 0; op != null && j < op.length(); j++)
                        if (op.getJSONObject(j).getString("codice").equals(ops.getString(i)))
                            desc = op.getJSONObject(j).getString("descrizione");
                    pdf.line(ops.getString(i) + "  " + desc);
                }
                materiali(pdf, compilato);
                pdf.title("Pagamento");
                pdf.line((inte.optBoolean("pagato") ? "Pagato: " + inte.optString("pagamento") : "Non pagato")
                        + (inte.optBoolean("fattura") ? " - con fattura" : ""));
                break;
            case "STP-PRIVACY":
                nome = nomeStampa(inte, "PRIVACY", "");
                pdf = new PdfDoc("INFORMATIVA SUL TRATTAMENTO DEI DATI PERSONALI");
                intestazione(pdf, tecnico, inte, v, cli);
                pdf.title("Informativa");
                pdf.line("I dati del cliente sono trattati per l'esecuzione degli interventi richiesti e per gli obblighi di legge "
                        + "collegati alla manutenzione degli impianti.");
                pdf.line("Consenso al trattamento per finalità di marketing: " + (req.getBoolean("consensomarketing") ? "SI" : "NO"));
                break;
            case "STP-MODULO": {
                String gruppo = req.getString("gruppo");
                JSONObject modulo = null;
                JSONArray moduli = compilato.optJSONArray("moduli");
                for (int i = 0; moduli != null && i < moduli.length(); i++)
                    if (moduli.getJSONObject(i).getString("gruppo").equals(gruppo)) modulo = moduli.getJSONObject(i);
                if (modulo == null) return text("Modulo " + gruppo + " non compilato.");
                nome = nomeStampa(inte, "MODULO", gruppo);
                pdf = new PdfDoc("MODULO " + gruppo.toUpperCase());
                intestazione(pdf, tecnico, inte, v, cli);
                pdf.title("Matricola " + modulo.getString("matricola"));
                JSONObject dati = new JSONObject(modulo.getString("json"));
                for (java.util.Iterator<String> it = dati.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object val = dati.get(k);
                    pdf.line(k + ": " + (val instanceof Boolean ? ((Boolean) val ? "SI" : "NO") : val));
                }
                break;
            }
            case "STP-CUSTOM": {
                String tag = req.getString("gruppo");
                String titolo = null;
                JSONArray customs = inte.optJSONArray("stpcustoms");
                for (int i = 0; customs != null && i < customs.length(); i++) {
                    String[] p = customs.getString(i).split("\\|");
                    if (p[0].equals(tag)) titolo = p.length > 1 ? p[1] : tag;
                }
                if (titolo == null) return text("Stampa " + tag + " non prevista.");
                nome = nomeStampa(inte, "CUSTOM", tag);
                pdf = new PdfDoc(titolo.toUpperCase());
                intestazione(pdf, tecnico, inte, v, cli);
                pdf.title("Dichiarazione");
                pdf.line("Il cliente dichiara che l'intervento è stato eseguito alla sua presenza.");
                break;
            }
            default: { // STP-RICEVUTA
                String book = req.getString("bollettario");
                int numero = req.getInt("numero");
                if (req.getBoolean("new")) {
                    if (numero <= ultimo(book)) return text("Il progressivo non può essere inferiore a " + (ultimo(book) + 1));
                    setUltimo(book, numero);
                    inte.put("ricevuta", new JSONObject().put("numero", numero).put("bollettario", book));
                }
                inte.put("pagato", req.getBoolean("pagato"));
                inte.put("fattura", req.getBoolean("fattura"));
                nome = "Ricevuta_" + book + "_" + numero + ".pdf";
                pdf = new PdfDoc("RICEVUTA N. " + numero + " (bollettario " + book + ")");
                intestazione(pdf, tecnico, inte, v, cli);
                materiali(pdf, compilato);
                pdf.title("Totale ricevuta: € " + req.getString("totale"));
                pdf.line((req.getBoolean("pagato") ? "Pagato" + (inte.optString("pagamento").isEmpty() ? "" : ": " + inte.optString("pagamento")) : "Da pagare")
                        + (req.getBoolean("fattura") ? " - seguirà fattura" : ""));
            }
        }
        if (req.has("firma")) {
            pdf.title("Firma del cliente" + (req.optString("nome").isEmpty() ? "" : ": " + req.getString("nome")));
            pdf.image(Base64.getDecoder().decode(req.getString("firma")));
        }
        byte[] out = pdf.bytes();
        cartella(inte, STAMPE, true).put(nome, B64 + Base64.getEncoder().encodeToString(out));
        return out;
    }

    private static void intestazione(PdfDoc pdf, JSONObject tecnico, JSONObject inte, JSONObject v, JSONObject cli) throws Exception {
        pdf.line("Intervento n. " + inte.getLong("idinte") + " del " + inte.getString("data")
                + " (progr. " + inte.getString("progressivo") + ") - Tecnico: " + tecnico.optString("tecnico"));
        pdf.line("Inizio: " + inte.getString("orainizio_certa") + "   Fine: " + inte.getString("orafine_certa"));
        pdf.title("Cliente");
        pdf.line(cli.optString("ragsoc"));
        pdf.line(cli.optString("indirizzo") + ", " + cli.optString("cap") + " " + cli.optString("comune") + " (" + cli.optString("prov") + ")");
        if (v.getLong("idimpi") > 0) pdf.line(v.getString("impianto"));
        if (!inte.optString("richiesta").isEmpty()) pdf.line("Richiesta: " + inte.getString("richiesta"));
    }

    private static void materiali(PdfDoc pdf, JSONObject compilato) throws Exception {
        JSONArray mats = compilato.optJSONArray("materiali");
        if (mats == null || mats.length() == 0) return;
        pdf.title("Materiali");
        for (int i = 0; i < mats.length(); i++) {
            JSONObject m = mats.getJSONObject(i);
            String prezzo = m.optBoolean("garanzia") ? "in garanzia" + (m.optBoolean("reso") ? " (reso)" : "")
                    : m.optBoolean("contratto") ? "in contratto" : "€ " + m.optString("prezzo") + " (IVA " + m.optInt("ivaval") + "%)";
            pdf.line(m.optString("codice") + "  " + m.optString("desc") + "  x " + m.optString("qta") + "  " + prezzo);
        }
        pdf.line("Totale intervento: € " + totale(compilato));
    }

    // ---- look-ups ----

    /** The technician's intervento with this id, or null. */
    JSONObject find(long idtecn, long id) throws JSONException {
        JSONArray all = db.getJSONArray("interventi");
        for (int i = 0; i < all.length(); i++) {
            JSONObject inte = all.getJSONObject(i);
            if (inte.getLong("idinte") == id && inte.getLong("idtecn") == idtecn) return inte;
        }
        return null;
    }

    JSONObject clienteById(long id) throws JSONException {
        JSONArray clienti = db.getJSONArray("clienti");
        for (int i = 0; i < clienti.length(); i++)
            if (clienti.getJSONObject(i).getLong("id") == id) return clienti.getJSONObject(i);
        return null;
    }

    /** The client of the intervento (an empty record when missing). */
    private JSONObject cliente(JSONObject inte) throws JSONException {
        JSONObject cli = clienteById(inte.getLong("idcliente"));
        return cli != null ? cli : new JSONObject();
    }

    private static JSONObject impianto(JSONObject cli, long id) throws JSONException {
        JSONArray impianti = cli.optJSONArray("impianti");
        for (int i = 0; impianti != null && i < impianti.length(); i++)
            if (impianti.getJSONObject(i).getLong("id") == id) return impianti.getJSONObject(i);
        return null;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
