/*
 * Drives the first connection to the server as a chain of asynchronous steps. It fetches the
 * server's RSA public key, then runs the DH exchange with the "<server>" peer, then waits for an
 * AES test result broadcast locally as "AESTEST_FINISH". Each step reports to its own handler: a
 * failed key fetch is retried every three seconds, while a failed exchange or test only shows a
 * message. When the broadcast reports success for "<server>", hasServerRsaKeyDownloaded is set and
 * control passes to MainActivity.nextEvent.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.TextView;

import com.garvarix.red_messenger.BGService;
import com.garvarix.red_messenger.ContactList;
import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.KeyExchange.RSAKeyExchange;
import com.garvarix.red_messenger.MainActivity;
import com.garvarix.red_messenger.Push;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.exceptions.Exceptions;

public class LoadServerRsaPublicKey extends Activity {

	TextView title;
	TextView description;
	RSAKeyExchange rsaKeyExchange;
	DHKeyExchange dhKeyExchange;
	SecureIO.AESTEST aesTest;
	private int versuche = 1;
	Settings settings;
	boolean appinitDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings(this);
        Intent i = new Intent(this,BGService.class);
        this.startService(i);
		setContentView(R.layout.loadingviewspinning);
		title = (TextView) findViewById(R.id.loadingview_spinning_title);
		description = (TextView) findViewById(R.id.loadingview_spinning_description);
		title.setText("Willkommen");
		description.setText("Verbinde mit Server");

		// Registered before startKeyExchange, so a test result cannot arrive before the receiver
		// exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("AESTEST_FINISH"));

		startKeyExchange();
	}

	/**
	 * Only reports the DH outcome. Success does not advance anything here, because the next step
	 * is the AES test result that arrives in mMessageReceiver.
	 */
	SecureIO.ResultHandler dhResultHandler = new SecureIO.ResultHandler() {

		@Override
		public void onResult(boolean result) {
			if(result) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						description.setText("DH SUCCSES: "+result
								+"\nTesting AES KEY");
					}
				});



			}
			else {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						description.setText("DH SUCCSES: "+result);
					}
				});

			}
		}
	};

	/**
	 * Called with the outcome of getServerPublicRSAKey. Success starts the DH exchange; failure
	 * waits three seconds and retries, so the fetch repeats without limit while the server cannot
	 * be reached.
	 */
	SecureIO.ResultHandler resultHandler = new SecureIO.ResultHandler() {

		@Override
		public void onResult(boolean result) {
			Log.d("LoadServerRsaPublicKey", "Message Handler");

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					description.setText("DONE! SUCCESS: "+result+"\nnow starting DHKeyExchange");
				}
			});

			if (result)
				startDHKeyExchange();
			else {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						description.setText("Error no internet connection\nPlease connect to WIFI/3G/...\nTry to connect in 3 Seconds");
					}
				});

				try {
					// Blocks the calling thread for 3000 ms before the retry. If the sleep is
					// interrupted, the exception is logged and the retry still runs.
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ResultHandler", "LoadServerRsaPublicKey", e);
				}
				startKeyExchange();
			}
		}
	};

	private void startKeyExchange() {
		// A new RSAKeyExchange is made for each attempt, retries included. An exception thrown
		// here is only logged and schedules no retry, so the screen keeps its last message.
		rsaKeyExchange = new RSAKeyExchange(this);
		try {

			rsaKeyExchange.getServerPublicRSAKey(resultHandler);

		} catch (Exceptions.InvalidCredentialsException e) {
			e.printStackTrace();
			Log.e("LoadServerRsaPublicKey", "Invalid Credentials at startKeyExchange()", e);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LoadServerRsaPublicKey", "Exception at startKeyExchange()", e);
		}
	}

	private void startDHKeyExchange() {
		dhKeyExchange = new DHKeyExchange(this);
		try {

			// mMessageReceiver acts only on results whose Source is "<server>", the same peer name
			// passed here.
			dhKeyExchange.sendDHRequest("<server>", dhResultHandler);

		} catch (Exceptions.InvalidCredentialsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Activity getActivity() {
		return this;
	}

	// THE BROADCAST RECEIVER
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			boolean result = intent.getBooleanExtra("AESTEST_RESULT", false);
			String source = intent.getStringExtra("Source");
			Log.d("LoadServerRsaPublicKey", "Broadcast Reciver gotten result="+result);

			// A successful test for "<server>" records the server key as downloaded and moves on.
			// A failure only shows a message and starts no retry, and results from any other
			// source are ignored.
			if (source.equals("<server>") && result) {

				description.setText("TESTING AES KEY SUCCESSFULL");
				settings.set(Settings.Fields.hasServerRsaKeyDownloaded, true);
				nextActivity();

			} else if (source.equals("<server>")) {
				description.setText("TESTING AES KEY FAILED");
			}
		}
	};

	private void nextActivity() {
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

	private void startContactList() {

		Intent intent = new Intent(this, ContactList.class);
		startActivity(intent);

	}

	/**
	 * Logs in to push only when both an ID and an OAUTH value are stored; otherwise it returns
	 * after logging. Each check builds its own Settings on the given context.
	 */
	public static void startPush(Context activity) {
		Log.d("PUSH", "NOW LOGIN TO PUSH");
		if (new Settings(activity).getID() != null) {
			Log.d("PUSH", "ID OK");

			if (new Settings(activity).getOAUTH() != null) {
				Log.d("PUSH", "OAUTH OK");

				Push push = new Push();
				Log.d("PUSH", "LOGIN");
				push.login(activity);

			}
		}
	}

}
