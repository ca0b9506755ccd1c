/*
 * Holds one client found by a search: its id, name and address texts, and the phones and impianti
 * attached to it.
 */
package com.BraviMex;

import java.util.ArrayList;

/**
 * A client of the search results. CustomListAdapter binds mRagSoc, mIndirizzo, mComune and mInfo
 * by field name; phones and impianti are added after construction.
 */
public class ClientiListItem
{
    public long mID;
    public String mRagSoc;
    public String mIndirizzo;
    public String mComune;
    public String mAltro;
    public String mInfo;
    /**
     * Both lists start empty rather than null, so callers can add to them or iterate them right
     * after construction.
     */
    public ArrayList<phone> mPhones = new ArrayList<>();
    public ArrayList<impianto> mImpianti = new ArrayList<>();

    public ClientiListItem(long id, String ragSoc, String indirizzo, String comune, String altro, String info)
    {
        mID = id;
        mRagSoc = ragSoc;
        mIndirizzo = indirizzo;
        mComune = comune;
        mAltro = altro;
        mInfo = info;
    }
}
