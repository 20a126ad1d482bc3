package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.garvarix.red_messenger.crypt.Util.Base64;
import com.garvarix.red_messenger.crypt.aes.AES;
import com.garvarix.red_messenger.sql.Types.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Push registration when the contact list opens, pushes as GCM delivers them, their
 * notifications and spoken sender, and the screen state.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

	@Test
	public void contactListRegistersForPush() throws Exception {
		String id = ProfileTest.login()[0];
		ProfileTest.show(1);
		final Application app = ProfileTest.app();
		ProfileTest.waitFor("registration stored", () -> !app.getSharedPreferences("Push", 0)
				.getString(Push.PROPERTY_REG_ID, "").isEmpty());
		assertEquals(app.getSharedPreferences("Push", 0).getString(Push.PROPERTY_REG_ID, ""),
				ProfileTest.server.pushId(Integer.parseInt(id)));
	}

	@Test
	public void pushedTextBecomesNotificationThatOpensTheApp() throws Exception {
		ProfileTest.login();
		Settings settings = new Settings(ProfileTest.app());
		settings.saveAesKeyById("4711", KEY);
		settings.set(Settings.Fields.PlaySoundByNewMessages, false);
		push("4711", "0", encrypt(KEY, "4711", "Hallo Alice"), null);

		Notification n = shadowOf(notifications()).getNotification("4711", 20);
		assertEquals("Hallo Alice", shadowOf(n).getContentText());
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Hallo Alice", settings.getLastMessage(4711).getText());
	}

	@Test
	public void fullyEncryptedPushIsDecryptedWithTheServerKey() throws Exception {
		ProfileTest.login();
		Settings settings = new Settings(ProfileTest.app());
		byte[] serverKey = "fedcba9876543210fedcba9876543210".getBytes();
		settings.saveAesKeyById("<server>", serverKey);
		settings.saveAesKeyById("4712", KEY);
		push(encrypt(serverKey, "<server>", "4712"), encrypt(serverKey, "<server>", "0"),
				encrypt(serverKey, "<server>", encrypt(KEY, "4712", "Geheim")), "TRUE");
		assertEquals("Geheim", settings.getLastMessage(4712).getText());
	}

	@Test
	public void announcesTheSender() throws Exception {
		ProfileTest.login();
		Settings settings = new Settings(ProfileTest.app());
		settings.saveAesKeyById("4713", KEY);
		Contact bob = new Contact(4713);
		bob.setAlias("Bob");
		settings.addContact(bob);
		settings.set(Settings.Fields.speakRecivedMessageSource, true);
		push("4713", "0", encrypt(KEY, "4713", "Hi"), null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		assertEquals("Nachricht von: Bob", shadowOf(tts).getLastSpokenText());
	}

	@After
	public void stopService() {
		new ProfileTest().stopService();
	}

	@Test
	public void screenStateIsTracked() {
		ProfileTest.startService();
		Application app = ProfileTest.app();
		assertFalse(ScreenReceiver.screenOff);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ProfileTest.idle();
		assertTrue(ScreenReceiver.screenOff);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ProfileTest.idle();
		assertFalse(ScreenReceiver.screenOff);
	}

	/**
	 * Sends the push as GCM does and plays the system's part: the wakeful service the receiver
	 * starts handles the intent.
	 */
	static void push(String source, String type, String text, String fe) {
		Application app = ProfileTest.app();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("Source", source).putExtra("Type", type).putExtra("Text", text);
		if (fe != null) {
			intent.putExtra("FE", fe);
		}
		app.sendBroadcast(intent);
		ProfileTest.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
		ProfileTest.idle();
	}

	static String encrypt(byte[] key, String iv, String text) throws Exception {
		return Base64.encodeToString(new AES(AES.AES_DEFAULT_MODE).encrypt(key, iv, text), 0);
	}

	static NotificationManager notifications() {
		return (NotificationManager) ProfileTest.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
