/*
 * Tests push handling by logging in with ProfileTest.login, storing AES keys under sender ids and
 * delivering pushes through push(), which broadcasts the intent GCM uses. The checks then look at
 * the notification, the stored last message, the spoken sender, the push registration id and the
 * screen-off flag. push() returns only once GcmIntentService has run and at least one notification
 * exists, so each pushed message must raise a notification.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.aes.AES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Push registration when the contact list opens, pushes as GCM delivers them, their
 * notifications and spoken sender, and the screen state.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * 32 ASCII bytes, saved per sender id as that sender's AES key.
	 */
	static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

	@Test
	public void contactListRegistersForPush() throws Exception {
		AppDriver d = new AppDriver();
		String id = ProfileTest.login()[0];
		// Waits until the Push preferences hold a registration id; the server must have recorded
		// that same id for this user.
		d.launch().waitFor(() -> !d.app.getSharedPreferences("Push", 0).getString(Push.PROPERTY_REG_ID, "").isEmpty(), 15);
		assertEquals(d.app.getSharedPreferences("Push", 0).getString(Push.PROPERTY_REG_ID, ""),
				AppDriver.server.pushId(Integer.parseInt(id)));
	}

	@Test
	public void pushedTextBecomesNotificationThatOpensTheApp() throws Exception {
		AppDriver d = new AppDriver();
		ProfileTest.login();
		Settings settings = new Settings(d.app);
		// The key is saved under the sender id "4711", and encrypt uses the same id as its IV.
		settings.saveAesKeyById("4711", KEY);
		settings.set(Settings.Fields.PlaySoundByNewMessages, false);
		push(d, "4711", "0", encrypt(KEY, "4711", "Hallo Alice"), null);

		// The notification is looked up by the sender id as tag and 20 as id.
		Notification n = shadowOf(notifications(d)).getNotification("4711", 20);
		assertEquals("Hallo Alice", shadowOf(n).getContentText());
		// Masking with vibrate and sound must leave only vibrate, because sound was turned off
		// above.
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Hallo Alice", settings.getLastMessage(4711).getText());
	}

	@Test
	public void fullyEncryptedPushIsDecryptedWithTheServerKey() throws Exception {
		AppDriver d = new AppDriver();
		ProfileTest.login();
		Settings settings = new Settings(d.app);
		byte[] serverKey = "fedcba9876543210fedcba9876543210".getBytes();
		settings.saveAesKeyById("<server>", serverKey);
		settings.saveAesKeyById("4712", KEY);
		// With FE "TRUE", source, type and text are each encrypted with the server key under IV
		// "<server>", and the text is also encrypted inside with 4712's key.
		push(d, encrypt(serverKey, "<server>", "4712"), encrypt(serverKey, "<server>", "0"),
				encrypt(serverKey, "<server>", encrypt(KEY, "4712", "Geheim")), "TRUE");
		assertEquals("Geheim", settings.getLastMessage(4712).getText());
	}

	@Test
	public void announcesTheSender() throws Exception {
		AppDriver d = new AppDriver();
		ProfileTest.login();
		Settings settings = new Settings(d.app);
		settings.saveAesKeyById("4713", KEY);
		ProfileTest.contact("4713", "Bob");
		settings.set(Settings.Fields.speakRecivedMessageSource, true);
		push(d, "4713", "0", encrypt(KEY, "4713", "Hi"), null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine does not start by itself, so onInit is called here before anything is
		// spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		// The spoken sender is the contact alias "Bob", not the id.
		assertEquals("Nachricht von: Bob", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void screenStateIsTracked() throws Exception {
		AppDriver d = new AppDriver();
		ProfileTest.login();
		// Waits for BGService to be running before sending screen broadcasts.
		d.launch().waitFor(() -> d.service(BGService.class) != null, 15);
		assertFalse(ScreenReceiver.screenOff);
		d.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		d.follow();
		assertTrue(ScreenReceiver.screenOff);
		d.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		d.follow();
		assertFalse(ScreenReceiver.screenOff);
	}

	/** Sends the push as GCM delivers it, and waits until the app has handled it. */
	static void push(AppDriver d, String source, String type, String text, String fe) {
		// Setting the package sends the broadcast to this app alone.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(d.app.getPackageName())
				.putExtra("Source", source).putExtra("Type", type).putExtra("Text", text);
		if (fe != null) {
			intent.putExtra("FE", fe);
		}
		d.app.sendBroadcast(intent);
		d.waitFor(() -> d.service(GcmIntentService.class) != null, 15);
		// If a notification already exists, this wait passes at once.
		d.waitFor(() -> shadowOf(notifications(d)).size() > 0, 15);
	}

	static String encrypt(byte[] key, String iv, String text) throws Exception {
		// The IV argument is the key's id, and the result is Base64 with flags 0.
		return Base64.encodeToString(new AES(AES.AES_DEFAULT_MODE).encrypt(key, iv, text), 0);
	}

	static NotificationManager notifications(AppDriver d) {
		return (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
