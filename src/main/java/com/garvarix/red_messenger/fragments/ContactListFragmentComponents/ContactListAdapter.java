/*
 * Fills the rows of a contact list: each row shows the contact's alias or hex ID, the last message
 * and its time, a bold pulsing background while messages are unread, and a profile photo. getView
 * inflates a row once and keeps its views and a background animator in a ContactContents holder
 * set as the view's tag. A recycled row reuses that holder. Each call then starts a
 * ProfilePhotoLoader thread, which fetches the image through Settings and posts it to the UI
 * thread through the activity, but only while the holder still shows the same contact.
 */
package com.garvarix.red_messenger.fragments.ContactListFragmentComponents;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvarix.red_messenger.Message;
import com.garvarix.red_messenger.R;
import com.garvarix.red_messenger.Settings;
import com.garvarix.red_messenger.sql.Types.Contact;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<Contact> {

	/**
	 * Row returned by the latest getView call; every call reassigns it.
	 */
	View v = null;
	Context context;
	/**
	 * Built in the constructor from the context; it supplies last messages and profile images.
	 */
	Settings settings;
	/**
	 * Used only to post image updates from loader threads onto the UI thread.
	 */
	Activity activity;
	
	/**
	 * Per-row view holder stored as the row's tag, so a recycled row skips the findViewById
	 * lookups and keeps its animator.
	 */
	class ContactContents
	{
		TextView contactID;
		TextView contactLM;
		TextView contactTime;
		ImageView contactImage;
		ValueAnimator va;
		/**
		 * Contact the row shows now; loaders compare against it to drop results for a row that was
		 * rebound in the meantime.
		 */
		Contact contact;
		
	}
	
	/**
	 * Loads one profile image for one row on its own thread, so the lookup does not block the UI
	 * thread.
	 */
	class ProfilePhotoLoader extends Thread
	{
		Bitmap bitmap = null;
		Contact contact;
		ContactContents contactContents;
		public ProfilePhotoLoader(Contact contact,ContactContents contactContents)
		{
			this.contact = contact;
			this.contactContents = contactContents;
		}
		public void run()
		{
			bitmap =  settings.getProfileImageById(contactContents.contact.getID());
			if (bitmap != null)
			{
					// only apply the image if the row still shows the same contact
					if (contactContents.contact != null && contact.getID() == contactContents.contact.getID())
					{
						// Views may only be changed on the UI thread, so the bitmap is handed over
						// through the activity.
						activity.runOnUiThread(
								new Runnable() {
									public void run()
									{
										contactContents.contactImage.setImageBitmap(bitmap);
									}
								}
							);
					}
			}
			// the placeholder too, only while the row still shows this contact
			else if (contactContents.contact != null && contact.getID() == contactContents.contact.getID())
			{
				activity.runOnUiThread(
						new Runnable() {
							public void run()
							{
								contactContents.contactImage.setImageResource(R.drawable.person_blue);
							}
						}
					);
			}
		}
	}
	
    public ContactListAdapter(Context context,Activity activity, int resource, ArrayList<Contact> items) {
    	super(context, resource, items);
        this.context = context;
        settings = new Settings(context);
        this.activity = activity;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        Contact contact = getItem(position);
        // A convertView that is not a RelativeLayout makes the cast throw; it is then discarded,
        // so a fresh row is inflated below.
        try
        {
        	v = (RelativeLayout) convertView;
        }
        catch(Exception e)
        {
        	convertView = null;
        }
        
        final ContactContents contactContents;
        if (convertView == null)
        {
            v = LayoutInflater.from(getContext()).inflate(R.layout.contactlistrow, null);
            contactContents = new ContactContents();
            
            contactContents.contactID = (TextView) v.findViewById(R.id.contactListRow_ID);
            contactContents.contactLM = (TextView) v.findViewById(R.id.contactListRow_lastMessage);
            contactContents.contactTime = (TextView) v.findViewById(R.id.contactListRow_time);
            contactContents.contactImage = (ImageView) v.findViewById(R.id.contactListRow_Image);
            
            int startColor = Color.argb(67, 67, 1, 1);  // red
            int endColor = Color.argb(115, 99, 9, 9);
            // Animates the row's backgroundColor between the two colors; it is kept in the holder
            // so a recycled row can stop the pulse of its previous contact.
            contactContents.va = ObjectAnimator.ofInt(v,"backgroundColor", startColor, endColor);

            v.setTag(contactContents);
        }
        else
        {
        	v = (RelativeLayout) convertView;
        	contactContents =  (ContactContents) v.getTag();
        }
        String idText;
        // An empty alias falls back to the ID in hex, e.g. ID 255 gives "UID: ff", and a negative
        // ID gives sixteen hex digits.
        if (contact.getAlias().equals("")) idText = "UID: " + Long.toHexString(contact.getID());
        else idText = contact.getAlias();
        contactContents.contactID.setText(idText);
        // With no cached text on the contact, the latest stored message is looked up; otherwise
        // the cached text and time are shown.
        if (contact.lastMessage.equals(""))
        {
        	Message lastMessage = settings.getLastMessage(contact.getID());
        	if (lastMessage != null)
        	{
        		contactContents.contactLM.setText(lastMessage.getText());
        		contactContents.contactTime.setText(lastMessage.getTimeText());
        	}
        	else
        	{
        		// else a reused row keeps the texts of the contact it showed before
        		contactContents.contactLM.setText("");
        		contactContents.contactTime.setText("");
        	}
        }
        else
        {
        	contactContents.contactLM.setText(contact.lastMessage);
        	contactContents.contactTime.setText(contact.getLastTime());
        }
        // Set before the loader starts, so the loader can tell which contact this row now shows.
        contactContents.contact = contact;
        if (contact.unreadMessage)
        {
        	v.setBackgroundColor(0x33330101);
        	contactContents.contactLM.setTypeface(null, Typeface.BOLD);
        	contactContents.contactID.setTypeface(null, Typeface.BOLD);
        	contactContents.va.setDuration(1100);
        	// ArgbEvaluator blends each color channel separately; plain int interpolation of the
        	// packed colors would give wrong colors.
        	contactContents.va.setEvaluator(new ArgbEvaluator());
        	// Pulses back and forth for as long as it runs, 1100 ms each way, until the row is
        	// bound to a contact with nothing unread.
        	contactContents.va.setRepeatCount(ValueAnimator.INFINITE);
        	contactContents.va.setRepeatMode(ValueAnimator.REVERSE);
        	contactContents.va.start();
        }
        else
        {
        	// end() jumps to the final color and writes it to the row, so the read background has
        	// to be set after it.
        	contactContents.va.end();
        	contactContents.va.cancel();
        	v.setBackgroundColor(0x00550101);
        	contactContents.contactLM.setTypeface(null, Typeface.NORMAL);
        	contactContents.contactID.setTypeface(null, Typeface.NORMAL);
        }
        ProfilePhotoLoader profilePhotoLoader = new ProfilePhotoLoader(contact, contactContents);
        profilePhotoLoader.start();
        return v;
    }
    
    /**
     * Decodes the image file at the given path; BitmapFactory returns null when it cannot decode
     * it.
     */
    private Bitmap loadImage(String uri)
    {
        return BitmapFactory.decodeFile(uri);
    }
}
