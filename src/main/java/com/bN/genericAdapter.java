/*
 * Fills each list row from a jsonAdapterCallback given at construction: the count, items, titles
 * and icons come from the callback, and this class inflates the row layout and sets its text and
 * image. A missing callback, or one that throws, gives empty defaults: 0 rows, a null item, an
 * empty title and a hidden icon.
 */
package com.bN;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.BraviMex.APeApplication;
import com.iesse.APeMobile.R;

public class genericAdapter extends BaseAdapter {

	private final APeApplication mApp = APeApplication.get();
	private jsonAdapterCallback mCallbacks;
	
	public genericAdapter(jsonAdapterCallback callbacks) {
		mCallbacks = callbacks;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (mCallbacks != null) {
			try {
				count = mCallbacks.OnGetCount();
			} catch (Exception e) {
				
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		if (mCallbacks != null) {
			try {
				o = mCallbacks.OnGetItem(position);
			} catch (Exception e) {
				
			}
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable when the callback's data changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A recycled row is reused as is; only a new row is inflated.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.normal_list_item, null);
		}

		TextView title = view.findViewById(R.id.tfTitle);
		ImageView img = view.findViewById(R.id.icon);

		String stitle = "";
		Bitmap bmp = null;
		
		if (mCallbacks != null) {
			// Both calls share one try, so if OnGetTitle throws the icon is never fetched, while a
			// throwing OnGetIcon still leaves the title in place.
			try {
				stitle = mCallbacks.OnGetTitle(position);
				bmp = mCallbacks.OnGetIcon(position);
			} catch (Exception e) {
				
			}
		}
		
		title.setText(stitle);
		if (bmp == null) {
			// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned in rows
			// with and without icons.
			img.setVisibility(View.INVISIBLE);
		} else {
			img.setVisibility(View.VISIBLE);
			img.setImageBitmap(bmp);
		}
		
		return view;
	}

}
