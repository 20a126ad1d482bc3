package com.garvarix.red_messenger;

import static com.garvarix.red_messenger.Screens.click;
import static com.garvarix.red_messenger.Screens.follow;
import static com.garvarix.red_messenger.Screens.root;
import static com.garvarix.red_messenger.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garvarix.red_messenger.fragments.ChatViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Settings from the drawer: general, sound and notifications; each switch is stored and acts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	ContactList cl;

	@Before
	public void startApp() {
		cl = Screens.start();
	}

	/** Drawer "Einstellungen", then a row of its list: 0 general, 1 appearance, 2 sound. */
	static SettingsView openSettings(ContactList cl, int row) {
		Screens.tapRow(cl.mDrawerList, 3);
		Screens.tapRow((ListView) cl.findViewById(R.id.settings_all_listview), row);
		return follow(cl, SettingsView.class);
	}

	@Test
	public void generalSwitchMakesTheChatAskForASecondBack() {
		CheckBox box = (CheckBox) text(root(openSettings(cl, 0)), "Doppelt auf zurück um Chat Fenster zu verlassen");
		assertFalse(box.isChecked());
		click(box);
		assertTrue(new Settings(cl).getBoolean(Settings.Fields.dublePressBack, false));

		Screens.tapRow(cl.mDrawerList, 1);
		Screens.openChat(cl);
		cl.onBackPressed();
		assertEquals("Press again to quit", ShadowToast.getTextOfLatestToast());
		assertTrue(cl.hybridFragment instanceof ChatViewFragment);
		cl.onBackPressed();
		Screens.idle();
		assertFalse(cl.hybridFragment instanceof ChatViewFragment);
	}

	@Test
	public void soundSwitchesAreStoredAndActOnNotificationsAndTheChat() {
		SettingsView sv = openSettings(cl, 2);
		click(text(root(sv), "Benachrichtigungston"));
		click(text(root(sv), "Neue Nachrichten vorlesen"));
		Settings s = new Settings(cl);
		assertFalse(s.getBoolean(Settings.Fields.PlaySoundByNewMessages, true));
		assertTrue(s.getBoolean(Settings.Fields.ReadNewMessages, false));

		Notify.newNotification("31", "Anna", "Hallo", cl);
		Notification n = Shadows.shadowOf((NotificationManager) cl.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);

		Screens.tapRow(cl.mDrawerList, 1);
		Screens.openChat(cl);
		Intent in = new Intent(Settings.newMessageBroadcast).putExtra("type", 0)
				.putExtra("source", Long.toString(Screens.CONTACT)).putExtra("content", "Hallo du");
		LocalBroadcastManager.getInstance(cl).sendBroadcast(in);
		Screens.idle();
		assertEquals("Hallo du", Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void speakingTheSenderSilencesTheNotificationSound() {
		click(text(root(openSettings(cl, 2)), "Absender von eingehenden Nachrichten vorlesen"));
		Notify.newNotification("Anna", "Hallo", cl);
		Notification n = Shadows.shadowOf((NotificationManager) cl.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
	}
}
