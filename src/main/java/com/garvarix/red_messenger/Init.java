/*
 * Activity whose onCreate only calls the superclass; comm is never assigned.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.os.Bundle;

public class Init extends Activity {
	Comm comm;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
