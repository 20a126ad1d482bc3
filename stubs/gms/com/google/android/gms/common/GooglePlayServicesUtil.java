// Plain stand-in for Google Play services' GooglePlayServicesUtil (the GCM client classes are not
// served and Play services can't be had here). It reports the stand-in services as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * No error of the stand-in can be resolved by the user.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Fehler: " + errorCode)
				.setPositiveButton("OK", null)
				.create();
	}
}
