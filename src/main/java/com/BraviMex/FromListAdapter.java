/*
 * A Spinner adapter that shows a list of FromSpinnerItem entries. Both the closed spinner view and
 * each drop-down row come from getCustomView. That method inflates from_spinner_item, shows or
 * hides the icon depending on the item, and sets the title text. Counts, items and ids are all
 * read straight from the list given to the constructor.
 */
package com.BraviMex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.iesse.APeMobile.R;

import java.util.ArrayList;

public class FromListAdapter implements SpinnerAdapter
{
    private Activity context;
    private ArrayList<FromSpinnerItem> items;

    /**
     * The list is kept by reference, not copied, so getCount, getItem and isEmpty read it as it
     * stands at each call.
     */
    public FromListAdapter(Activity context, ArrayList<FromSpinnerItem> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which matches hasStableIds reporting false: an item's id
        // changes when the list is reordered.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call and ignores convertView. A positive mResourceIcon is set as
     * the icon. Zero or a negative value hides the icon with GONE, so it takes no space beside the
     * title.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent)
    {
        // The position must be within the list, or ArrayList.get throws IndexOutOfBoundsException.
        FromSpinnerItem c = items.get(position);

        LayoutInflater inflater = context.getLayoutInflater();
        @SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.from_spinner_item, parent, false);

        if (c.mResourceIcon > 0) {
            ImageView icon = row.findViewById(R.id.icon);
            icon.setImageResource(c.mResourceIcon);
        } else {
            row.findViewById(R.id.icon).setVisibility(View.GONE);
        }

        TextView textView = row.findViewById(R.id.tfTitle);
        textView.setText(c.mItemText);

        return row;
    }
}
