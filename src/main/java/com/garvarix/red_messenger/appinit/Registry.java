/*
 * Registration screen: the user enters a password twice and presses send, and a worker thread
 * registers that password over a connection from Comm. The click handler checks that both fields
 * match and fit a 6–12 character pattern, and it stores a Base64 SHA-256 hash of the password in
 * Settings before the network call. The BGthread inner class reads the outer connect, activity and
 * view fields and posts its outcome back through runOnUiThread. On success control passes to
 * MainActivity.nextEvent and this screen finishes. A second button opens Login for users who
 * already have an account.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvarix.red_messenger.ChatView;
import com.garvarix.red_messenger.Comm;
import com.garvarix.red_messenger.ContactList;
import com.garvarix.red_messenger.Dialog;
import com.garvarix.red_messenger.MainActivity;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.hash.HashGen;

import java.security.NoSuchAlgorithmException;

public class Registry extends Activity {
	Activity activity;
	EditText pass1;
	EditText pass2;
	TextView errorText;
	Button buttonSend;
	ProgressBar sendBar;
	EditText alias;
	Button allwaysHaveAccountButton;
	
	/**
	 * Replaced on every accepted send click before the worker starts; BGthread reads this outer
	 * field when it runs and keeps no copy of its own.
	 */
	Comm.Connect connect;
	Comm comm;
	Settings settings;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept so that anonymous listeners and BGthread can use it as the Context and the
		// UI-thread target, where this would mean the inner object.
		activity=this;
		
		setContentView(R.layout.registry);
		
		settings=new Settings(this);
		
		pass1=(EditText) findViewById(R.id.registry_password1);	
		pass2=(EditText) findViewById(R.id.registry_password2);	
		buttonSend=(Button)findViewById(R.id.registry_send);
		sendBar=(ProgressBar) findViewById(R.id.registry_pb);
		errorText=(TextView) findViewById(R.id.registry_error_text);
		alias=(EditText) findViewById(R.id.registry_alias);
		allwaysHaveAccountButton=(Button)findViewById(R.id.registry_allways_account_registered);
		
		comm=new Comm(this);
		connect=comm.newConnection();
		
		allwaysHaveAccountButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(activity,Login.class);
				startActivity(i);
				
			}
			
		});
		
		buttonSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Both fields must hold identical text before the pattern is checked; a mismatch
				// only sets the error text.
				if(pass1.getText().toString().equals(pass2.getText().toString())){
					String pass=pass1.getText().toString();
					// Accepts 6 to 12 characters from digits, ASCII letters, '/' and '.': "abc.12"
					// passes, while "abc12" (5 characters) and "abc-123" fail.
					if(pass.matches("^[0-9A-Za-z/.]{6,12}$")){
						sendBar.setVisibility(View.VISIBLE);
						try {
							// The value stored in Settings is the Base64 text of the sha256 digest
							// from HashGen, while BGthread gets the plain password.
							String password=Base64.encodeToString(HashGen.getInstance(HashGen.sha256).genHash(pass),0);
							settings.setPrivatePasswd(password);
							// A new Comm and connection are made for each attempt, replacing those
							// made in onCreate, so every worker uses a fresh connection.
							comm=new Comm(activity);
							connect=comm.newConnection();						
							BGthread bgthread=new BGthread(activity,pass);
							bgthread.start();							
						} catch (NoSuchAlgorithmException e) {
							Log.e("Registry", "send Password",e);
							e.printStackTrace();
							Dialog dialog=new Dialog("Error", e.getMessage(),getActivity());
							dialog.show();
						}catch (Exception e) {
							Log.e("Registry", "send Password",e);
							Dialog dialog=new Dialog("Error", e.getMessage(),getActivity());
							dialog.show();
						}
					}else{
						
						errorText.setText("Minimum 6 Letters and\nonly 0-9 a-Z . allowed");	
					}
				}else{
					errorText.setText("Passwords dont match");	
				}					
			}
		});
	}
	
	private void sendAlias(String alias){
		Comm comm=new Comm(getActivity());
		Comm.ProfileDataManager pdm=comm.getProfileDataManager();
		pdm.sendAlias(this.getActivity(), alias);
	}
	
	/**
	 * Runs the blocking registration off the UI thread, using the outer class's connect, activity
	 * and view fields.
	 */
	class BGthread extends Thread{
		
		String pass;
		
		public BGthread(Activity activity, String pass) {
			super();
			this.pass = pass;
		}

		@Override
		public void run(){
			
			// Blocks this worker thread, and its boolean result picks which UI update is posted.
			boolean success=connect.regestry(pass);
			
			if(success){
				
	
				// Views may only be changed on the UI thread, so both outcomes are posted through
				// runOnUiThread.
				activity.runOnUiThread(new Runnable(){
						
					@Override
					public void run() {
						errorText.setTextColor(Color.GREEN);
						errorText.setText("Erfolgreich!");				
						sendBar.setVisibility(View.INVISIBLE);
						
						String target=settings.getTarget();
						String oauth=settings.getOAUTH();
						String messagePass=settings.getMessagePasswd();
						
						// The next screen is left to MainActivity.nextEvent; finishing afterwards
						// means Back does not return to registration.
						MainActivity.nextEvent(activity);
						activity.finish();
						
					}
					
				});
				
				
			}else{
				// The password hash saved before the attempt stays in Settings even when
				// registration fails here.
				activity.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						errorText.setText("Verbindungsfehler");				
						
					}
					
				});
			}
		}
		
		private void startCreatePairPassword() {
			Intent i=new Intent(Registry.this,CreatePairPassword.class);
			startActivity(i);
		}
		
		private void startSetTarget() {
			Intent i=new Intent(Registry.this, SetTarget.class);
			startActivity(i);
		}	
		
		private void startLogin() {
			Intent i=new Intent(Registry.this, Login.class);
			startActivity(i);
		}		
		
		private void startChatView() {
			Intent i=new Intent(Registry.this, ChatView.class);
			startActivity(i);
		}		
	}
	/**
	 * Each of these helpers finishes this screen after starting the next one, so it leaves the
	 * back stack.
	 */
	private void startContactList() {
		Intent i=new Intent(this,ContactList.class);
		startActivity(i);
		finish();
	}
	private void startRsaKeyGenerator() {
		Intent i=new Intent(this, GenerateRSAKey.class);
		startActivity(i);
		finish();
	}
	
	private void startLoadServerRsaPublicKey() {
		Intent i=new Intent(this, LoadServerRsaPublicKey.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Lets anonymous listener code reach this Activity, since this inside them refers to the
	 * listener.
	 */
	public Activity getActivity() {
		return this;
	}
}
