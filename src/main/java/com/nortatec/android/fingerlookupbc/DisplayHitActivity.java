/*
 * Reads the hits of one finished search on a background thread and lists them. onCreate takes the
 * service URL, reference id and hit count from the intent and starts DisplayHitTask. doGetHits
 * asks the service for each index from 0 up to the count and appends one three-line text per hit
 * to m_oHits. onPostExecute then runs on the main thread, puts that list in the ListView and shows
 * m_sLastError if a call failed, so the list and the error text are shared between the two
 * threads.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSHitObj;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the hits of one search: each hit's details are read from the search service by the
 * reference id and the hit's index.
 */
public class DisplayHitActivity extends Activity {

	private TextView m_txtStatusMessage;
	private ListView m_lvHits;

	private String m_sURL = "";
	private String m_sReferenceId = "";
	private int m_iNumberOfHits = 0;

	/**
	 * Filled only by the background task and read by onPostExecute after it ends. Hits fetched
	 * before a failure stay in it, so a failure at index 2 of 5 still lists the first two.
	 */
	private final List<String> m_oHits = new ArrayList<String>();
	private String m_sLastError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_hit);

		Intent oIntent = getIntent();
		m_sURL = oIntent.getStringExtra("URL");
		m_sReferenceId = oIntent.getStringExtra("ReferenceId");
		// The count arrives as a string.
		m_iNumberOfHits = Integer.valueOf(oIntent.getStringExtra("NumberOfHits"));

		m_txtStatusMessage = (TextView) findViewById(R.id.txtStatusMessage);
		m_lvHits = (ListView) findViewById(R.id.lvHits);

		m_txtStatusMessage.setText("Loading " + m_iNumberOfHits + " hit(s) ...");
		new DisplayHitTask().execute((Void) null);
	} // onCreate()

	public class DisplayHitTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Turns the 0/1 result of doGetHits into the flag that onPostExecute receives.
			return doGetHits() == 0;
		}

		private int doGetHits() {
			int iRet = 0;

			try {
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);

				// Indices run from 0 to m_iNumberOfHits - 1. A count of 0 makes no call and ends
				// with an empty list and success.
				for (int iHit = 0; iHit < m_iNumberOfHits; iHit++) {
					FPSHitObj oHitObj = new FPSHitObj();
					oHitObj.setReferenceId(m_sReferenceId);
					oHitObj.setHitIndex(iHit);
					iRet = oFPS.GetHit(oHitObj);
					// The first failing index ends the loop, and the service's error text is kept
					// for the alert.
					if (iRet != 0) {
						m_sLastError = oFPS.LastError();
						return iRet;
					}

					m_oHits.add(oHitObj.getName() + "\nDOB: " + oHitObj.getDateOfBirth()
							+ "\nID: " + oHitObj.getPersonId());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one from building the FPS client, becomes the same
				// result 1 with its message kept.
				m_sLastError = "Error (doGetHits): " + e.getMessage();
				iRet = 1;
			}

			return iRet;
		} // doGetHits()

		@Override
		protected void onPostExecute(final Boolean success) {
			// The status line is replaced with the reference id whether or not the loading worked.
			m_txtStatusMessage.setText("Reference: " + m_sReferenceId);
			m_lvHits.setAdapter(new ArrayAdapter<String>(DisplayHitActivity.this,
					android.R.layout.simple_list_item_1, m_oHits));

			if (!success) {
				// The message is passed as an argument, so a % in it is shown as it is.
				Alert.showInfo(DisplayHitActivity.this, getResources().getString(R.string.app_name), "%s", m_sLastError);
			}
		}
	}
}
