/*
 * Lets the user choose the message password. Both fields must hold the same text of 6 to 12
 * characters, which is passed through Crypto.decodePP and stored with Settings.setMessagePasswd;
 * then MainActivity.nextEvent takes over and this activity closes. A failed check only writes a
 * red message into errorView and keeps the user on this screen.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvarix.red_messenger.ChatView;
import com.garvarix.red_messenger.ContactList;
import com.garvarix.red_messenger.Crypto;
import com.garvarix.red_messenger.MainActivity;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.SendPhoneNumberView;
import com.garvarix.red_messenger.Settings;

public class CreatePairPassword extends Activity {
	/**
	 * the Create-Password-Button
	 **/
	Button okayButton;
	/**
	 * the Password-View
	 **/
	EditText passView;
	/**
	 * the Retype-Password-View
	 **/
	EditText passView2;
	/**
	 * the Error-View
	 **/
	TextView errorView;
	/**
	 * the class for saving settings
	 **/
	Settings settings;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.createpairpasswordview);
		settings = new Settings(this);
		okayButton = (Button) findViewById(R.id.crppv_button);
		passView = (EditText) findViewById(R.id.crppv_passView);
		passView2 = (EditText) findViewById(R.id.crppv_passView2);
		errorView = (TextView) findViewById(R.id.crppv_error);
		okayButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Equality is checked first, so mismatched entries report the mismatch even when
				// their length is also out of range; for example "abc" and "abd" show "Passwords
				// don't match".
				if (passView.getText().toString()
						.equals(passView2.getText().toString())) {
					// Bounds are inclusive and count chars: "abc123" (6) passes, while "abc12" (5)
					// and any 13-character text fail.
					if (passView.getText().toString().length() >= 6
							&& passView.getText().toString().length() <= 12) {
						// getBytes uses the platform default charset, so for non-ASCII input the
						// bytes handed to decodePP depend on it.
						settings.setMessagePasswd(Crypto.decodePP(passView
								.getText().toString().getBytes()));
						MainActivity.nextEvent(getActivity());
						getActivity().finish();
					} else {
						errorView.setText("Only 6 - 12 Letters long");
						errorView.setTextColor(Color.RED);
					}
				} else {
					errorView.setText("Passwords don't match");
					errorView.setTextColor(Color.RED);
				}

			}
		});

	}

	/**
	 * Inside the anonymous listener, this refers to the listener, so the click handler calls
	 * getActivity to reach the activity.
	 */
	public Activity getActivity() {
		return this;
	}

	private void startRsaKeyGenerator() {
		Intent intent = new Intent(this, GenerateRSAKey.class);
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

	private void startContactList() {
		Intent intent = new Intent(this, ContactList.class);
		startActivity(intent);
	}

	/**
	 * starts the SendPhoneNumberView if the device reports a phone number;
	 * returns whether it was started
	 */
	private boolean startSendPhoneNumberView() {
		boolean started = false;
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		// More than 5 characters are needed, so the number "12345" starts nothing and the method
		// returns false.
		if (mPhoneNumber != null && mPhoneNumber.length() > 5) {
			started = true;

			Intent intent = new Intent(this, SendPhoneNumberView.class);
			startActivity(intent);

		}
		return started;
	}

}
