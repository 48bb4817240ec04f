/*
 * Runs one fingerprint search on a background thread and hands its outcome back to the screen that
 * started it. onCreate reads the URL, username, two print file paths and two finger numbers from
 * the intent, then starts SearchTask. doSearch reads both files whole, sends them through
 * FPS.Search with 4 retries and a 30 s timeout, and keeps the reference id and hit count.
 * onPostExecute packs these and the error state into the result and finishes. btnCancel_Click
 * instead cancels the task and finishes with RESULT_CANCELED.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSSearchObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends the two captured prints with their finger numbers to the search service. It returns
 * RESULT_OK with "Cancelled" and "Error" ("true"/"false"), "LastError", "ReferenceId" and the int
 * "NumberOfHits"; Cancel returns RESULT_CANCELED.
 */
public class SearchingActivity extends Activity {

	/**
	 * Holds the running task so Cancel can stop it. It is set back to null when the task ends or
	 * is cancelled.
	 */
	private SearchTask m_oSearchTask = null;

	private String m_sURL = "";
	private String m_sUsername = "";
	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";
	private int m_iFinger1 = 0;
	private int m_iFinger2 = 0;

	private String m_sReferenceId = "";
	private int m_iNumberOfHits = 0;
	private String m_sLastError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searching);

		Intent oIntent = getIntent();
		m_sURL = oIntent.getStringExtra("URL");
		m_sUsername = oIntent.getStringExtra("Username");
		m_sFP1FileName = oIntent.getStringExtra("FP1FileName");
		m_sFP2FileName = oIntent.getStringExtra("FP2FileName");
		// The finger numbers arrive as strings. A missing or non-numeric value makes
		// Integer.valueOf throw before the task starts.
		m_iFinger1 = Integer.valueOf(oIntent.getStringExtra("Finger1"));
		m_iFinger2 = Integer.valueOf(oIntent.getStringExtra("Finger2"));

		m_oSearchTask = new SearchTask();
		m_oSearchTask.execute((Void) null);
	} // onCreate()

	public void btnCancel_Click(View view) {
		if (m_oSearchTask != null) {
			// After cancel(true), AsyncTask runs onCancelled instead of onPostExecute, so no
			// RESULT_OK result is set over this one.
			m_oSearchTask.cancel(true);
		}

		Intent oIntent = new Intent();
		oIntent.putExtra("Cancelled", "true");
		setResult(RESULT_CANCELED, oIntent);
		finish();
	} // btnCancel_Click()

	public class SearchTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return doSearch() == 0;
		}

		/**
		 * Returns 0 on success; otherwise it returns the FPS result, or 1 on an exception, with
		 * m_sLastError set.
		 */
		private int doSearch() {
			int iRet = 0;

			try {
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(30000);

				FPSSearchObj oSearchObj = new FPSSearchObj();
				oSearchObj.setUsername(m_sUsername);
				oSearchObj.setFinger1(m_iFinger1);
				// A missing print file makes readFile throw, which lands in the catch with result
				// 1 before any request is sent.
				oSearchObj.setFP1Data(readFile(m_sFP1FileName));
				oSearchObj.setFinger2(m_iFinger2);
				oSearchObj.setFP2Data(readFile(m_sFP2FileName));

				iRet = oFPS.Search(oSearchObj);
				if (iRet != 0) {
					m_sLastError = oFPS.LastError();
					return iRet;
				}

				// Set only on success. On failure the defaults, an empty id and 0 hits, go back to
				// the caller.
				m_sReferenceId = oSearchObj.getReferenceId();
				m_iNumberOfHits = oSearchObj.getNumberOfHits();
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doSearch): " + e.getMessage();
				iRet = 1;
			}

			return iRet;
		} // doSearch()

		/**
		 * Reads the whole file into a buffer sized by File.length(). It loops because read may
		 * return fewer bytes than asked.
		 */
		private byte[] readFile(String sFileName) throws IOException {
			File oFile = new File(sFileName);
			byte[] oData = new byte[(int) oFile.length()];
			FileInputStream in = new FileInputStream(oFile);
			int iRead = 0;
			while (iRead < oData.length) {
				iRead += in.read(oData, iRead, oData.length - iRead);
			}
			in.close();
			return oData;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			m_oSearchTask = null;

			Intent oIntent = new Intent();
			oIntent.putExtra("Cancelled", "false");
			oIntent.putExtra("Error", success ? "false" : "true");
			oIntent.putExtra("LastError", m_sLastError);
			oIntent.putExtra("ReferenceId", m_sReferenceId);
			// Unlike the string extras read in onCreate, the hit count is put as an int.
			oIntent.putExtra("NumberOfHits", m_iNumberOfHits);
			setResult(RESULT_OK, oIntent);
			finish();
		}

		@Override
		protected void onCancelled() {
			// Only clears the reference; btnCancel_Click has already set the result.
			m_oSearchTask = null;
		}
	}
}
