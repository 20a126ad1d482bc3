/*
 * Drives the app from launch through its first-run screens with AppDriver, checking screens,
 * stored Settings, and the accounts and inboxes of the server that AppDriver holds. The helpers
 * build on each other: toRegistry passes the welcome, terms and privacy screens, registered
 * submits a password, loggedIn logs in, and serverKeyAgreed waits for the server key exchange, so
 * a test picks the step it starts from. Settings.port is static, so a test that changes it must
 * put it back before the next connection.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.ListView;

import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.appinit.CreatePairPassword;
import com.garvarix.red_messenger.appinit.GenerateRSAKey;
import com.garvarix.red_messenger.appinit.LoadServerRsaPublicKey;
import com.garvarix.red_messenger.appinit.Login;
import com.garvarix.red_messenger.appinit.Registry;
import com.garvarix.red_messenger.appinit.SetTarget;
import com.garvarix.red_messenger.appinit.WellcomeView;
import com.garvarix.red_messenger.message_handler.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * The first run from the app's start against the stand-in server: registration, the phone
 * number question, login (and its reset), the key exchange with the server, the own RSA key.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	AppDriver app = new AppDriver();
	Settings settings = new Settings(app.app);

	/** From the start through the welcome screens to Registry. */
	AppDriver toRegistry() {
		app.launch().click("wellcomeview_next").click("agbview_ok").click("datenschutzview_ok");
		assertEquals(Registry.class, app.activity().getClass());
		return app;
	}

	AppDriver registered() {
		// Waits only for leaving Registry, whatever screen comes next, so the phone number
		// question can still come in between.
		return toRegistry().type("registry_password1", "geheim1").type("registry_password2", "geheim1")
				.click("registry_send").waitFor(() -> !(app.activity() instanceof Registry), 30);
	}

	AppDriver loggedIn() {
		registered().type("login_password", "geheim1").click("login_send");
		// LoadServerRsaPublicKey is the screen after a successful login; the wait bounds how long
		// the server may take.
		return app.waitFor(() -> app.activity() instanceof LoadServerRsaPublicKey, 30);
	}

	AppDriver serverKeyAgreed() {
		// GenerateRSAKey follows once the server key exchange has finished, which gets the longer
		// wait of 60.
		return loggedIn().waitFor(() -> app.activity() instanceof GenerateRSAKey, 60);
	}

	@Test
	public void registryStoresTheNewIdAndGoesToLogin() {
		// Mismatched passwords and a three-letter one are refused on the screen, before any
		// connection, so no id is stored.
		toRegistry().type("registry_password1", "geheim1").type("registry_password2", "geheim2").click("registry_send");
		assertTrue(app.screen().contains("Passwords dont match"));
		app.type("registry_password1", "abc").type("registry_password2", "abc").click("registry_send");
		assertTrue(app.screen().contains("Minimum 6 Letters"));
		assertNull(settings.getID());
		Settings.port = 1; // no server there
		// With no server on port 1 the attempt shows Verbindungsfehler and stays on Registry.
		app.type("registry_password1", "geheim1").type("registry_password2", "geheim1").click("registry_send")
				.waitFor("Verbindungsfehler");
		assertEquals(Registry.class, app.activity().getClass());
		// Restored before the final attempt, which would otherwise fail the same way.
		Settings.port = AppDriver.server.getPort();

		app.type("registry_password1", "geheim1").type("registry_password2", "geheim1").click("registry_send")
				.waitFor(() -> app.activity() instanceof Login, 30);
		// The id is stored as a decimal string and parsed to int for the server's lookup.
		assertTrue(AppDriver.server.accountExists(Integer.parseInt(new Settings(app.app).getID())));
	}

	@Test
	public void phoneNumberQuestionIsAnsweredBeforeLogin() {
		// A phone number known to the app makes SendPhoneNumberView come between registration and
		// login.
		app.number("+491701234567");
		registered();
		assertEquals(SendPhoneNumberView.class, app.activity().getClass());
		app.click("sendphonenumberview_checkbox").click("sendphonenumberview_send");

		assertEquals(Login.class, app.activity().getClass());
		// Ticking the box stores both the consent and that the question was decided.
		assertTrue(settings.getBoolean(Settings.Fields.phoneNumberAllowed, false));
		assertTrue(settings.getBoolean(Settings.Fields.hastPhoneNumberDecided, false));
	}

	@Test
	public void loginStoresTheTokenAndRefusesAWrongPassword() {
		// An empty id is rejected on the screen as Wrong ID.
		registered().type("login_id", "").type("login_password", "falsch1").click("login_send");
		assertTrue(app.screen().contains("Wrong ID"));
		// The id field takes hex; with the right id but the wrong password the login ends in
		// Verbindungsfehler and no token is stored.
		app.type("login_id", Integer.toHexString(Integer.parseInt(new Settings(app.app).getID())))
				.click("login_send").waitFor("Verbindungsfehler");
		assertEquals(Login.class, app.activity().getClass());
		assertNull(new Settings(app.app).getOAUTH());

		app.type("login_password", "geheim1").click("login_send")
				.waitFor(() -> app.activity() instanceof LoadServerRsaPublicKey, 30);
		// A fresh Settings reads the stored token, which is all digits.
		assertTrue(new Settings(app.app).getOAUTH().matches("[0-9]+"));
	}

	@Test
	public void loginResetDeletesTheAppData() {
		// button1 is the dialog's positive button; confirming returns the app to WellcomeView with
		// its id and private password file gone.
		registered().menu("login_account_reset").click("button1");

		assertEquals(WellcomeView.class, app.activity().getClass());
		assertNull(new Settings(app.app).getID());
		assertFalse(app.app.getFileStreamPath("privatePass.dat").exists());
	}

	@Test
	public void serverKeyExchangeFinishesThroughBGService() throws Exception {
		serverKeyAgreed();
		assertTrue(settings.getBoolean(Settings.Fields.hasServerRsaKeyDownloaded, false));
		// isProbablePrime(50) lets a composite pass with probability at most 2^-50, so the stored
		// DH modulus for the server is prime in practice.
		assertTrue(settings.getDHValuesById(DHKeyExchange.ServerTarget).getP().isProbablePrime(50));
		// An empty inbox shows BGService fetched every message the exchange queued for this
		// account.
		assertEquals(0, AppDriver.server.inboxSize(Integer.parseInt(new Settings(app.app).getID())));
	}

	@Test
	public void failedServerKeyTestIsShownAndSetupWaits() throws Exception {
		Settings s = new Settings(Screens.setUp(app).app);
		// With the flag cleared and a key and test value stored for <server>, launch stops at
		// LoadServerRsaPublicKey.
		s.set(Settings.Fields.hasServerRsaKeyDownloaded, false);
		s.saveAesKeyById("<server>", new byte[32]);
		s.saveTestValueById("<server>", "gesendet".getBytes());
		app.launch();
		assertEquals(LoadServerRsaPublicKey.class, app.activity().getClass());

		// the server's answer to the AES test brings back another value
		Message reply = new Message(app.app, 11);
		reply.setSource("<server>");
		// Four bytes of 0, four of 8, then the eight bytes of anderer! fill the 16 exactly; the
		// second int equals the text's length, and the text differs from the stored gesendet.
		reply.setText(Base64.encodeToString(ByteBuffer.allocate(16).putInt(0).putInt(8).put("anderer!".getBytes()).array(), 0));
		MessageHandler.handle(reply, app.app);
		app.follow();
		assertEquals(LoadServerRsaPublicKey.class, app.activity().getClass());
		assertTrue(app.screen().contains("TESTING AES KEY FAILED"));
		// After the mismatch the flag stays false, so setup waits on this screen.
		assertFalse(settings.getBoolean(Settings.Fields.hasServerRsaKeyDownloaded, false));
	}

	@Test
	public void ownRsaKeyIsMadeAndPublishedThenContactListOpens() throws Exception {
		serverKeyAgreed().waitFor(() -> app.activity() instanceof ContactList, 120);
		// The public modulus in decimal is what RSAViewer must show.
		String n = new Settings(app.app).loadCurrentRSAKey().getPublicKey().getN().toString();
		assertTrue(settings.getBoolean(Settings.Fields.hasRsaKeyGenerated, false));

		account().click("accountmanager_rsa_key_gen").click("grk_show_key");
		assertEquals(RSAViewer.class, app.activity().getClass());
		assertTrue(app.screen().contains(n));
	}

	/** Opens the account page from the contact list's drawer. */
	AppDriver account() {
		ListView drawer = (ListView) app.activity().findViewById(R.id.list_slidermenu);
		// Clicks position 4 with id 4, the fifth entry, passing no row view.
		drawer.performItemClick(null, 4, 4);
		return app.follow();
	}

	@Test
	public void legacyPairingSetsTheTargetThenThePairPassword() throws Exception {
		settings.setPrivatePasswd("geheim1");
		assertTrue(new Comm(app.app).newConnection().regestry("geheim1"));
		assertTrue(new Comm(app.app).newConnection().login("geheim1"));
		// Marks each listed first-run step done so launch goes straight to ContactList; the
		// account itself was made and logged in directly through Comm.
		for (String done : new String[] {Settings.Fields.HasWellcomDone, Settings.Fields.HasAGBAccepted,
				Settings.Fields.HasDEAccepted, Settings.Fields.hasServerRsaKeyDownloaded, Settings.Fields.hasRsaKeyGenerated})
			settings.set(done, true);
		app.launch();
		assertEquals(ContactList.class, app.activity().getClass());

		String id = new Settings(app.app).getID();
		account().click("accountmanager_private_pass_changer");
		assertEquals(SetTarget.class, app.activity().getClass());
		// XY is not hex and is refused as Wrong Target ID.
		app.type("settarget_edittext", "XY")
				.type("settarget_password", "geheim1").click("settarget_button");
		assertTrue(app.screen().contains("Wrong Target ID"));
		// Seventeen hex digits exceed 64 bits; the activity stays on SetTarget.
		app.type("settarget_edittext", "10000000000000000").click("settarget_button");
		assertEquals(SetTarget.class, app.activity().getClass());
		app.type("settarget_edittext", Integer.toHexString(Integer.parseInt(id))).click("settarget_button")
				.waitFor(() -> app.activity() instanceof CreatePairPassword, 30);
		// The target is stored back in decimal, equal to the account's own id.
		assertEquals(id, new Settings(app.app).getTarget());

		app.type("crppv_passView", "paar12").type("crppv_passView2", "paar1").click("crppv_button");
		assertTrue(app.screen().contains("Passwords don't match"));
		app.type("crppv_passView2", "paar12").click("crppv_button");
		assertEquals(ContactList.class, app.activity().getClass());
		// The pair password is stored as Crypto.decodePP of its bytes, not as typed.
		assertEquals(Crypto.decodePP("paar12".getBytes()), new Settings(app.app).getMessagePasswd());

		// with the pair password set, a new target opens the (deprecated) chat on it
		account().click("accountmanager_private_pass_changer");
		// Setting a target again with the pair password present leads to ChatView instead of
		// CreatePairPassword.
		app.type("settarget_edittext", Integer.toHexString(Integer.parseInt(id)))
				.type("settarget_password", "geheim1").click("settarget_button")
				.waitFor(() -> app.activity() instanceof ChatView, 30);
	}
}
