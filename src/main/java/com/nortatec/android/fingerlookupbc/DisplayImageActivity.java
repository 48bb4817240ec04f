package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a print full size: the PNG bytes of the "Image" extra, with the "Name" extra above it.
 */
public class DisplayImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_image);

		Intent oIntent = getIntent();
		byte[] oImage = oIntent.getByteArrayExtra("Image");

		((TextView) findViewById(R.id.txtName)).setText(oIntent.getCharSequenceExtra("Name"));
		if (oImage != null) {
			((ImageView) findViewById(R.id.imgImage)).setImageBitmap(
					BitmapFactory.decodeByteArray(oImage, 0, oImage.length));
		}
	} // onCreate()
}
