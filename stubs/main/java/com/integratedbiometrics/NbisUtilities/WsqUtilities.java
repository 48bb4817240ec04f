/*
 * Stand-in for the Integrated Biometrics NBIS utilities, which no registry serves: the WSQ decoding
 * is handed on to jnbis. Data that is not WSQ gives null, as an empty print.
 */
package com.integratedbiometrics.NbisUtilities;

import android.graphics.Bitmap;

import org.jnbis.api.Jnbis;

public class WsqUtilities {

	public static Bitmap expand(byte[] wsq) {
		org.jnbis.api.model.Bitmap gray;
		try {
			gray = Jnbis.wsq().decode(wsq).asBitmap();
		} catch (RuntimeException e) {
			return null;
		}
		byte[] pixels = gray.getPixels();
		int[] colors = new int[gray.getWidth() * gray.getHeight()];
		for (int i = 0; i < colors.length; i++) {
			int v = pixels[i] & 0xFF;
			colors[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
		}
		return Bitmap.createBitmap(colors, gray.getWidth(), gray.getHeight(), Bitmap.Config.ARGB_8888);
	}
}
