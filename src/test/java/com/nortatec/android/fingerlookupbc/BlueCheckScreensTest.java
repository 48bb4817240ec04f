/*
 * Tests the reader screens against a paired reader object that the test drives. The single capture
 * screen must show a captured print, recover from a missed description, report a cancelled capture
 * and disconnect on destroy. The receiver screen must keep running across a recreate, list each
 * received print with its finger number and stop on request. A reader paired under another name
 * must give an error dialog.
 */
package com.nortatec.android.fingerlookupbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BlueCheckReader;

public class BlueCheckScreensTest extends AppTest {

	@Test
	public void singleCaptureShowsThePrintThenACancel() throws Exception {
		// The reader is paired before the screen is built. The last test shows that a reader
		// paired under another name is not found.
		BlueCheckReader oReader = BlueCheckReader.pair("BC2u58190", "BC2 1.0");
		ActivityController<BlueCheckActivity> oController = Robolectric.buildActivity(BlueCheckActivity.class).setup();
		BlueCheckActivity oActivity = oController.get();
		// The finger field starts at R Thumb.
		assertEquals("R Thumb", ((EditText) oActivity.findViewById(R.id.bluecheckFingerDescET)).getText().toString());
		ImageView iv = (ImageView) oActivity.findViewById(R.id.bluecheckIV);

		// The reader misses the first description, so it goes again.
		oReader.missDescription();
		oActivity.findViewById(R.id.bluecheckCaptureBtn).performClick();
		// The finger is placed after the click, so the capture is already waiting on the reader.
		oReader.placeFinger(print("person1-finger2.wsq"));
		// The ImageView gets a drawable only once the captured print has been shown.
		waitFor(() -> iv.getDrawable() != null);

		oActivity.findViewById(R.id.bluecheckCaptureBtn).performClick();
		// A cancel on the reader side during the second capture must show up as a dialog.
		oReader.cancelCapture();
		waitFor(() -> "Capture canceled".equals(dialogMessage()));
		oController.destroy();
		// Destroying the screen must close the reader connection.
		assertFalse(oReader.isConnected());
	}

	@Test
	public void receiverListsPrintsWithNumbersAndStops() throws Exception {
		BlueCheckReader oReader = BlueCheckReader.pair("BC2u58190", "BC2 1.0");
		ActivityController<BlueCheckReceiverActivity> oController = Robolectric.buildActivity(BlueCheckReceiverActivity.class).setup();
		oController.get().findViewById(R.id.bluecheck_receiverStartBtn).performClick();
		// Turning the device hands the running reader to the new screen.
		Activity oActivity = oController.recreate().get();
		TextView tvStatus = (TextView) oActivity.findViewById(R.id.bluecheck_receiverStatusTV);
		assertTrue(oActivity.findViewById(R.id.bluecheck_receiverStopBtn).isEnabled());
		waitFor(() -> tvStatus.getText().toString().equals("Connected  BC2 1.0"));

		// A capture failure is queued before the two prints. Waiting for exactly two rows shows
		// the failure adds no row.
		oReader.failCapture(1);
		oReader.placeFingers(print("person2-finger2.wsq"), print("person2-finger3.wsq"));
		ListView lv = (ListView) oActivity.findViewById(R.id.bluecheck_receiverLV);
		waitFor(() -> lv.getCount() == 2);
		// Row 1 is the second print, and its label must read 3.
		View oRow = lv.getAdapter().getView(1, null, lv);
		assertEquals("3", ((TextView) oRow.findViewById(R.id.image_text_rowTV)).getText().toString());
		assertNotNull(((ImageView) oRow.findViewById(R.id.image_text_rowIV)).getDrawable());

		oActivity.findViewById(R.id.bluecheck_receiverStopBtn).performClick();
		// Stop must return the status to Not connected and enable Start again.
		waitFor(() -> tvStatus.getText().toString().equals("Not connected"));
		assertTrue(oActivity.findViewById(R.id.bluecheck_receiverStartBtn).isEnabled());
		assertFalse(oReader.isConnected());
		oController.destroy();
	}

	@Test
	public void unpairedReaderIsAnError() {
		// The reader is paired under a name other than the one the screen looks for.
		BlueCheckReader.pair("other", "BC2 1.0");
		Activity oActivity = Robolectric.buildActivity(BlueCheckActivity.class).setup().get();
		oActivity.findViewById(R.id.bluecheckCaptureBtn).performClick();

		// The assertion runs with no waitFor, so the error must be raised during the click itself.
		assertEquals("Unable to find configured BlueCheck device.", dialogMessage());
	}
}
