/*
 * Opens the settings screens from the drawer and from the chat menu and clicks switches by id or
 * by their visible text. Each switch is then checked twice: in the stored Settings and by its
 * effect. The effects are the second back press in a chat, the sound and vibrate defaults of a
 * notification, and speaking an incoming message aloud. Every test starts from Screens.start, so
 * setup is done and the contact "Anna" exists.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garvarix.red_messenger.fragments.ChatViewFragment;
import com.garvarix.red_messenger.fragments.ContactListFragment;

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
	/**
	 * Set fresh before each test; settings reads the same store that the screens write.
	 */
	AppDriver app;
	Settings settings;

	@Before
	public void startApp() {
		app = Screens.start();
		settings = new Settings(app.app);
	}

	/** Drawer "Einstellungen", then a row of its list: 0 general, 1 appearance, 2 sound. */
	static void openSettings(AppDriver app, int row) {
		Screens.drawer(app, 3);
		app.tap("settings_all_listview", row);
		// Confirms that the tapped row opened SettingsView before any switch on it is clicked.
		assertEquals(SettingsView.class, app.activity().getClass());
	}

	private Notification lastNotification() {
		// Index 0 is the notification the test posted; each test posts only one.
		return Shadows.shadowOf(app.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
	}

	@Test
	public void generalSwitchMakesTheChatAskForASecondBack() {
		openSettings(app, 0);
		// The screen dump is the failure message, so a missing checkbox shows what was on screen
		// instead.
		assertTrue(app.screen(), app.screen().contains("[Doppelt auf zurück um Chat Fenster zu verlassen] checkbox_element_checkbox"));
		app.click("checkbox_element_checkbox");
		// The click turns the stored flag from its default of false to true.
		assertTrue(settings.getBoolean(Settings.Fields.dublePressBack, false));

		// Leaves settings, goes back to the contact list (drawer 1) and opens Anna's chat.
		app.back();
		Screens.drawer(app, 1);
		Screens.openChat(app);
		// The first back press only shows the toast and keeps the chat; the second press returns
		// to the contact list.
		app.back();
		assertEquals("Press again to quit", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.main(app).hybridFragment instanceof ChatViewFragment);
		app.back();
		assertTrue(Screens.main(app).hybridFragment instanceof ContactListFragment);
	}

	@Test
	public void soundSwitchesAreStoredAndActOnNotificationsAndTheChat() {
		openSettings(app, 2);
		clickText("Benachrichtigungston");
		clickText("Neue Nachrichten vorlesen");
		// Each click flips one switch: the notification sound turns off and reading new messages
		// aloud turns on.
		assertFalse(settings.getBoolean(Settings.Fields.PlaySoundByNewMessages, true));
		assertTrue(settings.getBoolean(Settings.Fields.ReadNewMessages, false));

		Notify.newNotification(Long.toString(Screens.CONTACT), "Anna", "Hallo", app.app);
		// These are bit tests on the defaults mask: DEFAULT_SOUND is cleared and DEFAULT_VIBRATE
		// stays set.
		assertEquals(0, lastNotification().defaults & Notification.DEFAULT_SOUND);
		assertTrue((lastNotification().defaults & Notification.DEFAULT_VIBRATE) != 0);

		app.back();
		Screens.drawer(app, 1);
		Screens.openChat(app);
		// Stands in for a type 0 message from Anna's id, sent while her chat is open, so the chat
		// screen reacts to it.
		LocalBroadcastManager.getInstance(app.app).sendBroadcast(new Intent(Settings.newMessageBroadcast).putExtra("type", 0)
				.putExtra("source", Long.toString(Screens.CONTACT)).putExtra("content", "Hallo du"));
		app.follow();
		// The spoken text is the message content, which shows the read-aloud switch takes effect.
		assertEquals("Hallo du", Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void speakingTheSenderSilencesTheNotificationSound() {
		openSettings(app, 2);
		// Only the sender read-aloud switch changes here; the sound switch is left as it was, yet
		// the sound bit is still absent.
		clickText("Absender von eingehenden Nachrichten vorlesen");
		Notify.newNotification("Anna", "Hallo", app.app);
		assertEquals(0, lastNotification().defaults & Notification.DEFAULT_SOUND);
	}

	private void clickText(String text) {
		// Searches the whole decor view for a view with exactly this text; if none is shown,
		// withText gives null and the click throws.
		Screens.withText(app.activity().getWindow().getDecorView(), text).performClick();
		app.follow();
	}

	@Test
	public void settingsFromTheChatMenuShowAllSwitches() {
		Screens.openChat(app);
		app.menu("action_settings");
		String screen = app.screen();
		// The dump starts with the activity's class name; the three contains checks expect
		// general, sound and appearance entries on the same screen.
		assertTrue(screen, screen.startsWith("SettingsView") && screen.contains("Vibration")
				&& screen.contains("Doppelt auf zurück") && screen.contains("settingsviewbackgroundrow_button"));
	}
}
