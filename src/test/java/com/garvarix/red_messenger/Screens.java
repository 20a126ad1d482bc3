package com.garvarix.red_messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvarix.red_messenger.fragments.ChatViewFragment;
import com.garvarix.red_messenger.sql.CreateTables;
import com.garvarix.red_messenger.sql.Types.Contact;

/**
 * For the screens that work on the device alone: the setup state the setup screens leave behind,
 * pre-set through the app's own Settings (no server talk), with AppDriver.
 */
class Screens {
	static final long CONTACT = 0x1f2e;

	/** Setup done (id, oauth, flags) and one contact "Anna"; launched at the main screen. */
	static AppDriver start() {
		return setUp(new AppDriver()).launch();
	}

	/** The setup state and the contact, not launched. */
	static AppDriver setUp(AppDriver d) {
		new Settings(d.app).setPrivatePasswd("geheim1");
		Settings s = new Settings(d.app);
		s.setID("4660");
		s.setOAUTH("token");
		for (String f : new String[]{Settings.Fields.HasWellcomDone, Settings.Fields.HasAGBAccepted,
				Settings.Fields.HasDEAccepted, Settings.Fields.hasServerRsaKeyDownloaded, Settings.Fields.hasRsaKeyGenerated})
			s.set(f, true);
		CreateTables.createTables(d.app);
		Contact c = new Contact(CONTACT);
		c.setAlias("Anna");
		s.addContact(c);
		return d;
	}

	static ContactList main(AppDriver d) {
		return (ContactList) d.activity();
	}

	/** Drawer entry at this position: 1 contacts, 2 search, 3 settings, 4 account, 5 about, 6 log out. */
	static AppDriver drawer(AppDriver d, int position) {
		return d.tap("list_slidermenu", position);
	}

	/** Taps the contact in the contact list; the chat replaces it. */
	static ChatViewFragment openChat(AppDriver d) {
		d.tap("contactlist_listAdapter", 0);
		return (ChatViewFragment) main(d).hybridFragment;
	}

	/** The view under root that shows exactly this text, or null. */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = withText(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}
}
