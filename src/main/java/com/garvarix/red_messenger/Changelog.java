package com.garvarix.red_messenger;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows only the static changelog layout and keeps no state.
 */
public class Changelog extends Activity {
	

	
	 /** Called when the activity is first created. */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	
	 super.onCreate(savedInstanceState);

	 
	 setContentView(R.layout.changelogview);    

	 }
	 
	 

}
