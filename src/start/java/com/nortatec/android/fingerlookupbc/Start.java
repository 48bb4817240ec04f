/*
 * Runs the app's first screen under Robolectric against a local service and reports what the login
 * screen looks like. It starts ServiceStandIn, pairs a reader and stores the service URL in the
 * app preferences, all before MainActivity is built. It then pumps the main looper until
 * MainActivity starts another screen and builds LoginActivity from that intent. Finally it lays
 * the screen out at 480 by 800, prints each visible text and writes a PNG screenshot.
 */
package com.nortatec.android.fingerlookupbc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BlueCheckReader;
import standin.ServiceStandIn;

/**
 * The start: does the host's part (the service stand-in on 127.0.0.1, a paired reader, the URL
 * setting), launches MainActivity, and shows the login screen it opens: its texts, and a
 * screenshot in target/login.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Integer.getInteger gives 0 when the port property is unset, the same value the tests
		// pass.
		ServiceStandIn oService = new ServiceStandIn(Integer.getInteger("port", 0));
		BlueCheckReader.pair("BC2u58190", "BC2 1.0");
		new AppPreferences(RuntimeEnvironment.getApplication()).putURL(oService.url());

		Activity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent oLogin = null;
		// Polls every 50 ms for up to 30 s. Each pass runs the queued main-thread work, so results
		// that background threads post get delivered, then checks for a started screen.
		for (long lEnd = System.currentTimeMillis() + 30000; oLogin == null && System.currentTimeMillis() < lEnd; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			oLogin = shadowOf(oMain).getNextStartedActivity();
		}
		System.out.println("Service: " + oService.url() + ", registered: " + oService.registrations.keySet());
		// Without a login screen the run ends early and prints MainActivity's status text as the
		// reason.
		if (oLogin == null) {
			System.out.println("No login screen: " + ((TextView) oMain.findViewById(R.id.txtStatusMessage)).getText());
			return;
		}

		Activity oActivity = Robolectric.buildActivity(LoginActivity.class, oLogin).setup().get();
		View oDecor = oActivity.getWindow().getDecorView();
		// Exact measure specs fix the view to the bitmap's size, so the drawing fills the whole
		// screenshot.
		oDecor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		oDecor.layout(0, 0, 480, 800);
		System.out.println("Screen " + oActivity.getClass().getSimpleName() + " (" + oActivity.getTitle() + "), extras " + oLogin.getExtras());
		printTexts(oDecor);
		Bitmap oBitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		oDecor.draw(new android.graphics.Canvas(oBitmap));
		// try-with-resources closes the file even if compress throws. PNG is lossless, so the
		// quality value of 100 does not change the output.
		try (FileOutputStream out = new FileOutputStream("target/login.png")) {
			oBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/login.png");
		oService.stop();
	}

	/**
	 * Walks the view tree depth-first and skips any view that is not VISIBLE, along with its
	 * children. Each TextView prints its text, or its hint in brackets when the text is empty.
	 */
	private static void printTexts(View oView) {
		if (oView.getVisibility() != View.VISIBLE) return;
		if (oView instanceof TextView) {
			TextView tv = (TextView) oView;
			System.out.println("  " + oView.getClass().getSimpleName() + ": " + (tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]"));
		}
		if (oView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) printTexts(((ViewGroup) oView).getChildAt(i));
		}
	}
}
