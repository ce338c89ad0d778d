package com.taltevik.lv;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.taltevik.lv.provider.LegendContract;
import com.taltevik.proto.ClientServerProtocol.CSPLegend;
import com.taltevik.proto.ClientServerProtocol.CSPLegends;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles a featured-legends message: clears every featured flag, inserts the legends not yet
 * stored, and sets the flag of every legend of the message.
 */
public class CSPFeaturedLegendsHandler extends CSPHandler {

	private final static String TAG = "CSPFeaturedLegendsHandler";
	
	public CSPFeaturedLegendsHandler() {
		super("com.taltevik.lv.legend");
	}
	
	/**
	 * Updates with no selection, so every legend row gets featured set to false.
	 */
	private void resetFeatured(ContentResolver resolver) {
		ContentValues cv = new ContentValues(1);
		cv.put("featured", false);
		resolver.update(LegendContract.Legends.CONTENT_URI, cv, null, null);
	}
	
	@Override
	public ArrayList<ContentProviderOperation> decode(InputStream is, ContentResolver cr) 
			throws IOException {
		CSPLegends featuredLegends = CSPLegends.parseFrom(is);
		List<CSPLegend> legends = featuredLegends.getLegendsList();
		// need to make sure the featured legends are not featured anymore
		// if they are not covered by the new round 
		resetFeatured(cr);
		// resetFeatured has already run, so each legend of the message, inserted or already
		// stored, is featured again.
		for(CSPLegend legend: legends) {
			// if it's a new one
			Cursor c = cr.query(
					LegendContract.Legends.buildUriWithReadKey(legend.getReadKey()), 
					LegendContract.Legends.VIEWCOUNT_PROJECTION, null, null, null);
			if(c.getCount() == 0) {
				CSPLegendHandler.convertCSPLegendToDbInsertInstructions(legend, cr);
			}
			c.close();
			ContentValues cv = new ContentValues(1);
			cv.put("featured", true);
			cr.update(LegendContract.Legends.buildUriWithReadKey(legend.getReadKey()), cv, null, null);
		}
		return null;
	}
}
