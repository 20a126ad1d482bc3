/*
 * Screen where the user enters a target ID as lowercase hex plus a password and sends them to the
 * server. The click handler validates both, turns the hex ID into its decimal string and hands it
 * to a BGthread that calls connect.target off the UI thread. Only after the server confirms is the
 * decimal target saved in Settings. The user then goes on to CreatePairPassword, Login or
 * ChatView, depending on which stored values are still null. The user's own ID from Settings is
 * shown in hex.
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
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;

public class SetTarget extends Activity{

	Activity activity;	
	EditText targetView;
	Button sendButton;
	TextView idView;
	TextView errorView;
	EditText passwordView;
	Comm comm;
	/**
	 * Created once in onCreate and shared by every BGthread started from this screen.
	 */
	Comm.Connect connect;
	Settings settings;	
	ProgressBar sendBar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.settarget);
		settings=new Settings(this);
		
		String id=settings.getID();		
		activity=this;
		
		comm =new Comm(this);
		connect=comm.newConnection();
		
		idView=(TextView) this.findViewById(R.id.settarget_id);
		targetView=(EditText) this.findViewById(R.id.settarget_edittext);
		sendButton=(Button) this.findViewById(R.id.settarget_button);
		errorView=(TextView) this.findViewById(R.id.settarget_error);
		passwordView=(EditText) this.findViewById(R.id.settarget_password);
		sendBar=(ProgressBar) this.findViewById(R.id.settarget_pb);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String target=targetView.getText().toString();	
				// Only lowercase hex digits pass, and at least one is needed: "1f" passes, but
				// "1F" and an empty field are rejected.
				if(target==null||!target.matches("^[a-f0-9]+$")){
					errorView.setText("Wrong Target ID");	
				}else{
					// Hex is sent on as a decimal string, so "1f" becomes 31 and then "31". More
					// than 16 hex digits, or anything above 7fffffffffffffff, is a wrong ID.
					long targetlong;
					try{
						targetlong=Long.parseLong(target, 16);
					}catch(NumberFormatException e){
						errorView.setText("Wrong Target ID");
						return;
					}
					// Logs the decimal form that will be sent and, on success, stored.
					Log.d("TARGET", Long.valueOf(targetlong).toString());
					String pass=passwordView.getText().toString();
					if(pass==null||!(pass.matches("^[0-9A-Za-z/.]{6,12}$"))){
						
					}else{
						sendBar.setVisibility(View.VISIBLE);
						// The worker gets the decimal string, so that is both what the server
						// receives and what setTarget stores.
						BGthread thread=new BGthread(activity,Long.valueOf(targetlong).toString(), pass);
						thread.start();							
					}					
				}
			}
		});
		// Shown as 0 unless the stored ID matches the pattern; the ID is parsed as decimal and
		// printed as hex, so "255" is displayed as "ff".
		int idINT=0;
		if(id.matches("^[a-f0-9]+$")){
			idINT=Integer.valueOf(id);
		}
		
		idView.setText(Integer.toHexString(idINT));
	}
	
	
	/**
	 * Keeps its own activity reference for posting to the UI thread and reads the outer connect,
	 * settings and view fields.
	 */
	class BGthread extends Thread{
		
		Activity activity;		
		String targetID;
		String pass;
		
		public BGthread(Activity activity,String targetID, String pass) {
			super();
			this.activity = activity;			
			this.targetID = targetID;
			this.pass = pass;
		}

		@Override
		public void run(){			
			
			// Blocks the worker thread until the server answers.
			boolean success=connect.target(targetID,pass);
			
			if(success){
				activity.runOnUiThread(new Runnable(){
						
					@Override
					public void run() {
						errorView.setTextColor(Color.GREEN);
						errorView.setText("Erfolgreich!");				
						sendBar.setVisibility(View.INVISIBLE);
						// The target is persisted only after the server has accepted it.
						settings.setTarget(targetID);
						
						String oauth=settings.getOAUTH();
						String messagePass=settings.getMessagePasswd();
						// A missing message password wins over a missing OAUTH value: with neither
						// stored, CreatePairPassword opens rather than Login.
						if(messagePass==null){
							startCreatePairPassword();							
						}else if(oauth==null){
							startLogin();
						}else
							startChatView();
					}
					
				});				
			}else{
				activity.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						errorView.setText("Verbindungsfehler");				
						
					}
					
				});
			}
		}
		
		/**
		 * These helpers do not finish SetTarget, so it stays on the back stack below the screen
		 * they open.
		 */
		private void startCreatePairPassword() {
			Intent i=new Intent(SetTarget.this,CreatePairPassword.class);
			startActivity(i);
		}	
		
		private void startLogin() {
			Intent i=new Intent(SetTarget.this, Login.class);
			startActivity(i);
		}		
		
		private void startChatView() {
			Intent i=new Intent(SetTarget.this, ChatView.class);
			startActivity(i);
		}		
	}
}
