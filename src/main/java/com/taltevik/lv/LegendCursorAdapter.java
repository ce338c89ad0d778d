/*
 * Binds legend rows of a cursor to list items: newView inflates the item layout for each new view,
 * and bindView, called for each row, sets the title text and the icon looked up by the row's read
 * key.
 */
package com.taltevik.lv;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltevik.lv.util.GeneralUtils;

public class LegendCursorAdapter extends CursorAdapter {

	private final static String TAG = "LegendCursorAdapter"; 
	
	public LegendCursorAdapter(Context context, Cursor c, int flags) {		
		super(context, c, flags);
	}

	@Override
	public void bindView(View view, Context c, Cursor cursor) {
		String legendTitle = cursor.getString(cursor.getColumnIndex("legend_title"));
		TextView tvTitle = (TextView)view.findViewById(R.id.legend_title);
		tvTitle.setText(legendTitle);
		
		String readKey = cursor.getString(cursor.getColumnIndex("legend_readkey"));		
		ImageView ivIcon = (ImageView)view.findViewById(R.id.legend_icon);
		Bitmap bm = GeneralUtils.getIcon(c, readKey);
		ivIcon.setImageBitmap(bm);
	}

	@Override
	public View newView(Context c, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list adds the returned view itself; bindView fills it
		// in afterwards.
		View v = LayoutInflater.from(c).inflate(R.layout.legend_list_item, parent, false);
		return v;
	}

}
