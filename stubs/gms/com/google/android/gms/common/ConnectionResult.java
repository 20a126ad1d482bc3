// Plain stand-in for Google Play services' ConnectionResult (the GCM client classes are not served
// and Play services can't be had here). Only the constant the app reads is present.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
