/*
 * Decodes a CSPMarks message and hands its marks, with no legend, to
 * CSPLegendHandler.convertCSPMarksToDbInstructions, so stored marks are updated and keep their
 * read key while new ones are only logged. Writes go through the resolver, and decode returns
 * null.
 */
package com.taltevik.lv;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.taltevik.proto.ClientServerProtocol.CSPMark;
import com.taltevik.proto.ClientServerProtocol.CSPMarks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CSPMarksHandler extends CSPHandler {
	final private static String TAG = "CSPMarksHandler";
	
	public CSPMarksHandler() {
		super("com.taltevik.lv.legend");
	}

	@Override
	public ArrayList<ContentProviderOperation> decode(InputStream is, ContentResolver cr)
			throws IOException {
		CSPMarks cspMarks = CSPMarks.parseFrom(is);
		List<CSPMark> marks = cspMarks.getMarksList();
		CSPLegendHandler.convertCSPMarksToDbInstructions(null, marks, cr);
		return null;
	}


}
