/*
 * Exercises the search flow from MainActivity: capture on ScannerCaptureBC with a paired
 * BlueCheckReader, the SearchingActivity round trip, and DisplayHitActivity's list of hits.
 * Robolectric does not launch the activities, so each test takes the intent MainActivity started
 * with nextStarted, builds the target activity from it, and passes its result back with
 * returnResult. The search helper skips the reader: it writes print bytes to the file names
 * MainActivity gave the capture screen and feeds in a captured result directly. Later tests cover
 * no hit, two hits reopened after a restart, a service error, cancelling, a hit lookup error and
 * the image screen.
 */
package com.nortatec.android.fingerlookupbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BlueCheckReader;

public class SearchTest extends AppTest {

	private static String text(Activity oActivity, int iId) {
		return ((TextView) oActivity.findViewById(iId)).getText().toString();
	}

	@Test
	public void captureFromSearchButtonThenSearchShowsTheHit() throws Exception {
		// The reader is paired under the device ID with the firmware name that the status line
		// later shows.
		BlueCheckReader oReader = BlueCheckReader.pair("BC2u58190", "BC2 1.0");
		MainActivity oMain = logIn("WALLY", "wally1");
		oMain.findViewById(R.id.btnSearch).performClick();
		Intent oCapture = nextStarted(oMain);
		ActivityController<ScannerCaptureBC> oController = Robolectric.buildActivity(ScannerCaptureBC.class, oCapture).setup();
		ScannerCaptureBC oScanner = oController.get();
		// Connecting happens in the background, so the test waits until the status line reports
		// the reader's firmware.
		waitFor(() -> text(oScanner, R.id.txtStatus).equals("Connected  BC2 1.0"));
		((CheckBox) oScanner.findViewById(R.id.chkAutoSend)).setChecked(true);
		// OK stays disabled until prints have been captured.
		assertFalse(oScanner.findViewById(R.id.btnOK).isEnabled());

		oReader.placeFingers(print("person1-finger2.wsq"), print("person1-finger3.wsq"));
		// Capture results arrive in the background; OK becoming enabled marks that both fingers
		// are in.
		waitFor(() -> oScanner.findViewById(R.id.btnOK).isEnabled());
		assertEquals("2", text(oScanner, R.id.txtFinger1));
		assertEquals("3", text(oScanner, R.id.txtFinger2));
		assertNotNull(((ImageView) oScanner.findViewById(R.id.imgFinger2)).getDrawable());
		oScanner.findViewById(R.id.btnOK).performClick();
		returnResult(oMain, oCapture, oScanner);
		// destroy runs the screen's teardown only after its result has been handed back.
		oController.destroy();

		assertEquals("true", shadowOf(oScanner).getResultIntent().getStringExtra("Captured"));
		// The second print is written unchanged to fp2.wsq in the app's files directory.
		assertArrayEquals(print("person1-finger3.wsq"), Files.readAllBytes(new File(oMain.getFilesDir(), "fp2.wsq").toPath()));
		assertTrue(m_oPrefs.getAutoSendPrints());
		Intent oSearch = nextStarted(oMain);
		assertEquals(SearchingActivity.class.getName(), oSearch.getComponent().getClassName());
		// The finger numbers from the capture result and the logged-in user are passed on to the
		// search screen.
		assertEquals("2", oSearch.getStringExtra("Finger1"));
		assertEquals("WALLY", oSearch.getStringExtra("Username"));
		returnResult(oMain, oSearch, Robolectric.buildActivity(SearchingActivity.class, oSearch).setup().get());

		Intent oHits = nextStarted(oMain);
		// Both prints belong to one person, so a single hit is reported and listed.
		assertEquals("1", oHits.getStringExtra("NumberOfHits"));
		ListView lvHits = (ListView) Robolectric.buildActivity(DisplayHitActivity.class, oHits).setup().get().findViewById(R.id.lvHits);
		// The list adapter is set only after the hits are fetched, hence the wait.
		waitFor(() -> lvHits.getAdapter() != null);
		assertEquals(1, lvHits.getAdapter().getCount());
		// Each list item puts name, date of birth and ID on separate lines.
		assertEquals("Alice Example\nDOB: 1980-04-12\nID: P1001", lvHits.getAdapter().getItem(0));
	}

	@Test
	public void upFromCaptureReturnsNotCaptured() {
		BlueCheckReader.pair("BC2u58190", "BC2 1.0");
		MainActivity oMain = logIn("WALLY", "wally1");
		oMain.findViewById(R.id.btnSearch).performClick();
		Intent oCapture = nextStarted(oMain);
		ActivityController<ScannerCaptureBC> oController = Robolectric.buildActivity(ScannerCaptureBC.class, oCapture).setup();
		oController.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		returnResult(oMain, oCapture, oController.get());
		oController.destroy();

		assertEquals("false", shadowOf(oController.get()).getResultIntent().getStringExtra("Captured"));
		assertNull(shadowOf(oMain).getNextStartedActivity());
	}

	/** Hands the prints to MainActivity as the capture screen does, and runs the search it starts. */
	private Activity search(MainActivity oMain, byte[] oFP1, byte[] oFP2) throws Exception {
		oMain.findViewById(R.id.btnSearch).performClick();
		Intent oCapture = nextStarted(oMain);
		// The capture intent names the files where the prints are expected, so writing there takes
		// the place of a real capture.
		Files.write(new File(oCapture.getStringExtra("FP1FileName")).toPath(), oFP1);
		Files.write(new File(oCapture.getStringExtra("FP2FileName")).toPath(), oFP2);
		// Captured is passed as the string "true", in the same form ScannerCaptureBC returns it.
		shadowOf(oMain).receiveResult(oCapture, Activity.RESULT_OK, new Intent()
				.putExtra("Captured", "true").putExtra("Finger1", "2").putExtra("Finger2", "3"));
		Intent oSearch = nextStarted(oMain);
		SearchingActivity oSearching = Robolectric.buildActivity(SearchingActivity.class, oSearch).setup().get();
		returnResult(oMain, oSearch, oSearching);
		return oSearching;
	}

	@Test
	public void printsNobodyHasGiveNoHit() throws Exception {
		MainActivity oMain = logIn("WALLY", "wally1");
		search(oMain, print("stranger-finger2.wsq"), print("stranger-finger3.wsq"));

		assertEquals("NO HIT", dialogMessage());
		assertFalse(oMain.findViewById(R.id.btnPreviousHit).isEnabled());
		// Prints that match nobody give a NO HIT message, leave previous-hit off and open no hit
		// screen.
		assertNull(shadowOf(oMain).getNextStartedActivity());
	}

	@Test
	public void twoPeopleAreShownAndReopenAfterRestart() throws Exception {
		MainActivity oMain = logIn("WALLY", "wally1");
		// Prints from two different people give two hits.
		search(oMain, print("person1-finger2.wsq"), print("person2-finger3.wsq"));
		Intent oHits = nextStarted(oMain);
		ListView lvHits = (ListView) Robolectric.buildActivity(DisplayHitActivity.class, oHits).setup().get().findViewById(R.id.lvHits);
		waitFor(() -> lvHits.getAdapter() != null);
		assertEquals(2, lvHits.getAdapter().getCount());
		assertTrue(lvHits.getAdapter().getItem(1).toString().startsWith("Bob Example"));
		// A search with hits enables the previous-hit button.
		assertTrue(oMain.findViewById(R.id.btnPreviousHit).isEnabled());

		// A fresh logon builds a new MainActivity that still offers the previous hit, so the last
		// search's reference outlives the activity.
		MainActivity oRestarted = logIn("WALLY", "wally1");
		assertTrue(oRestarted.findViewById(R.id.btnPreviousHit).isEnabled());
		oRestarted.findViewById(R.id.btnPreviousHit).performClick();
		Intent oPrevious = nextStarted(oRestarted);
		assertEquals(DisplayHitActivity.class.getName(), oPrevious.getComponent().getClassName());
		// The previous-hit screen reopens the same reference and hit count as the first display.
		assertEquals(oHits.getStringExtra("ReferenceId"), oPrevious.getStringExtra("ReferenceId"));
		assertEquals("2", oPrevious.getStringExtra("NumberOfHits"));
	}

	@Test
	public void serviceErrorShowsSearchError() throws Exception {
		MainActivity oMain = logIn("WALLY", "wally1");
		// Bytes that are not a print make the service fail, and its message is shown under a
		// Search Error title.
		search(oMain, "not a print".getBytes(), print("person1-finger3.wsq"));

		assertEquals("Search Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Print 1 is not a WSQ image.", dialogMessage());
		assertNull(shadowOf(oMain).getNextStartedActivity());
	}

	@Test
	public void cancelReturnsWithNoMessage() throws Exception {
		MainActivity oMain = logIn("WALLY", "wally1");
		oMain.findViewById(R.id.btnSearch).performClick();
		Intent oCapture = nextStarted(oMain);
		shadowOf(oMain).receiveResult(oCapture, Activity.RESULT_OK, new Intent()
				.putExtra("Captured", "true").putExtra("Finger1", "2").putExtra("Finger2", "3"));
		Intent oSearch = nextStarted(oMain);
		SearchingActivity oSearching = Robolectric.buildActivity(SearchingActivity.class, oSearch).setup().get();
		oSearching.findViewById(R.id.btnCancel).performClick();
		returnResult(oMain, oSearch, oSearching);

		// Cancelling returns RESULT_CANCELED, and MainActivity then shows no dialog and starts
		// nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oSearching).getResultCode());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(oMain).getNextStartedActivity());
	}

	@Test
	public void hitErrorIsShownAsMessage() {
		// An unknown reference makes the hit lookup fail, and the service's message is shown as a
		// dialog.
		Intent oIntent = new Intent().putExtra("URL", m_oService.url()).putExtra("ReferenceId", "REF999999")
				.putExtra("NumberOfHits", "1");
		Robolectric.buildActivity(DisplayHitActivity.class, oIntent).setup();
		waitFor(() -> dialogMessage() != null);

		assertEquals("No hit 0 for reference REF999999.", dialogMessage());
	}

	@Test
	public void displayImageShowsImageAndName() {
		// A uniform grey 200 by 250 PNG lets the test check both the height and a middle pixel
		// after decoding.
		Bitmap oBitmap = Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888);
		oBitmap.eraseColor(0xFF808080);
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
		// The cast selects the CharSequence overload of putExtra for the Name extra.
		Intent oIntent = new Intent().putExtra("Name", (CharSequence) "2").putExtra("Image", oStream.toByteArray());
		Activity oDisplay = Robolectric.buildActivity(DisplayImageActivity.class, oIntent).setup().get();

		assertEquals("2", text(oDisplay, R.id.txtName));
		Bitmap oShown = ((BitmapDrawable) ((ImageView) oDisplay.findViewById(R.id.imgImage)).getDrawable()).getBitmap();
		// The shown bitmap keeps the source's 250-pixel height.
		assertEquals(250, oShown.getHeight());
		assertEquals(0xFF808080, oShown.getPixel(100, 100));
	}
}
