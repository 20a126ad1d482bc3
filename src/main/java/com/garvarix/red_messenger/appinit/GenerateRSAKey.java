/*
 * Creates the user's RSA key pair, stores it and publishes its public part to the server, or loads
 * the stored key when the hasRsaKeyGenerated setting is set. Generation starts from onCreate when
 * no key is recorded, or from the generate button. startKeyGen does the slow work on a background
 * thread and hands the upload outcome to resultHandler. The persisted flag and the keyGenerated
 * field record whether a key was both made and accepted by the server, and both are cleared on
 * every failure path. Only a first successful key moves on through MainActivity.nextEvent; a
 * regeneration waits for the finish button.
 */
package com.garvarix.red_messenger.appinit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.util.Log;
import com.garvarix.red_messenger.ChatView;
import com.garvarix.red_messenger.ContactList;
import com.garvarix.red_messenger.MainActivity;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.RSAViewer;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.crypt.about.Version;
import com.garvarix.red_messenger.crypt.rsa.RsaGen;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class GenerateRSAKey extends Activity {
	
	Button genButton;
	Button finishButton;
	Button keyViewButton;
	TextView statusview;
	TextView cryptosuiteinfo;
	ProgressBar pb1;
	RsaGen crypto;
	Settings settings;
	/**
	 * Mirrors the persisted hasRsaKeyGenerated flag. It is set true only after the server accepts
	 * a key, and reset after any load, generation or upload failure.
	 */
	boolean keyGenerated = false;
	/**
	 * Holds the key loaded in onCreate or created by startKeyGen; during generation it is assigned
	 * on the background thread.
	 */
	RsaKey rsaKey;


	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crypto = new RsaGen();
        settings = new Settings(this);
        
        // This flag decides below whether to load the stored key or to create a new one at once.
        keyGenerated = settings.getBoolean(Settings.Fields.hasRsaKeyGenerated, false);
        
        setContentView(R.layout.generatersakey);
        
        //Init Views
        statusview = (TextView)findViewById(R.id.grkstatustext);
        cryptosuiteinfo = (TextView)findViewById(R.id.grkcryptversion);
        genButton = (Button)findViewById(R.id.grkgen);
        keyViewButton = (Button)findViewById(R.id.grk_show_key);
        pb1 = (ProgressBar)findViewById(R.id.grkprogressbar);
        
        keyViewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RSAViewer.class);
				intent.putExtra("RsaViewer_viewertype", RSAViewer.viewerTypes.show_user_key);
				startActivity(intent);

			}
		});
        
        genButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startKeyGen();
			}
		});
        
        finishButton = (Button)findViewById(R.id.grkok);
        // Stays disabled until resultHandler reports a successful upload, even when an existing
        // key was loaded, so finishing needs a key generated and accepted in this screen.
        finishButton.setEnabled(false);
        finishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        cryptosuiteinfo.setText("Crypto Suite"
        		+"\nAuthor: "+Version.author
        		+"\nCodename: "+Version.codeName
				+"\nVersion: "+Version.versionName
        		);
		pb1.setVisibility(View.INVISIBLE);
		
		// With no recorded key, generation starts immediately, and the view button is disabled
		// because there is no key to show yet.
		if(!keyGenerated){
			startKeyGen();
			keyViewButton.setEnabled(false);
		}
		else {
			try {
				// Any exception while loading clears the flag, so the next time this screen opens
				// it generates a fresh key instead.
				rsaKey = settings.loadCurrentRSAKey();
				
				statusview.setText("Schlüssel erfolgreich geladen!\n"
						+"Es empfielt sich je nach anzahl versendeter "
						+"Nachrichten alle 12 bis 24 Monate einen neuen "
						+"Schlüssel zu generieren");
				keyViewButton.setEnabled(true);
			}
			catch(Exception e) {
				Log.e("GenerateRSAKey", "", e);
				keyGenerated = false;
				settings.set(Settings.Fields.hasRsaKeyGenerated, false);
				statusview.setText("Fehler beim Laden des Schlüssels:\n"+e.getMessage());
			}
			
		}

	}
	
	private void startKeyGen(){
		// Generation, saving and upload run off the UI thread. Each view change is posted through
		// runOnUiThread because views may only be touched on the UI thread.
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							genButton.setEnabled(false);
							finishButton.setEnabled(false);
							pb1.setVisibility(View.VISIBLE);
						}
					});
					// The key is generated and saved before the upload is built, so the key
					// published is the one just stored in settings.
					rsaKey = crypto.generateRsaKey();
					settings.saveRSAKey(rsaKey);
					SecureIO secureIO = new SecureIO();
					SecureIO.RsaIO rsaIO = secureIO.new RsaIO(new SecureIO.RsaIOOperation(
							SecureIO.RsaIOOperation.PublishRsa), getActivity(),
							resultHandler);
					// The upload outcome is not returned here; it is delivered to resultHandler.
					rsaIO.send();
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							statusview.setText("sending Key to server please wait");
						}
					});
					
				} catch (final Exception e) {
					// Any exception from generation, saving or starting the upload clears both
					// flags and re-enables only the generate button; finish stays disabled.
					e.printStackTrace();
					Log.e("GenerateRSAKey", "", e);
					settings.set(Settings.Fields.hasRsaKeyGenerated, false);
					keyGenerated=false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							statusview.setText("Fehler beim Erzeugen des Schlüssels:\n"+e.getMessage());
							genButton.setEnabled(true);
							pb1.setVisibility(View.INVISIBLE);
						}
					});
				}

			}

		};
		//THREAD EXECUTE
		t.start();
	}
	
	/**
	 * Receives the server's answer to the public-key upload. Views change only inside
	 * runOnUiThread because the calling thread is set by SecureIO.
	 */
	SecureIO.ResultHandler resultHandler = new SecureIO.ResultHandler() {

		@Override
		public void onResult(boolean result) {

			// firstKey is true when the flag was false before this success: on first setup, or
			// after an earlier failure cleared it. A regeneration over a loaded key finds the flag
			// true, so the screen stays open.
			if(result) {
				// read and set here, not on the UI thread: nextEvent below must see the key as made
				boolean firstKey = !settings.getBoolean(Settings.Fields.hasRsaKeyGenerated, false);
				settings.set(Settings.Fields.hasRsaKeyGenerated, true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						statusview.setText("RSA KEY Generation finished"
								+"\nSucessfull sended to Server");
						finishButton.setEnabled(true);
						
						keyGenerated=true;
						genButton.setEnabled(true);
						pb1.setVisibility(View.INVISIBLE);
						try {
							// Stores the decimal string of the public key's modulus N as the
							// message password, read back through loadCurrentRSAKey. Each listed
							// exception is only printed, and the success status above is kept.
							settings.setMessagePasswd(settings.loadCurrentRSAKey().getPublicKey().getN().toString());
						} catch (InvalidKeyException e) {
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						} catch (NoSuchProviderException e) {
							e.printStackTrace();
						} catch (NoSuchPaddingException e) {
							e.printStackTrace();
						} catch (InvalidAlgorithmParameterException e) {
							e.printStackTrace();
						} catch (IllegalBlockSizeException e) {
							e.printStackTrace();
						} catch (BadPaddingException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				});
				
				// Only a first key advances setup; nextActivity also closes this screen.
				if(firstKey){
					nextActivity();
				}
				
			}
			
			else {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						statusview.setText("RSA KEY Generation finished"
								+"\nfailed send to Server\n"
								+"Please check Internet connection and Generate a new Key");
						finishButton.setEnabled(false);
						
						// Clearing the flag makes the next success count as a first key again, and
						// reopening this screen starts a new generation.
						settings.set(Settings.Fields.hasRsaKeyGenerated, false);
						keyGenerated=false;
						genButton.setEnabled(true);
						pb1.setVisibility(View.INVISIBLE);
					}
				});
				

				
			}
			
		}
		
		
	};
	
	
	/**
	 * Gives the anonymous listeners and threads this Activity, since a bare this inside them names
	 * the inner object.
	 */
	public Activity getActivity() {
		return this;
	}
	
	
	private void nextActivity() {
		MainActivity.nextEvent(this);
		finish();
	}
	
	private void startCreatePairPassword() {
		Intent intent = new Intent(this, CreatePairPassword.class);
		startActivity(intent);
	}
	
	private void startContactList() {
		Intent intent = new Intent(this, ContactList.class);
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
}
