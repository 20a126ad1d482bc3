/*
 * Lists device contacts that can be imported and imports the one the user taps. An ImportThread
 * walks the phone's contacts off the UI thread. It normalises each phone number with
 * libphonenumber, using DE as the default region, and starts a profile lookup per number through
 * Comm. addImportedContact appends to the list on the UI thread, and nextConnectionFinish counts
 * finished lookups and hides the progress bar near the end. A tap stores the contact, sends a key
 * exchange and closes the activity.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.garvarix.red_messenger.fragments.ContactListFragmentComponents.ContactListAdapter;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.util.ArrayList;

public class ImportFromContacts extends Activity {
	ArrayList<Contact> importAbleContacts;
	ContactListAdapter contactListAdapter;
	ListView listView;
	ProgressBar pb;
	Settings settings;
	Context context;
	/**
	 * sendCount grows on the import thread per lookup started; sendingFinishedCount grows per call
	 * to nextConnectionFinish.
	 */
	int sendCount = 0;
	int sendingFinishedCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		importAbleContacts = new ArrayList<Contact>();
		settings = new Settings(this);
		
		setContentView(R.layout.importfromcontacts);
		
		context = this;
		
		listView = (ListView) findViewById(R.id.importfromcontacts_listview);
		pb = (ProgressBar) findViewById(R.id.importfromcontacts_pb);
		
		// The adapter is backed by importAbleContacts itself, so adding to that list and notifying
		// updates the rows.
		contactListAdapter = new ContactListAdapter(this,this,R.layout.contactlistrow, importAbleContacts);
		listView.setAdapter(contactListAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {	
				// arg2 is the tapped row position, which indexes importAbleContacts directly.
				settings.addContact(importAbleContacts.get(arg2));
				Comm comm = new Comm(getActivity());
				comm.getKeyExchange().sendKey(importAbleContacts.get(arg2).getID(), context);
				finish();
			}
		});
		
		ImportThread importThread = new ImportThread();
		importThread.start();
	}
	public Activity getActivity() {
		return this;
	}
	class ImportThread extends Thread {
		public ImportThread() {}
		public void run() {
			ContentResolver cr = getContentResolver();
			getContacts(cr);
		}
	}
	public void addImportedContact(final Contact contact) {
		// The list is mutated only on the UI thread, where the adapter reads it.
		runOnUiThread(new Runnable() {
			public void run() {
				importAbleContacts.add(contact);
				contactListAdapter.notifyDataSetChanged();
			}
		});
	}
	public void nextConnectionFinish() {
		sendingFinishedCount++;
		Log.d("ImportFromContacts","sfc: "+sendingFinishedCount+"   sc:    "+sendCount);
		// Hides the bar one completion short of all lookups. Example: sendCount 5 hides it after
		// the fourth finish.
		if (sendingFinishedCount>=sendCount-1) {
			runOnUiThread(new Runnable() {
				public void run() {
					pb.setVisibility(View.GONE);
				}
			});
		}
	}
	public void getContacts(ContentResolver cr) {
		ArrayList<Contact> c = new ArrayList<Contact>();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
		         null, null, null, null);
		// An empty contacts table skips the loop entirely.
		if (cur.getCount() > 0) {
		    while (cur.moveToNext()) {
		   	 
		        String id = cur.getString(
		                cur.getColumnIndex(ContactsContract.Contacts._ID));
		        String nName = cur.getString(cur.getColumnIndex(
		                        ContactsContract.Contacts.DISPLAY_NAME));

		        	// Fetches only the phone rows belonging to this contact's ID.
		        	Cursor pCur = cr.query(
		                     ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		                     null, 
		                     ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
		                     new String[]{id}, null);
		            ArrayList<String> pnumber = new ArrayList<String>();
		            while (pCur.moveToNext()) {
		                 String num = pCur.getString(pCur.getColumnIndex(
		                         ContactsContract.CommonDataKinds.Phone.NUMBER));
		                 String ncType = pCur.getString(pCur.getColumnIndex(
		                         ContactsContract.CommonDataKinds.Phone.TYPE));
		                 
		                 PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				            try {
								// Numbers without an international prefix are read as German. The
								// stored form is the country code plus the national number with no
								// plus sign, so "030 123456" becomes "4930123456". Unparseable
								// numbers are dropped.
								Phonenumber.PhoneNumber pn = phoneUtil.parse(num,"DE");
								num = ""+pn.getCountryCode()+pn.getNationalNumber();
								pnumber.add(num);
							} catch (NumberParseException e) {
								e.printStackTrace();
							}
		            }
		            for (String n:pnumber) {
		            	// One Contact per normalised number, created with ID -1, carrying the
		            	// device display name as alias.
		            	Contact contact = new Contact(-1);
		            	contact.setPhoneNumber(n);
		            	contact.setAlias(nName);
		            	// Counted before the request is sent, so the progress check sees it.
		            	sendCount++;
		            	Comm comm = new Comm(this.getActivity());
		            	comm.getProfileDataManager().importContactByPhoneNumber(this, contact);
		            	try {
		            		// Pauses 3 ms between lookup requests.
		            		Thread.sleep(3);
		            	} catch (Exception ee) {}
		            }
		            pCur.close();
		      }
		   }
	}

}
