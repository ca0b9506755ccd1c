/*
 * Looks up one intervention in the cached JSON stored under the key "interventi", and writes that
 * cache back. find parses the cache, walks its "interventi" array and, on a match by "idinte",
 * keeps the whole document, the matched object and its id. update then serialises the whole
 * document back to storage. update only runs after a successful find, which leaves a positive id.
 */
package com.BraviMex;

import com.bN.logger.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InterventiManager
{
    private final APeApplication app = APeApplication.get();
    public JSONObject mIntervento = null;
    public JSONObject mInterventi = null;

    /**
     * The stored text is read once, when the manager is built. Later writes to storage are not
     * seen by find on the same instance.
     */
    private String mCacheInterventi = app.getStoredValue("interventi", "");
    public long mIdIntervento = -1;

    /*
     * Costruttore
     */
    public InterventiManager() { }

    public InterventiManager(JSONObject interventi, JSONObject intervento) {
        mInterventi = interventi;
        mIntervento = intervento;
    }

    /*
     * Trova un intervento dato l'ID
     */
    public boolean find(long idIntervento) {
        if (!mCacheInterventi.isEmpty()) {
            try {
                // An unparsable cache, or an element without an "intervento" object, throws. The
                // throw ends the search, is logged, and falls through to the no-match result.
                JSONObject jsonObj = new JSONObject(mCacheInterventi);
                JSONArray items = jsonObj.getJSONArray("interventi");

                for (int i = 0, il = items.length(); i < il; i++) {
                    JSONObject intervento = items.getJSONObject(i).getJSONObject("intervento");
                    if (intervento.getLong("idinte") == idIntervento) {
                        mIdIntervento = idIntervento;
                        mInterventi = jsonObj;
                        mIntervento = intervento;
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.getInstance().toFile("- {ERR} InterventiManager.find - " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Every failure path ends here: an empty cache, no match, or a parse error. The id is
        // reset so that a following update does nothing.
        mIdIntervento = -1;
        return false;
    }

    /*
     * Aggiorna l'intervento cache
     */
    public void update() {
        // Managers built with the two-argument constructor keep id -1, so update is a no-op for
        // them until a find succeeds.
        if (mIdIntervento <= 0) return;

        app.putStoredValue("interventi", mInterventi.toString());
        app.saveStoringTransaction();
    }
}
