/*
 * A row model for an intervention list. It has public fields with empty-string defaults, an id
 * that starts at 999 and a state meant to hold one of the three STATE constants.
 */
package com.BraviMex;

public class InterventiListItem
{
    public static final int STATE_NONE = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSE = 2;

    public long idIntervento = 999;
    public String date = "";
    public String nome = "";
    public String indirizzo = "";
    public String progressivo = "";
    public String info = "";
    public String alarm = "";
    public int state = STATE_NONE;
    public String flags = "";
    public String jsonItem = "";

    public InterventiListItem() { }

    /**
     * The argument order differs from the field order: the fifth argument fills info and the sixth
     * fills progressivo. alarm and jsonItem keep their defaults.
     */
    public InterventiListItem(long idInte, String d, String n, String i, String inf, String p, int s, String f) {
        idIntervento = idInte;
        date = d;
        nome = n;
        indirizzo = i;
        progressivo = p;
        info = inf;
        state = s;
        flags = f;
    }

    public long getID() {
        return idIntervento;
    }

    public String getJson() {
        return jsonItem;
    }
}
