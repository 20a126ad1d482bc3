package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvarix.red_messenger.sql.Types.Contact;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test helper for the screens that work on the device alone: pre-sets the setup state through the
 * app's own Settings, starts the app at MainActivity, follows started activities and finds views.
 */
class Screens {
	static final long CONTACT = 0x1f2e;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The state the setup screens leave behind, stored through Settings. */
	static void setUpDone() {
		new Settings(app()).setPrivatePasswd("geheim1");
		Settings s = new Settings(app());
		s.setID("4660");
		s.setOAUTH("token");
		for (String f : new String[]{Settings.Fields.HasWellcomDone, Settings.Fields.HasAGBAccepted,
				Settings.Fields.HasDEAccepted, Settings.Fields.hasServerRsaKeyDownloaded, Settings.Fields.hasRsaKeyGenerated})
			s.set(f, true);
	}

	/** Starts the app at its launcher and returns the main screen it hands on to. */
	static ContactList start() {
		setUpDone();
		BGService svc = Robolectric.buildService(BGService.class).create().get();
		Shadows.shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BGService.class), svc.onBind(null));
		Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// one contact, stored after the launch has created the tables
		Contact c = new Contact(CONTACT);
		c.setAlias("Anna");
		new Settings(app()).addContact(c);
		return follow(main, ContactList.class);
	}

	/** Builds the activity that `from` started last; it must be of the given class. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, next).setup().get();
		idle();
		return a;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view under root whose text is exactly `text`. */
	static View text(View root, String text) {
		View v = find(root, text);
		assertNotNull("no view with text " + text, v);
		return v;
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static void longPressRow(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Taps the contact in the contact list; the chat replaces it. */
	static com.garvarix.red_messenger.fragments.ChatViewFragment openChat(ContactList cl) {
		tapRow((ListView) cl.findViewById(R.id.contactlist_listAdapter), 0);
		return (com.garvarix.red_messenger.fragments.ChatViewFragment) cl.hybridFragment;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}
}
