/*
 * Feeds an ExpandableListView from a list of titles and a map from each title to its texts. Group
 * positions index mTitles, and a child is found by taking its group's title as the key into
 * mDetails and then indexing that list. Group rows reuse the platform's one-line expandable item
 * layout, while child rows are bare TextViews built in code. Ids follow positions and nothing is
 * selectable as a child.
 */
package com.bN;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.BraviMex.APeApplication;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter of the permission list: each title is a group, its texts are the children. The children
 * are markup, shown through APeApplication.renderText.
 */
public class CustomExpandableListview extends BaseExpandableListAdapter {
    private final Context mContext;
    private final List<String> mTitles;
    private final HashMap<String, List<String>> mDetails;

    private final APeApplication mApp = APeApplication.get();

    public CustomExpandableListview(Context context, List<String> titles, HashMap<String, List<String>> details) {
        mContext = context;
        mTitles = titles;
        mDetails = details;
    }

    @Override
    public int getGroupCount() {
        return mTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Precondition: every title in mTitles is a key of mDetails, since the count is the size
        // of that title's list.
        return mDetails.get(mTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDetails.get(mTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, so child 0 of every group has id 0; hasStableIds
        // returning false allows this.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflation happens only for new rows; a recycled group row keeps its layout and just
            // gets the new title.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView title = convertView.findViewById(android.R.id.text1);
        title.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled child row is always the TextView created below, so the cast holds for every
        // non-null convertView.
        TextView text = (TextView) convertView;
        if (text == null) {
            // Wraps its height: the texts run over several lines.
            text = new TextView(mContext);
            int pad = mApp.convertDpToPixel(16);
            // With pad at 32 px the insets are 64 px on the left, 32 px on the right and 16 px at
            // top and bottom, which indents children past their title.
            text.setPadding(pad * 2, pad / 2, pad, pad / 2);
        }
        // The text is set on every call, new or recycled, so a reused row never keeps the text of
        // its former position.
        text.setText(mApp.renderText((String) getChild(groupPosition, childPosition)));
        return text;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
