/*
 * Shows the infoview layout and closes itself when its OK button is pressed.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garvarix.red_messenger.R;

/**
 * Information page reached from the welcome screen; OK closes it.
 */
public class InfoView extends Activity {
	Button ok_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infoview);

		ok_button = (Button) findViewById(R.id.infoview_ok);

		ok_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// finish() ends only this activity, so the activity that started it comes back to
				// the front.
				finish();
			}

		});
	}
}
