/*
 * Holds one material line, with its prices and quantity kept as text and VAT kept as both an id
 * and a percentage. The totals and formatting helpers parse that text, accepting a comma or a dot.
 * A value that is not a number counts as 0 or is returned unchanged. Equality by code keeps
 * duplicates out of lists. The Parcelable part carries every field, including the price lists as
 * JSON text, between screens.
 */
package com.BraviMex;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * A material of the warehouse or of an intervento. Prices are strings as typed or as sent by the
 * server, with a dot or a comma. mPriceListino is the net price of the price list; mPrice is the
 * price charged per unit, VAT included once chosen in the quantity dialog. CustomListAdapter binds
 * the fields and getFormattedPrice() / getIvaPercent() by name.
 */
public class MaterialiListItem implements Parcelable
{
    public String mID;
    public String mBarcode;
    public String mDesc;
    public String mPriceListino;
    public String mPrice;
    public String mQta;
    public String mIva;             // id dell'iva
    public int mIvaValue;           // percentuale dell'iva
    public int mFromDepot;          // 0 furgone, 1 anagrafica, -1 risultato di ricerca
    public boolean mGaranzia;
    public boolean mReso;
    public boolean mContratto;
    public String mDifetto;
    public String mListinoDesc = "";
    public long mListinoID = 0;     // > 0 mostra l'icona del listino
    /**
     * Stays null until price lists are attached; it travels in a Parcel as its JSON text.
     */
    public JSONArray mListini = null;
    public boolean mChecked = false;

    /**
     * mID, mBarcode and mPriceListino are set only here. Everything a dialog may change goes
     * through modifyItem, so construction and editing share one path.
     */
    public MaterialiListItem(String id, String barcode, String desc, String priceListino, String price, String qta,
                             String iva, int ivaValue, int fromDepot, boolean garanzia, boolean reso, boolean contratto,
                             String difetto)
    {
        mID = id;
        mBarcode = barcode;
        mPriceListino = priceListino;
        modifyItem(desc, price, qta, iva, ivaValue, fromDepot, garanzia, reso, contratto, difetto);
    }

    /**
     * The code, barcode, list price and price-list fields are left untouched here.
     */
    public void modifyItem(String desc, String price, String qta, String iva, int ivaValue, int fromDepot,
                           boolean garanzia, boolean reso, boolean contratto, String difetto)
    {
        mDesc = desc;
        mPrice = price;
        mQta = qta;
        mIva = iva;
        mIvaValue = ivaValue;
        mFromDepot = fromDepot;
        mGaranzia = garanzia;
        mReso = reso;
        mContratto = contratto;
        mDifetto = difetto;
    }

    /**
     * Quantity times the unit price; mPrice already holds the VAT, so none is added. A value that
     * is not a number counts as 0.
     */
    public double getTotalDouble()
    {
        // For example, mQta "2" and mPrice "12,50" give 2 × 12.5 = 25.0, while mQta "abc" gives 0.
        return toDouble(mQta) * toDouble(mPrice);
    }

    /**
     * The unit price for the list, with 2 decimals.
     */
    public String getFormattedPrice()
    {
        return getFormattedPrice(mPrice, 2);
    }

    /**
     * "12.805" or "12,805" with 2 decimals gives "12,81" (decimal comma, half up, no grouping).
     * Text that is not a number is returned as it is.
     */
    public String getFormattedPrice(String price, int decimals)
    {
        try {
            // BigDecimal works on the text itself, so "12.805" is not turned into a slightly
            // smaller binary double before rounding. toPlainString avoids exponent forms such as
            // "1E+3". HALF_UP rounds away from zero, so "-1.005" becomes "-1,01".
            return new BigDecimal(price.replace(",", ".")).setScale(decimals, RoundingMode.HALF_UP).toPlainString().replace(".", ",");
        }
        catch( NumberFormatException e ) {
            return price;
        }
    }

    /**
     * The VAT rate as shown in the list, e.g. "22%".
     */
    public String getIvaPercent()
    {
        return mIvaValue + "%";
    }

    /**
     * True when price (the text of the price field) is not the price the dialog computes from the
     * price list: mPriceListino plus ivaValue percent, compared at 4 decimals as the field holds it.
     * An empty field is not manual; a negative ivaValue (no VAT chosen yet) means the item's own
     * rate, mIvaValue.
     */
    public boolean isManualPrice(String price, int ivaValue)
    {
        if( price.isEmpty() )
            return false;

        // Example: list price "10" and VAT 22 give 10 + 10 × 22 / 100 = 12.2, formatted "12.2000".
        // A field of "12,20" matches and is not manual; "12,21" is manual.
        int tIva = (ivaValue < 0) ? mIvaValue : ivaValue;
        double tListino = toDouble(mPriceListino);
        double tLordo = tListino + tListino * tIva / 100d;

        try {
            // Comparing the 4-decimal texts hides tiny double differences. A field that does not
            // parse counts as manual.
            return !format4(Double.parseDouble(price.replace(",", "."))).equals(format4(tLordo));
        }
        catch( NumberFormatException e ) {
            return true;
        }
    }

    /**
     * Two materials are the same when they have the same code, so a product already in the list is
     * not offered again.
     */
    @Override
    public boolean equals(Object obj)
    {
        if( !(obj instanceof MaterialiListItem) )
            return false;
        String tID = ((MaterialiListItem) obj).mID;
        // Two items with null codes count as equal.
        return (mID == null) ? (tID == null) : mID.equals(tID);
    }

    @Override
    public int hashCode()
    {
        // Kept consistent with equals, so hash-based collections find items by code.
        return (mID == null) ? 0 : mID.hashCode();
    }

    private static double toDouble(String value)
    {
        try {
            // A comma is turned into a dot first, so "3,5" parses as 3.5; text that still fails to
            // parse gives 0.
            return Double.parseDouble(value.replace(",", "."));
        }
        catch( NumberFormatException e ) {
            return 0;
        }
    }

    private static String format4(double value)
    {
        // DecimalFormat follows the default locale and may write a comma, so it is turned back
        // into a dot. Both sides of the comparison go through this method, so they always match in
        // form.
        return new DecimalFormat("0.0000").format(value).replace(",", ".");
    }

    // Parcelable

    protected MaterialiListItem(Parcel in)
    {
        mID = in.readString();
        mBarcode = in.readString();
        mDesc = in.readString();
        mPriceListino = in.readString();
        mPrice = in.readString();
        mQta = in.readString();
        mIva = in.readString();
        mIvaValue = in.readInt();
        mFromDepot = in.readInt();
        mGaranzia = in.readByte() != 0;
        mReso = in.readByte() != 0;
        mContratto = in.readByte() != 0;
        mDifetto = in.readString();
        mListinoDesc = in.readString();
        mListinoID = in.readLong();
        String tListini = in.readString();
        try {
            mListini = (tListini == null) ? null : new JSONArray(tListini);
        }
        catch( JSONException e ) {
            e.printStackTrace();
        }
        mChecked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mID);
        dest.writeString(mBarcode);
        dest.writeString(mDesc);
        dest.writeString(mPriceListino);
        dest.writeString(mPrice);
        dest.writeString(mQta);
        dest.writeString(mIva);
        dest.writeInt(mIvaValue);
        dest.writeInt(mFromDepot);
        dest.writeByte((byte) (mGaranzia ? 1 : 0));
        dest.writeByte((byte) (mReso ? 1 : 0));
        dest.writeByte((byte) (mContratto ? 1 : 0));
        dest.writeString(mDifetto);
        dest.writeString(mListinoDesc);
        dest.writeLong(mListinoID);
        // A null list is written as a null string, which the reading constructor turns back into
        // null.
        dest.writeString((mListini == null) ? null : mListini.toString());
        dest.writeByte((byte) (mChecked ? 1 : 0));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android uses this CREATOR to rebuild items and arrays from a Parcel.
     */
    public static final Creator<MaterialiListItem> CREATOR = new Creator<MaterialiListItem>()
    {
        @Override
        public MaterialiListItem createFromParcel(Parcel in)
        {
            return new MaterialiListItem(in);
        }

        @Override
        public MaterialiListItem[] newArray(int size)
        {
            return new MaterialiListItem[size];
        }
    };
}
