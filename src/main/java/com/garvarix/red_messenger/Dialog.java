package com.garvarix.red_messenger;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Plain message box with a title and an OK button, used for error reports.
 */
public class Dialog extends AlertDialog.Builder {

	public Dialog(String title, String message, Activity activity) {
		super(activity);
		setTitle(title);
		setMessage(message);
		setPositiveButton("OK", null);
	}
}
