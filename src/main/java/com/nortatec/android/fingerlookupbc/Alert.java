/*
 * Shows modal dialogs built with AlertDialog.Builder, formatting the message with String.format
 * over the extra arguments, and a null message gives an empty body. showInfo only displays the
 * text. showAlert adds a Close button and a cancel listener that both finish the owning activity,
 * so dismissing it in either way ends that screen.
 */
package com.nortatec.android.fingerlookupbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Alert {

	public static void showInfo(final Activity activity, final String strTitle, final String strMessage, Object... objlist) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		String txt = strMessage == null ? "" : String.format(strMessage, objlist);
		adb.setMessage(txt).setTitle(strTitle);
		adb.create().show();
	}

	public static void showAlert(final Activity activity, final String strTitle, final String strMessage, Object... objlist) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		String txt = strMessage == null ? "" : String.format(strMessage, objlist);
		adb.setMessage(txt).setTitle(strTitle);
		adb.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				activity.finish();
			}
		});
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		adb.create().show();
	}
}
