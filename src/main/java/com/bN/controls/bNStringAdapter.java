/*
 * A read-only ListAdapter over a fixed CharSequence array, with one from_spinner_item row for each
 * entry. An entry starting with "/-" is listed without those two characters, drawn in the disabled
 * text colour and reported as not enabled, so the list will not let it be picked. Registered
 * observers are ignored, so the list is never told about changes to the array.
 */
package com.bN.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.iesse.APeMobile.R;

public class bNStringAdapter implements ListAdapter
{

    private Context		mContext;
    private CharSequence	mArray[];
    private LayoutInflater mInflater;

    public bNStringAdapter(Context context__, CharSequence[] array__)
    {

        mArray 		= array__;
        mContext 	= context__;
        mInflater   = LayoutInflater.from(mContext);

    }

    @Override
    public boolean areAllItemsEnabled()
    {

        // Returning false makes the list call isEnabled for each position, which is how the "/-"
        // entries get blocked.
        return false;

    }

    @Override
    public int getCount()
    {

        return mArray.length;

    }

    @Override
    public Object getItem(int position__)
    {


        return getItemText(position__);

    }

    @Override
    public long getItemId(int position__)
    {

        // Ids are simply positions, which matches hasStableIds returning false.
        return position__;

    }

    @Override
    public int getItemViewType(int position__)
    {

        return 0;

    }

    @Override
    public View getView(int position__, View convertView__, ViewGroup parent__ )
    {

        View result = convertView__;

        // Recycled rows are reused as they are. The colour and text are set on every call, so a
        // row that last showed a disabled item is recoloured.
        if (convertView__ == null)
        {

            result = mInflater.inflate(R.layout.from_spinner_item, null);

        }

        TextView title = result.findViewById(R.id.tfTitle);

        if (isItemEnabled(position__))
        {

            title.setTextColor(ContextCompat.getColor(mContext, R.color.text));

        }
        else
        {

            title.setTextColor(ContextCompat.getColor(mContext, R.color.disabled_text));

        }

        title.setText(getItemText(position__));

        return result;

    }

    @Override
    public int getViewTypeCount()
    {

        return 1;

    }

    @Override
    public boolean hasStableIds()
    {

        return false;

    }

    @Override
    public boolean isEmpty()
    {


        return mArray.length == 0;

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer__) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer__) {}

    @Override
    public boolean isEnabled(int position__)
    {

        return isItemEnabled(position__);

    }

    // Items prefixed with "/-" are shown disabled, without the prefix
    private CharSequence getItemText(int iIndexed__)
    {

        CharSequence name = mArray[iIndexed__];

        // For example, "/-Off" comes back as "Off" here and gives false from isItemEnabled, while
        // "On" is returned unchanged.
        if (name.subSequence(0, 2).equals("/-"))

            name = name.subSequence(2, name.length());

        return name;

    }

    private boolean isItemEnabled(int iIndexed__)
    {

        CharSequence name = mArray[iIndexed__];

        return !name.subSequence(0, 2).equals("/-");

    }

}
