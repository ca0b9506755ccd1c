/*
 * Supplies genericAdapter's row count, items, titles and icons, looked up by position.
 */
package com.bN;

import android.graphics.Bitmap;

public interface jsonAdapterCallback {
	int OnGetCount();
	Object OnGetItem(int position);
	Bitmap OnGetIcon(int position);
	String OnGetTitle(int position);
}
