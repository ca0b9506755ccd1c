/*
 * An IVA rate record with an id, a description and an integer value. equals matches another Iva by
 * id, a String by description, or a Long by id.
 */
package com.BraviMex;

class Iva
{
    public long mID;
    public String mDesc;
    public int mValue;

    Iva(long id, String desc, int value) {
        mID = id;
        mDesc = desc;
        mValue = value;
    }

    public boolean equals(final Object obj) {
        if ((obj instanceof Iva) && (mID == ((Iva)obj).mID)) return true;
        if ((obj instanceof String) && (((String) obj).equals(mDesc))) return true;
        if ((obj instanceof Long) && (((Long) obj).compareTo(mID) == 0)) return true;

        return false;
    }
}
