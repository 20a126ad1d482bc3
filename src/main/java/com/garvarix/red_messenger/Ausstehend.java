/*
 * Lists the pending outgoing messages stored in Settings as one Element row each, showing type,
 * target name, image path and send time. Each row's delete button removes its message from the
 * in-memory list, from Settings and from the layout, in that order.
 */
package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvarix.red_messenger.sql.Types.Contact;

import java.util.ArrayList;
import java.util.Iterator;

public class Ausstehend extends Activity {

	ArrayList<Message> out;
	LinearLayout rl;
	
	@Override
	public void onCreate(Bundle savedStateInstance)
	{
		super.onCreate(savedStateInstance);
		
		setContentView(R.layout.ausstehend);
		
		rl = (LinearLayout) findViewById(R.id.ausstehend_list);
		
		Settings s1 = new Settings(this);
		out = s1.getPendingItems();
		
		Iterator<Message> it = out.iterator();
		while(it.hasNext())
		{
			Message m1 = it.next();
			Element e1 = new Element(this, m1);
			e1.setTitle("Typ: " + Message.intToTypeString_outgoing(m1.getType()) 
					+ "\nZiel: " + getUserName(Integer.valueOf(m1.getTarget())) 
					+ "\nPfad: " + m1.getImageURI() ); 
			e1.setTime("Sendezeit: " + m1.getTimeText());
			rl.addView(e1);
		}
	
	}
	
	/**
	 * Searches the contacts from Settings for uid. It returns the alias when that is non-empty,
	 * otherwise the ID as text, and a single space when no contact matches.
	 */
	public String getUserName(int uid)
	{
		Settings s = new Settings(this);
		ArrayList<Contact> contacts = s.getContacts();
		Iterator<Contact> it = contacts.iterator();
		while(it.hasNext())
		{
			Contact contact = it.next();
			if(contact.getID() == uid)
			{
				if(!contact.getAlias().equals(""))
					return contact.getAlias();
				else
					return ((Long)contact.getID()).toString();
			}
		}
		return " ";
	}
	
	/**
	 * One row: it inflates ausstehend_element into itself and keeps the message it stands for, so
	 * the delete handler removes exactly that item.
	 */
	class Element extends RelativeLayout
	{
		TextView title;
		TextView timeView;
		Button deleteButton;
		RelativeLayout rootView;
		Message message;
		
		
		
		public Element(final Context context,final Message m1)
		{
			super(context);
			message = m1;
			// Kept because inside the click listener this refers to the listener, and the row
			// itself must be removed from rl.
			rootView = this;
			LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View v = inflater.inflate(R.layout.ausstehend_element, this);
			
			title = (TextView) v.findViewById(R.id.ausstehend_element_text);
			timeView = (TextView) v.findViewById(R.id.ausstehend_element_time);
			deleteButton = (Button) v.findViewById(R.id.ausstehend_element_button);
			
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					out.remove(message);
					Settings settings = new Settings(context);
					settings.deletePendingItem(message);
					rl.removeView(rootView);
				}
			});
		}
		
		
		public void setTitle(String title)
		{
			this.title.setText(title);
		}
		
		public void setTime(String timeString)
		{
			timeView.setText(timeString);
		}
	}
}
