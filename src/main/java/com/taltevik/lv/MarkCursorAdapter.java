/*
 * Binds mark rows to list items and serves fast-scroll sections from an AlphabetIndexer over the
 * mark_name column. Each row shows the name, a highlighted background when starred and the icon
 * found by legend read key and mark key. swapCursor keeps the indexer on the current cursor.
 */
package com.taltevik.lv;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.taltevik.lv.util.GeneralUtils;

public class MarkCursorAdapter extends CursorAdapter implements SectionIndexer {
	AlphabetIndexer mIndexer;

	public MarkCursorAdapter(Context context, Cursor c, int flags) {		
		super(context, c, flags);
		if(c != null) {
			// The alphabet gives 27 sections, a space then A to Z; positions are only right when
			// the cursor is sorted by mark_name.
			mIndexer = new AlphabetIndexer(c, 
					c.getColumnIndex("mark_name"), 
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
	}

	@Override
	public void bindView(View view, Context c, Cursor cursor) {
		String markName = cursor.getString(cursor.getColumnIndex("mark_name"));
		TextView tvTitle = (TextView)view.findViewById(R.id.mark_name);
		tvTitle.setText(markName);
		
		int star = cursor.getInt(cursor.getColumnIndex("star"));
		
		// Any nonzero star value gets the highlight color, not just 1.
		if(star == 0) {
			view.setBackgroundColor(Color.WHITE);
		} else {
			view.setBackgroundColor(0xFFF9DDB7);
		}
		
		String markKey = cursor.getString(cursor.getColumnIndex("mark_key"));		
		String legendReadKey = cursor.getString(cursor.getColumnIndex("mark_readkey"));		
		ImageView ivIcon = (ImageView)view.findViewById(R.id.mark_icon);
		Bitmap bm = GeneralUtils.getMarkIcon(c, legendReadKey, markKey);
		ivIcon.setImageBitmap(bm);
	}

	@Override
	public View newView(Context c, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(c).inflate(R.layout.mark_list_item, parent, false);
		return v;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor oldCursor = super.swapCursor(newCursor);
		
		// A null cursor at construction leaves mIndexer null, so it is built at the first non-null
		// swap; after that the existing indexer is only pointed at the new cursor.
		if(mIndexer == null) {
			if(newCursor != null) {
				mIndexer = new AlphabetIndexer(newCursor, 
						newCursor.getColumnIndex("mark_name"), 
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}
		} else {
			mIndexer.setCursor(newCursor);
		}
		
		return oldCursor;
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Without an indexer, section lookups fall back to 0 and getSections to null.
		return mIndexer != null ? mIndexer.getPositionForSection(sectionIndex) : 0 ;
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer != null ? mIndexer.getSectionForPosition(position) : 0 ;
	}

	@Override
	public Object[] getSections() {
		return mIndexer != null ? mIndexer.getSections() : null ;
	}		


}
