/*
 * Shows the privacy statement. Pressing OK stores HasDEAccepted in Settings, calls
 * MainActivity.nextEvent to move on, and closes this activity. It works like the terms screen in
 * AGB, except for the layout, the button id and the settings field.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garvarix.red_messenger.ChatView;
import com.garvarix.red_messenger.MainActivity;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

public class DATENSCHUTZERKLAERUNG extends Activity {
	Button accept_button;
	String target = null;
	String oauth = null;
	String messagePass = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.datenschutzview);

		// The button id must exist in the datenschutzview layout; otherwise findViewById returns
		// null and setting the listener fails.
		accept_button = (Button) findViewById(R.id.datenschutzview_ok);

		accept_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				onNext();
				finish();
			}

		});

	}

	private void onNext() {
		Settings set = new Settings(this);
		// The flag is written before nextEvent is called.
		set.set(Settings.Fields.HasDEAccepted, true);
		MainActivity.nextEvent(this);
		finish();
	}

	private void startCreatePairPassword() {
		Intent intent = new Intent(this, CreatePairPassword.class);
		startActivity(intent);
	}

	private void startRegistry() {
		Intent intent = new Intent(this, Registry.class);
		startActivity(intent);
	}

	private void startLogin() {
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
	}

	private void startChatView() {
		Intent intent = new Intent(this, ChatView.class);
		startActivity(intent);
	}

	/**
	 * Each start helper leaves this activity running under the new one.
	 */
	private void startLoadServerRsaPublicKey() {
		Intent intent = new Intent(this, LoadServerRsaPublicKey.class);
		startActivity(intent);
	}

}
