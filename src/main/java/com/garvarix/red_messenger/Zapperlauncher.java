/*
 * Shows a menu of four categories as tappable layouts. Tapping one starts SpruchZapper with the
 * category's index in the views array (0 to 3) as an extra, and then closes this menu.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class Zapperlauncher extends Activity {

	LinearLayout allView;
	LinearLayout romanticView;
	LinearLayout jokeView;
	LinearLayout quoteView;
	LinearLayout[] views;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView. On Ice Cream Sandwich and later the Holo
		// theme without an action bar is used, and if setting it throws, the plain no-title theme
		// is used instead.
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) setTheme(android.R.style.Theme_Holo_NoActionBar);
		}catch(Exception e){
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		setContentView(R.layout.zapperlauncher);
		allView = (LinearLayout) findViewById(R.id.zapperlauncher_alle);
		romanticView = (LinearLayout) findViewById(R.id.zapperlauncher_romantic);
		jokeView = (LinearLayout) findViewById(R.id.zapperlauncher_witze);
		quoteView = (LinearLayout) findViewById(R.id.zapperlauncher_Zitate);
		
		views = new LinearLayout[]{allView,romanticView,jokeView,quoteView};
		
		for (int i = 0; i < views.length; i++) {
			// The anonymous listener needs a final copy of the loop index to capture.
			final int position = i;
			views[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Zapperlauncher.this, SpruchZapper.class);
					intent.putExtra(SpruchZapper.type, position);
					startActivity(intent);
					// Finishing here means Back from SpruchZapper skips this menu.
					getActivity().finish();
				}});
			
		}
		
	}
	
	public Activity getActivity(){
		return this;
	}
	
}
