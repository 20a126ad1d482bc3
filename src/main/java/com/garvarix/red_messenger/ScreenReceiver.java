package com.garvarix.red_messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the screen is off. SCREEN_ON/OFF only reach a receiver registered at runtime
 * (BGService does).
 */
public class ScreenReceiver extends BroadcastReceiver {
	public static boolean screenOff = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenOff = true;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenOff = false;
		}
	}
}
