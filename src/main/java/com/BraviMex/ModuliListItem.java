/*
 * Holds one compiled module of an intervento: its group id, matricola, JSON and HTML content,
 * signature and checked flag. Equality and hashing use only the group id.
 */
package com.BraviMex;

/**
 * A compiled module of the intervento. Two items are equal when they belong to the same group, so
 * a group-only item finds the compiled module of that group in a list.
 */
public class ModuliListItem
{
    public String mGroupID;
    public String mMatricola = "";
    public String mModuloJson = "";
    public String mModuloHtml = "";
    public String mFirma = "";
    public boolean mChecked = false;

    /**
     * Only the group is set; the other texts stay "" rather than null. Such an item works as a key
     * for list searches that rely on equals.
     */
    public ModuliListItem(String groupID)
    {
        mGroupID = groupID;
    }

    public ModuliListItem(String groupID, String matricola, String json, String html, String firma)
    {
        mGroupID = groupID;
        mMatricola = matricola;
        mModuloJson = json;
        mModuloHtml = html;
        mFirma = firma;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ModuliListItem)) return false;
        String group = ((ModuliListItem) obj).mGroupID;
        return mGroupID == null ? group == null : mGroupID.equals(group);
    }

    /**
     * Matches equals, so hash-based collections group items by mGroupID as well.
     */
    @Override
    public int hashCode()
    {
        return mGroupID == null ? 0 : mGroupID.hashCode();
    }
}
