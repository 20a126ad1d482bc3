/*
 * Welcome screen with an info button and a next button. Next reads Settings and starts the first
 * setup step still outstanding, in a fixed order: terms, privacy statement, server RSA key
 * download, registration, pair password, login, and then the chat view. After that it records that
 * the welcome step is done and closes this screen.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garvarix.red_messenger.ChatView;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

public class WellcomeView extends Activity {
	
	
	Button infoButton;
	Button next;
	Settings settings;
	
	/**
	 * Filled by onNext from Settings; all three stay null until Next is pressed.
	 */
	String target=null;	
	String oauth=null;
	String messagePass=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wellcomeview);
		settings=new Settings(this);
		
		infoButton=(Button) findViewById(R.id.wellcomeview_info);
		next=(Button) findViewById(R.id.wellcomeview_next);
		
		infoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onInfo();					
			}			
		});
		
		next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onNext();
				// Set only after onNext has already started the next screen, and finish then
				// removes the welcome screen from the back stack.
				settings.set(Settings.Fields.HasWellcomDone, true);
				finish();
			}			
		});	
				
	}
	/**
	 * Does not finish, so Back from the info screen returns here.
	 */
	private void onInfo(){
		Intent intent=new Intent(this, InfoView.class);
		startActivity(intent);
	}
	
	private void onNext(){
		Settings settings=new Settings(this);
		String id=settings.getID();
		target=settings.getTarget();	
		oauth=settings.getOAUTH();
		messagePass=settings.getMessagePasswd();
		// Missing flags default to false and count as not done. For example, with the terms
		// accepted but not the privacy statement, the privacy screen opens.
		if(!settings.getBoolean(Settings.Fields.HasAGBAccepted, false)){
			startAGBView();
		}else if(!settings.getBoolean(Settings.Fields.HasDEAccepted, false)){
			startDATENSCHUTZView();
		}else if(!settings.getBoolean(Settings.Fields.hasServerRsaKeyDownloaded,false)){
			startLoadServerRsaPublicKey();
			finish();
		}else if(id==null||!id.matches("^[0-9]+$")){
			startRegistry();			
		}
		else if(messagePass==null){
			startCreatePairPassword();
		}else if(oauth==null){
			startLogin();		
		}else{
			startChatView();
		} 
		// Reached on every branch, so the welcome screen always closes once a next screen has been
		// started.
		finish();
	}
	
	
	
	private void startAGBView() {
		Intent i=new Intent(this,AGB.class);
		startActivity(i);
	}
	private void startDATENSCHUTZView() {
		Intent i=new Intent(this,DATENSCHUTZERKLAERUNG.class);
		startActivity(i);
	}
	private void startCreatePairPassword() {
		Intent i=new Intent(this,CreatePairPassword.class);
		startActivity(i);
	}
	private void startRegistry() {
		Intent i=new Intent(this,Registry.class);
		startActivity(i);
	}
	private void startLogin() {
		Intent i=new Intent(this, Login.class);
		startActivity(i);
	}		
	private void startChatView() {
		Intent i=new Intent(this, ChatView.class);
		startActivity(i);
	}	
	private void startLoadServerRsaPublicKey() {
		Intent i=new Intent(this, LoadServerRsaPublicKey.class);
		startActivity(i);
	}
}
