/*
 * Tracks whether the device has an active data network and a rough bandwidth figure, refreshing
 * both from a connectivity broadcast receiver registered in the constructor. Each broadcast
 * recomputes network and bandwidth and passes them to onStatusChanged, an empty hook for
 * subclasses to override. The constructor sets network but leaves bandwidth at 0 until the first
 * broadcast arrives.
 */
package com.garvarix.red_messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ConnectionStatus {
	Context context;
	boolean network;
	int bandwidth;
	BGService bgService;
	BroadcastReceiver receiver;

	public ConnectionStatus(Context context) {

		this.context = context;
		
		this.network = isDataConnected();
		

		context.registerReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				network = isDataConnected();
				// Without an active network there is no bandwidth to read.
				bandwidth = network ? isHighBandwidth() : 0;
				onStatusChanged(network, bandwidth);
				Log.d("ConnectionStatus", "status changed: "+bandwidth);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));				
	}

	/**
	 * Unregisters the receiver; the owner calls it when the context it was made with is
	 * destroyed, and the status is no longer tracked after it.
	 */
	public void unregister() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * Returns the value cached at construction or at the last broadcast, without querying the
	 * system again.
	 */
	public boolean getNetworkState(){
		return network;
	}
	
	private boolean isDataConnected() {

		boolean retVal = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any exception, including the one thrown when there is no active network info, leaves
			// the result false.
			retVal = cm.getActiveNetworkInfo().isConnectedOrConnecting();

		} catch (Exception e) {

		}

		return retVal;
	}

	/**
	 * The unit depends on the network type: Wi-Fi gives the WifiInfo link speed in Mbps, mobile
	 * gives a TelephonyManager network-type constant, and any other type gives 0.
	 */
	private int isHighBandwidth() {
		int retVal = 0;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
	
			WifiInfo connI= wm.getConnectionInfo();
			
			retVal = connI.getLinkSpeed();
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

			TelephonyManager tm = (TelephonyManager)  context
			.getSystemService(Context.TELEPHONY_SERVICE);
			
	
			retVal = tm.getNetworkType();
			
		
		}

		return retVal;
	}

	/**
	 * Called on each connectivity broadcast with the freshly computed values; it does nothing
	 * here.
	 */
	public void onStatusChanged(boolean network, int bandwidth) {}

}
