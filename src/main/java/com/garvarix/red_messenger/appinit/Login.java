/*
 * Lets a user with a stored ID sign in with a password, or wipe all app data from the options
 * menu. The ID is kept in settings as a decimal string but is shown and typed as hexadecimal, and
 * it is converted in each direction here. A valid password and the ID are saved first, and
 * BGthread then runs the blocking login through a Comm connection off the UI thread. On success,
 * control passes to MainActivity.nextEvent and this screen closes.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvarix.red_messenger.ChatView;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.ContactList;
import com.garvarix.red_messenger.MainActivity;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

public class Login extends Activity {
	
	Settings settings;
	EditText idView;
	EditText passwordView;
	TextView errorView;
	Button sendButton;
	ProgressBar pb;
	Comm comm;
	Comm.Connect connect;
	Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		settings = new Settings(this);
		comm = new Comm(this);
		activity = this;
		// One connection is made per screen and reused by every login attempt.
		connect = comm.newConnection();
		
		idView = (EditText)findViewById(R.id.login_id);
		passwordView= (EditText)findViewById(R.id.login_password);
		errorView = (TextView)findViewById(R.id.login_error);
		sendButton = (Button)findViewById(R.id.login_send);
		pb = (ProgressBar)findViewById(R.id.login_pb);
		
		String id = settings.getID();
		// Only an all-digit stored ID is converted for display, so "255" becomes "ff". A null ID
		// or any other form leaves the field empty and shows an error.
		if(id != null && id.matches("^[0-9]+$"))
			idView.setText(Integer.toHexString(Integer.valueOf(id)));
		else
			errorView.setText("Error while reading ID");
		
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String pass = passwordView.getText().toString();
				String id;
				try {
					// Parses the typed hexadecimal back to decimal, so "ff" becomes "255". Text
					// that is not hex, or that exceeds the int range such as "80000000", is
					// rejected before anything is saved.
					id = Integer.valueOf(idView.getText().toString(), 16).toString();
				} catch (NumberFormatException e) {
					errorView.setText("Wrong ID");
					return;
				}
				Log.d("Login","saving id="+id);
				// Passwords must be 6 to 12 characters of digits, letters, slash or dot. A
				// password outside that pattern saves nothing and starts no login, and no message
				// is shown.
				if (pass != null && pass.matches("^[0-9A-Za-z/.]{6,12}$")) {
					// Password and ID are stored before the login runs, so they stay saved even if
					// the login fails.
					settings.setPrivatePasswd(pass);
					settings.setID(id);
				}
				if (pass != null && pass.matches("^[0-9A-Za-z/.]{6,12}$")) {
					pb.setVisibility(View.VISIBLE);
					BGthread bgThread = new BGthread(activity, pass);
					bgThread.start();
				}
				
				
			}
		});
	}
	
	
	
	/**
	 * Runs the blocking connect.login away from the UI thread and posts the outcome back to the
	 * views with runOnUiThread.
	 */
	class BGthread extends Thread {
		
		Activity activity;
		String pass;
		
		public BGthread(Activity activity, String pass) {
			this.activity = activity;
			this.pass = pass;
		}
		@Override
		public void run() {
			if (connect.login(pass)) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						errorView.setTextColor(Color.GREEN);
						errorView.setText("Erfolgreich!");
						pb.setVisibility(View.INVISIBLE);
						// getActivity returns the outer Login, the same Activity held in the
						// activity field.
						MainActivity.nextEvent(getActivity());
						activity.finish();
					}
				});
			} else {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						errorView.setText("Verbindungsfehler");
						pb.setVisibility(View.INVISIBLE);

					}
				});
			}
		}
	}
	
	private void startChatView() {
		Intent intent = new Intent(this, ChatView.class);
		startActivity(intent);
	}
	
	private void startContactList() {
		Intent intent = new Intent(this, ContactList.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled by returning true, including items this switch
		// ignores.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.login_account_reset:
			onResetButtonPressend();
			break;

		default:
			break;
		}
		
		return true;
	}
	
	private void onResetButtonPressend() {
		// Data is deleted only after the user confirms; the negative button just closes the
		// dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.delete_data);
		alertDialog.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onAPPReset();
					}
				});

		alertDialog.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		
		alertDialog.setMessage(R.string.delete_data_warning);

		alertDialog.show();
	}
	
	private void startRsaKeyGenerator() {
		Intent intent = new Intent(this, GenerateRSAKey.class);
		startActivity(intent);
	}
	
	public void onAPPReset() {
		// After the wipe, MainActivity is started afresh and this screen is finished.
		settings.deleteAPPData();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private Activity getActivity() {
		return this;
	}

}
