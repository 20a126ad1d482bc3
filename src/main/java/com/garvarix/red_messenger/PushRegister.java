/*
 * Checks connectivity and, when offline, shows an error dialog; nothing else happens here. The
 * application object must be a PushController, or the cast fails.
 */
package com.garvarix.red_messenger;

import android.app.Activity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushRegister {

	static GoogleCloudMessaging gcm;

	public static void Register(Activity activity) {
		PushController aController = (PushController) activity.getApplicationContext();

		// Check if Internet present
		if (!aController.isConnectingToInternet()) {
			// Internet Connection is not present
			aController.showAlertDialog(activity, "Internet Connection Error","Please connect to working Internet connection", false);
		}

	}

}
