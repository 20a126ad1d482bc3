/*
 * Starts BGService whenever a broadcast reaches this receiver, ignoring what the intent carries.
 */
package com.garvarix.red_messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageChangeReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentNEW = new Intent(context, BGService.class);
		context.startService(intentNEW);
	}
}
