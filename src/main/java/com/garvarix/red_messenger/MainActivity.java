/*
 * Creates the database tables on launch, sends the user to the first unfinished setup step, then
 * closes itself. nextEvent reads the Settings flags, the stored ID and the OAuth token, and checks
 * them in a fixed order: welcome, AGB, DATENSCHUTZ, registration, phone number, login, server RSA
 * key download, RSA key generation, then the contact list. Each call starts at most one activity.
 * nextEvent is static and takes any Context, so it does not need this activity to be running.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.sql.CreateTables;

public class MainActivity extends Activity {
	
	// Debug-Text
	TextView debugView;
	
	// Server Info's
    String target = null;
    String oauth = null;
    String messagePass = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Base64 round trip, the result is not used
		@SuppressWarnings("unused")
        byte[] test=Base64.decode(Base64.encode(new byte[]{1,2},0),0);
		
		setContentView(R.layout.activity_main);
		
		debugView = (TextView)findViewById(R.id.debugView);
		
		createDatabase();
		// Routing happens before finish() so that the chosen activity is launched while this one
		// still exists; finish() then removes MainActivity from the back stack.
		nextEvent(this);
		
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	private void createDatabase()
	{
		// Runs on every launch, before any routing, so the tables are set up before a setup step
		// starts.
		CreateTables.createTables(this);
	}
	
	public static void nextEvent(Context context)
	{
		Settings settings = new Settings (context);
		
		String id = settings.getID();
		String target = settings.getTarget();
		String oauth = settings.getOAUTH();
		String passwd = settings.getMessagePasswd();
		
		// The line number counts as usable only if it is non-null and longer than 5 characters,
		// e.g. "+49123" (6 chars) passes and "12345" fails.
		boolean phoneNumberOK = false;
		
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		if (mPhoneNumber != null && mPhoneNumber.length() > 5)
			phoneNumberOK = true;
		
		// The first unmet condition wins, and unset flags default to false, so a fresh install
		// starts at the welcome view. The ID must be all digits: "42" passes, while null, "" or
		// "4a" lead to registration.
		if (!settings.getBoolean(Settings.Fields.HasWellcomDone, false))
			startWellcomeView(context);
		else if (!settings.getBoolean(Settings.Fields.HasAGBAccepted, false))
			startAGBView(context);
		else if (!settings.getBoolean(Settings.Fields.HasDEAccepted, false))
			startDATENSCHUTZView(context);
		else if (id == null || !id.matches("^[0-9]+$"))
			startRegistry(context);
		else if (!settings.getBoolean(Settings.Fields.hastPhoneNumberDecided, false) && phoneNumberOK)
		{
			// This step is considered only while the phone number is undecided and usable.
			// Otherwise the chain moves on to login and the later steps. If the number fails the
			// re-check inside the call, nothing is started on this pass.
			if (startSendPhoneNumberView(context))
				return;
		}
		else if (oauth == null)
			startLogin(context);
		else if (!settings.getBoolean(Settings.Fields.hasServerRsaKeyDownloaded, false))
			startLoadServerRsaPublicKey(context);
		else if (!settings.getBoolean(Settings.Fields.hasRsaKeyGenerated, false))
			startRsaKeyGenerator(context);
		else
			startContactList(context);
	}
	
	private static void startWellcomeView (Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.WellcomeView.class);
		context.startActivity(intent);
	}
	
	private static void startAGBView (Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.AGB.class);
		context.startActivity(intent);
	}
	
	private static void startDATENSCHUTZView (Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.DATENSCHUTZERKLAERUNG.class);
		context.startActivity(intent);
	}
	
	@SuppressWarnings("unused")
	private static void startCreatePairPassword (Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.CreatePairPassword.class);
		context.startActivity(intent);
	}
	
	private static void startRegistry(Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.Registry.class);
		context.startActivity(intent);
	}
	
	private static void startLogin (Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.Login.class);
		context.startActivity(intent);
	}
	
	private static void startContactList (Context context)
	{
		Intent intent = new Intent(context, ContactList.class);
		context.startActivity(intent);
	}

	private static void startRsaKeyGenerator(Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.GenerateRSAKey.class);
		context.startActivity(intent);
	}
	
	private static void startLoadServerRsaPublicKey(Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.appinit.LoadServerRsaPublicKey.class);
		context.startActivity(intent);
	}
	
	/**
	 * Reads the line number again and applies the same length check as nextEvent. Returns true
	 * only when SendPhoneNumberView was actually started.
	 */
	private static boolean startSendPhoneNumberView(Context context)
	{
		boolean startOkay=false;
		
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		if (mPhoneNumber != null && mPhoneNumber.length() > 5)
		{
			startOkay=true;
			Intent intent = new Intent(context, SendPhoneNumberView.class);
			context.startActivity(intent);
		}
		
		return startOkay;
	}
	
	@SuppressWarnings("unused")
	private static void startTestActivity (Context context)
	{
		Intent intent = new Intent(context, com.garvarix.red_messenger.test.TestActivity.class);
		context.startActivity(intent);
	}
}
