/*
 * Decodes a serialized legend message and writes it through the ContentResolver into the legend,
 * mark, geo and time tables. decode looks the legend up by read key and takes the insert path when
 * no row exists, else the update path. Marks already stored are updated row by row, while new
 * marks have their mark, geo and time rows collected in three lists and bulk inserted in that
 * order. The update path flags the legend's marks as trash first and deletes trashed rows last, so
 * marks missing from the message are removed. Other handlers call the static methods directly.
 */
package com.taltevik.lv;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.proto.ClientServerProtocol.CSPGeoContext;
import com.taltevik.proto.ClientServerProtocol.CSPLegend;
import com.taltevik.proto.ClientServerProtocol.CSPMark;
import com.taltevik.proto.ClientServerProtocol.CSPTimeContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CSPLegendHandler extends CSPHandler {
	
	private final static String TAG = "CSPLegendHandler";

	public CSPLegendHandler() {
		super("com.taltevik.lv.legend");
	}

	@Override
	public ArrayList<ContentProviderOperation> decode(InputStream is, ContentResolver cr) 
			throws IOException {
		CSPLegend csplegend = CSPLegend.parseFrom(is);
		// The cursor is used only for its row count: zero rows under this read key means the
		// legend is new.
		Cursor c = cr.query(
				LegendContract.Legends.buildUriWithReadKey(csplegend.getReadKey()), 
				LegendContract.Legends.VIEWCOUNT_PROJECTION, null, null, null);
		if(c.getCount() == 0) {
			convertCSPLegendToDbInsertInstructions(csplegend, cr);
		} else {
			convertCSPLegendToDbUpdateInstructions(csplegend, cr);
		}
		c.close();
		// All writes go straight to the resolver, so null is returned rather than a batch of
		// operations.
		return null;
	}
	
	/**
	 * Writes only the legend fields the message carries, so an absent title or icon leaves the
	 * stored value as it is, then rebuilds the legend's mark list.
	 */
	static void convertCSPLegendToDbUpdateInstructions(CSPLegend csplegend, ContentResolver cr) {
		
		Uri uri = LegendContract.Legends.buildUriWithReadKey(csplegend.getReadKey());
		ContentValues cv = new ContentValues(5);
		if(csplegend.hasTitle()) {
			cv.put("legend_title", csplegend.getTitle());
		}
		if(csplegend.hasDescription()) {
			cv.put("legend_desc", csplegend.getDescription());
		}
		if(csplegend.hasIconUrl()) {
			cv.put("legend_icon_path", csplegend.getIconUrl());
		}		
		if(csplegend.hasFeatured()) {
			cv.put("featured", csplegend.getFeatured());
		}
		if(csplegend.hasIcon()) {
			cv.put("legend_icon", csplegend.getIcon().toByteArray());
		}
		cr.update(uri, cv, null, null);

		// in case the client changed the mark list, we need to do a full refresh
		// for the marks under this legend, here this is achieved by first mark the
		// marks under this legend as trash and them delete the trashed records
		cv = new ContentValues(1);
		cv.put("trash", true);
		cr.update(LegendContract.Marks.buildUriWithReadKey(csplegend.getReadKey()), cv, null, null);
		
		// Marks still present in the message get trash 0 back, either from the update values or
		// the insert values.
		convertCSPMarksToDbInstructions(csplegend, csplegend.getMarksList(), cr);

		// Runs after the writes, so marks inserted with trash 0 and updated marks, whose trash flag
		// the update clears, are kept; it selects by trash flag alone, not by this read key.
		cr.delete(LegendContract.Marks.buildUriWithTrash(true), null, null);
	}

	/**
	 * Each mark is looked up by its own key: a stored mark is updated at once, while a new one
	 * only has its values queued, and the three bulk inserts run after the loop. With a null
	 * legend, as CSPMarksHandler passes, new marks are only logged and queue nothing, so only
	 * stored marks change.
	 */
	static void convertCSPMarksToDbInstructions(CSPLegend legend, 
			List<CSPMark> marks, ContentResolver cr) {
		ArrayList<ContentValues> marksValues = new ArrayList<ContentValues>();
		ArrayList<ContentValues> geosValues = new ArrayList<ContentValues>();
		ArrayList<ContentValues> timesValues = new ArrayList<ContentValues>();
		for(CSPMark mark: marks) {
			
			Uri u = LegendContract.Marks.buildUriWithKey(mark.getKey());
			Cursor c = cr.query(u, LegendContract.BASIC_PROJECTION, null, null, null);
			if(c.getCount() > 0) {
				convertCSPMarkToDbUpdateInstructions(u, legend, mark, cr);
			} else {
				convertCSPMarkToDbInsertInstructions(legend, mark, marksValues, geosValues, timesValues);
			}
			c.close();
		}

		// bulkInsert runs even when a list is empty, passing a zero-length array.
		ContentValues[] cvs = new ContentValues[marksValues.size()];
		marksValues.toArray(cvs);
		cr.bulkInsert(LegendContract.Marks.CONTENT_URI, cvs);
		cvs = new ContentValues[geosValues.size()];
		geosValues.toArray(cvs);
		cr.bulkInsert(LegendContract.Geo.CONTENT_URI, cvs);
		cvs = new ContentValues[timesValues.size()];
		timesValues.toArray(cvs);
		cr.bulkInsert(LegendContract.Time.CONTENT_URI, cvs);
		
		
	}
	
	/**
	 * Replaces, rather than merges, the geo and time rows of one stored mark: all rows for its key
	 * are deleted, then each context in the message is inserted one by one.
	 */
	static void convertCSPMarkToContextUpdate(CSPLegend legend, CSPMark mark, ContentResolver cr) {
		
		// Without a legend, as CSPMarksHandler passes, the rows keep the read key of the stored mark.
		String readKey = null;
		if (legend != null) {
			readKey = legend.getReadKey();
		} else {
			// If this query finds no row, readKey stays null and the new context rows carry a null
			// read key.
			Cursor c = cr.query(LegendContract.Marks.buildUriWithKey(mark.getKey()),
					LegendContract.Marks.READKEY_PROJECTION, null, null, null);
			if (c.moveToFirst()) {
				readKey = c.getString(c.getColumnIndex("mark_readkey"));
			}
			c.close();
		}
		Uri uri = LegendContract.Geo.buildUriWithMarkKey(mark.getKey());
		
		// drop the existing geo contexts of this mark
		cr.delete(uri, null, null);
		
		if (mark.getGeoContextCount() > 0) { 
			List<CSPGeoContext> geoContexts = mark.getGeoContextList();
			for (CSPGeoContext geoContext : geoContexts) {
				// A context is skipped only when both coordinates are exactly 0.0; for example lat
				// 0.0 with lng 12.5 is still stored.
				if (geoContext.getLat()==0.0 && geoContext.getLng()==0.0) {
					// skip geo contexts without geo data
					continue;
				}
				ContentValues cv = new ContentValues(5);						
				cv.put("geo_lat", geoContext.getLat());
				cv.put("geo_lng", geoContext.getLng());
				cv.put("geo_markkey", mark.getKey());
				cv.put("geo_readkey", readKey);
				cv.put("visible", 0);
				cr.insert(LegendContract.Geo.CONTENT_URI, cv);
			}
		}
		
		uri = LegendContract.Time.buildUriWithMarkKey(mark.getKey());
		
		// drop the existing time contexts of this mark
		cr.delete(uri, null, null);

		if (mark.getTimeContextCount() > 0) { 
			List<CSPTimeContext> timeContexts = mark.getTimeContextList();
			for (CSPTimeContext timeContext : timeContexts) {
				ContentValues cv = new ContentValues(5);
				cv.put("time_start", timeContext.getStartTime());
				cv.put("time_end", timeContext.getEndTime());
				cv.put("time_markkey", mark.getKey());
				cv.put("time_readkey", readKey);
				cv.put("visible", 0);
				cr.insert(LegendContract.Time.CONTENT_URI, cv);
			}
		}
	}	

	/**
	 * Builds the same rows as convertCSPMarkToContextUpdate but appends them to the caller's lists
	 * instead of writing them, taking the read key from legend, which must not be null here.
	 */
	static void convertCSPMarkToContextInsert(CSPLegend legend, CSPMark mark,
			ArrayList<ContentValues> geosValues, ArrayList<ContentValues> timesValues) {
		
		if (mark.getGeoContextCount() > 0) { 
			List<CSPGeoContext> geoContexts = mark.getGeoContextList();
			for (CSPGeoContext geoContext : geoContexts) {
				if (geoContext.getLat()==0.0 && geoContext.getLng()==0.0) {
					// skip geo contexts that carry no geo data
					continue;
				}
				ContentValues cv = new ContentValues(5);						
				cv.put("geo_lat", geoContext.getLat());
				cv.put("geo_lng", geoContext.getLng());
				cv.put("geo_markkey", mark.getKey());
				cv.put("geo_readkey", legend.getReadKey());
				cv.put("visible", 0);
				geosValues.add(cv);
			}
		}
		
		if (mark.getTimeContextCount() > 0) { 
			List<CSPTimeContext> timeContexts = mark.getTimeContextList();
			for (CSPTimeContext timeContext : timeContexts) {
				ContentValues cv = new ContentValues(5);
				cv.put("time_start", timeContext.getStartTime());
				cv.put("time_end", timeContext.getEndTime());
				cv.put("time_markkey", mark.getKey());
				cv.put("time_readkey", legend.getReadKey());
				cv.put("visible", 0);
				timesValues.add(cv);
			}
		}
	}	


	// updating specific single mark
	static void convertCSPMarkToDbUpdateInstructions(Uri uri, CSPLegend legend, CSPMark mark, ContentResolver cr) {
		// A legend sets the mark's read key, moving it under that legend; with null the stored
		// read key is left as it is.
		ContentValues cv = new ContentValues(5);

		if(legend != null) {
			cv.put("mark_readkey", legend.getReadKey());
		}
		
		if(mark.hasName()) {
			cv.put("mark_name", mark.getName());
		}		
		if(mark.hasIconUrl()) {
			cv.put("mark_icon_path", mark.getIconUrl());
		}		
		if(mark.hasIcon()) {
			cv.put("mark_icon", mark.getIcon().toByteArray());
			GeneralUtils.removeMarkIconCache(mark.getKey());
		}		
		
		// Contexts are replaced only when the message carries at least one geo or time context; a
		// mark with none keeps its stored contexts.
		if (mark.getGeoContextCount() > 0 || mark.getTimeContextCount() > 0) {
			// yep, it's the old mark, but with new context
			convertCSPMarkToContextUpdate(legend, mark, cr);
		}
		
		
		// regardless of any updates, the mark was updated, right?
		cv.put("updated", System.currentTimeMillis());
		// trash 0 clears the flag set by convertCSPLegendToDbUpdateInstructions, so this mark
		// survives its delete step.
		cv.put("trash", 0);
		// cv is never empty here since updated and trash are always set, e.g. a mark with no name,
		// icon or contexts still gets a new timestamp.
		cr.update(uri, cv, null, null);
	}

	
	
	
	/* legend insertion */

	static void convertCSPLegendToDbInsertInstructions(CSPLegend legend, ContentResolver cr){

		// The legend row is inserted before its marks, with every column set: missing optional
		// strings become empty strings, featured defaults to false, and the counters and star
		// start at 0; only the icon bytes are left out when absent.
		ContentValues cv = new ContentValues(12);
		cv.put("legend_title", legend.hasTitle() ? legend.getTitle() : "");
		cv.put("legend_readkey", legend.getReadKey());
		cv.put("legend_editkey", legend.hasEditKey() ? legend.getEditKey() : "");
		cv.put("legend_icon_path", legend.hasIconUrl() ? legend.getIconUrl() : "");
		cv.put("legend_desc", 
				legend.hasDescription() ? legend.getDescription() : "");
		cv.put("updated", 
				System.currentTimeMillis());
		cv.put("viewed", 0);
		cv.put("edited", 0);
		cv.put("view_count", 0);
		cv.put("featured", 
				legend.hasFeatured() ? legend.getFeatured() : false);
		cv.put("star", 0);		
		if(legend.hasIcon()) {
			cv.put("legend_icon", legend.getIcon().toByteArray());
		}
		cr.insert(LegendContract.Legends.CONTENT_URI, cv);
		
		// Every mark is treated as new here, with no lookup of existing rows, and nothing is bulk
		// inserted when the legend has no marks.
		if (legend.getMarksCount() > 0) {
			List<CSPMark> marks = legend.getMarksList();
			ArrayList<ContentValues> marksValues = new ArrayList<ContentValues>(legend.getMarksCount());
			ArrayList<ContentValues> geosValues = new ArrayList<ContentValues>();
			ArrayList<ContentValues> timesValues = new ArrayList<ContentValues>();
			
			for(CSPMark mark: marks) {
				convertCSPMarkToDbInsertInstructions(legend, mark, marksValues, geosValues, timesValues);
			}
			
			ContentValues[] cvs = new ContentValues[marksValues.size()];
			marksValues.toArray(cvs);
			cr.bulkInsert(LegendContract.Marks.CONTENT_URI, cvs);
			cvs = new ContentValues[geosValues.size()];
			geosValues.toArray(cvs);
			cr.bulkInsert(LegendContract.Geo.CONTENT_URI, cvs);
			cvs = new ContentValues[timesValues.size()];
			timesValues.toArray(cvs);
			cr.bulkInsert(LegendContract.Time.CONTENT_URI, cvs);
		}
	}
	
	static void convertCSPMarkToDbInsertInstructions(CSPLegend legend, CSPMark mark, 
				ArrayList<ContentValues> marksValues, ArrayList<ContentValues> geosValues, 
				ArrayList<ContentValues> timesValues) {
		ContentValues cv = new ContentValues();
		// A null legend only logs the key, so no mark row and no context rows are produced for
		// that mark.
		if(legend == null) {
			// legend can't be null
			Log.e(TAG, "There's no associated legend for " + mark.getKey());
		} else {
			cv.put("mark_readkey", legend.getReadKey());
			cv.put("mark_name", 
					mark.hasName() ? mark.getName(): "");
			cv.put("mark_key", mark.getKey());
			if(mark.hasIconUrl()) {
				cv.put("mark_icon_path", mark.getIconUrl());
			}
			if(mark.hasIcon()) {
				cv.put("mark_icon", mark.getIcon().toByteArray());
			}
			cv.put("updated", System.currentTimeMillis());
			cv.put("viewed", 0);
			cv.put("edited", 0);
			cv.put("view_count", 0);
			cv.put("trash", 0);
			cv.put("star", 0);
			// New marks start visible with trash 0, while their context rows start with visible 0.
			cv.put("mark_visible", 1);
			marksValues.add(cv);

			convertCSPMarkToContextInsert(legend, mark, geosValues, timesValues);
		}
	}
	
	
	
}
