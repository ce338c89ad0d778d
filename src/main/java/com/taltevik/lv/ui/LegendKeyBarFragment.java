/*
 * Bar where the user enters a legend read key, either by typing it or by scanning a QR code with
 * the ZXing scanner. The legend is then fetched through UIUtils.fetchLegendWithReadKey, using a
 * SyncService result receiver. When the view is created, a read key already in the host activity's
 * intent starts a fetch, together with its optional mark key. Scan results are parsed as a launch
 * URL. If the legend already has a local row, the mark list opens directly; otherwise the legend
 * is fetched. onDestroy tells the receiver to dismiss its loading indicator.
 */
package com.taltevik.lv.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltevik.lv.R;
import com.taltevik.lv.provider.LegendContract;
import com.taltevik.lv.service.SyncService;
import com.taltevik.lv.util.GeneralUtils;
import com.taltevik.lv.util.UIUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class LegendKeyBarFragment extends Fragment {

	private static final String TAG = LegendKeyBarFragment.class.getSimpleName();
	private EditText etLegendKey;
	private SyncService.ServiceResultReceiver resultReceiver = null;
	 
   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
	   // Inflated with no parent; the fragment manager attaches the returned view.
	   View v = inflater.inflate(R.layout.fragment_legend_key_bar, null);
	   
	   // A new receiver is made each time the view is created, and every fetch from this fragment
	   // passes this same one.
	   resultReceiver = new SyncService.ServiceResultReceiver(null, getActivity()); 
	   etLegendKey = (EditText) v.findViewById(R.id.et_legend_key);
	   
	   etLegendKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    // Any editor action, including the enter key, starts the lookup; returning true
		    // consumes the event.
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	viewEnteredLegend();
		    	return true;
		    }
		});
	   
	   v.findViewById(R.id.btn_qr_code).setOnClickListener(new View.OnClickListener() {
		   public void onClick(View view) {
				// Use zxing barcode scanner library in an external component
				IntentIntegrator qrScanIntentIntegrator = new IntentIntegrator(getActivity());
				// The scanner runs as a separate activity; onActivityResult below parses its
				// result.
				qrScanIntentIntegrator.initiateScan();
		   }
	   });

	   v.findViewById(R.id.btn_open_legend).setOnClickListener(new View.OnClickListener() {
		   public void onClick(View view) {
			   viewEnteredLegend();
		   }
	   });
	   
	 	   // See if we need to process the data intent
	   Intent launchIntent = getActivity().getIntent();
	   if (launchIntent != null) {
		   // Only a read key starts a fetch; getStringExtra gives null when MARKKEY is absent, and
		   // that null is passed on.
		   if (launchIntent.hasExtra("com.taltevik.lv.extra.READKEY")) {
				
				UIUtils.fetchLegendWithReadKey(
						getActivity(), 
						launchIntent.getStringExtra("com.taltevik.lv.extra.READKEY"),
						launchIntent.getStringExtra("com.taltevik.lv.extra.MARKKEY"),
						resultReceiver);
		   }
	   }
	   
	   return v;
	}
   
	private void viewEnteredLegend() {
		String etLegendKeyStr = etLegendKey.getText().toString();
		// An empty field is ignored, so no fetch runs without a key.
		if (etLegendKeyStr != null && etLegendKeyStr.length() > 0) {
			UIUtils.fetchLegendWithReadKey(
					getActivity(),
					etLegendKeyStr,
					null,
					resultReceiver);
		}
	}
   
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Check if coming back from barcode scanner library
		IntentResult qrScanIntentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// parseActivityResult gives null for request codes that are not the scanner's, so other
		// results are skipped.
		if (qrScanIntentResult != null) {
			if (qrScanIntentResult.getContents() != null && qrScanIntentResult.getContents().length() > 0) {

				Bundle bnd = GeneralUtils.extractBundleFromLaunchIntentURL(qrScanIntentResult.getContents());
				if (bnd != null && bnd.containsKey("com.taltevik.lv.extra.READKEY")) {
					
					// If this view is created again, the check in onCreateView finds this read key
					// and fetches it.
					getActivity().getIntent().putExtras(bnd); // From this point in time, the intent has a readKey in it

					String readKey = bnd.getString("com.taltevik.lv.extra.READKEY");
					String markKey = bnd.getString("com.taltevik.lv.extra.MARKKEY");

					Cursor c = getActivity().getContentResolver().query(
							LegendContract.Legends.buildUriWithReadKey(readKey),
							new String[] {"legend_title"},
							null, null, null);

					// A title row means the legend is already stored locally, so the mark list
					// opens with the optional mark key instead of fetching again.
					if (c.moveToFirst()) {
						UIUtils.launchMarkListActivity(getActivity(), readKey, markKey);
					} else {
						UIUtils.fetchLegendWithReadKey(
								getActivity(), 
								bnd.getString("com.taltevik.lv.extra.READKEY"),
								markKey,
								resultReceiver);
					}
					c.close();
				}
			}
		}
	 }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is only set in onCreateView, so it may still be null if the view was never
		// created.
		if (resultReceiver != null) {
			resultReceiver.dismissLoading();
		}
	}
}
