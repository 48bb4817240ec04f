/*
 * Tests the URL setting screen. Shortcut words must expand to full service URLs whatever their
 * case, and a full URL must pass through unchanged. A changed URL must be saved and the
 * registration flag cleared, so the next start registers with the new service. An empty URL must
 * be refused, keeping the stored URL and starting no screen.
 */
package com.nortatec.android.fingerlookupbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CheckURLActivityTest extends AppTest {

	/**
	 * Opens the screen with old as the current URL, types the text and presses OK. It returns the
	 * URL extra of the result the screen set.
	 */
	private String check(String sTyped) {
		CheckURLActivity oCheck = Robolectric.buildActivity(CheckURLActivity.class,
				new Intent().putExtra("URL", "old")).setup().get();
		((EditText) oCheck.findViewById(R.id.txtURL)).setText(sTyped);
		oCheck.findViewById(R.id.btnOK).performClick();
		return shadowOf(oCheck).getResultIntent().getStringExtra("URL");
	}

	@Test
	public void shortcutWordsExpand() {
		// The mixed-case words show the match ignores case, and the last line shows a full URL is
		// returned unchanged.
		assertEquals("https://demo.vendor.example/fps/fps.asmx", check("urldemo"));
		assertEquals("https://rapid.vendor.example/fps/fps.asmx", check("WALLYDWP"));
		assertEquals("https://gateway.vendor.example/fps/fps.asmx", check("UrlGbi"));
		assertEquals("https://fps.customer.example/fps/fps.asmx", check("wallymsp"));
		assertEquals("http://other/fps/fps.asmx", check("http://other/fps/fps.asmx"));
	}

	@Test
	public void newUrlIsStoredAndRegisteredOnTheNextStart() throws Exception {
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Takes the login screen that MainActivity starts first off the queue, so the next intent
		// is the one for the menu item.
		nextStarted(oMain);
		shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
		Intent oRequest = nextStarted(oMain);
		CheckURLActivity oCheck = Robolectric.buildActivity(CheckURLActivity.class, oRequest).setup().get();
		// A second service, so the test can tell which one the app registers with.
		standin.ServiceStandIn oOther = new standin.ServiceStandIn(0);
		try {
			((EditText) oCheck.findViewById(R.id.txtURL)).setText(oOther.url());
			oCheck.findViewById(R.id.btnOK).performClick();
			// Handing the result back makes MainActivity save the URL and show its dialog.
			returnResult(oMain, oRequest, oCheck);

			assertTrue(dialogMessage().startsWith("URL was changed."));
			assertEquals(oOther.url(), m_oPrefs.getURL());
			// The flag is cleared, so the next start registers again.
			assertFalse(m_oPrefs.getRegistrationChecked());

			// A fresh MainActivity must pass the new URL to its login screen and register the
			// device with the new service.
			Intent oLogin = nextStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
			assertEquals(oOther.url(), oLogin.getStringExtra("URL"));
			assertTrue(oOther.registrations.containsKey("BC2u58190"));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the second service running.
			oOther.stop();
		}
	}

	@Test
	public void emptyUrlIsRefused() {
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
		Intent oRequest = nextStarted(oMain);
		CheckURLActivity oCheck = Robolectric.buildActivity(CheckURLActivity.class, oRequest).setup().get();
		((EditText) oCheck.findViewById(R.id.txtURL)).setText("");
		oCheck.findViewById(R.id.btnOK).performClick();
		returnResult(oMain, oRequest, oCheck);

		// The refusal shows as a dialog, and the URL stays the one the base class stored.
		assertEquals("URL cannot be empty.", dialogMessage());
		assertEquals(m_oService.url(), m_oPrefs.getURL());
		// No further screen may be started after the refusal.
		assertNull(shadowOf(oMain).getNextStartedActivity());
	}
}
