/*
 * Robolectric tests that act as the user through an AppDriver from the main screen. They cover the
 * account manager and its buttons, the alias dialog, showing the own key and a contact's RSA key,
 * the contact long-press actions, changelog and about, and logging out from the drawer, the main
 * menu and the chat menu. A Settings object on the same application stores data before a screen is
 * used and reads back what the app saved.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garvarix.red_messenger.appinit.GenerateRSAKey;
import com.garvarix.red_messenger.appinit.Login;
import com.garvarix.red_messenger.appinit.SetTarget;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.util.Random;

/** Account manager, RSA keys, changelog, about and log out, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	AppDriver app;
	Settings settings;

	@Before
	public void startApp() {
		app = Screens.start();
		settings = new Settings(app.app);
	}

	/** A small key (fast to make) with the parts the RSAViewer lists. */
	static RsaKey smallKey(long seed) {
		// A seeded Random gives the same key for the same seed, so smallKey(2) can be built again
		// to compare the modulus that is shown.
		Random r = new Random(seed);
		BigInteger p = BigInteger.probablePrime(128, r), q = BigInteger.probablePrime(128, r), e = BigInteger.valueOf(65537);
		BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
		// d is e's inverse modulo phi = (p-1)(q-1); the key gets n, phi, e, d, p and q in that
		// order.
		return new RsaKey(p.multiply(q), phi, e, e.modInverse(phi), p, q);
	}

	@Test
	public void accountManagerFromTheMenuShowsTheAccountAndItsButtonsWork() {
		app.menu("action_account");
		assertEquals(AccountManager.class, app.activity().getClass());
		assertTrue(app.screen(), app.screen().contains("1234"));
		app.click("accountmanager_image");
		// ACTION_PICK leaves the app, so the driver keeps it in outside instead of following it,
		// and the last kept intent is checked.
		assertEquals(android.content.Intent.ACTION_PICK, app.outside.get(app.outside.size() - 1).getAction());
		app.click("accountmanager_private_pass_changer");
		assertEquals(SetTarget.class, app.activity().getClass());
		app.back();
		app.click("accountmanager_rsa_key_gen");
		assertEquals(GenerateRSAKey.class, app.activity().getClass());
	}

	@Test
	public void accountScreenKeepsItsImageForAPictureWithoutAFilePath() {
		// A picked picture that has only a display name and no _data path must not set the
		// new-profile-photo flag.
		Screens.drawer(app, 4).click("accountmanager_image").pickWithoutPath();
		assertFalse(settings.getBoolean(Settings.Fields.HasNewProfilePhoto, false));
	}

	/** My alias as the server answers it to downloadAlias, once an upload under way is done. */
	String serverAlias() throws Exception {
		OtherUser.settle();
		// The one-element array lets the callback hand back the alias; it stays null if no answer
		// arrives.
		final String[] alias = new String[1];
		new Comm(app.app).getProfileDataManager().downloadAlias(app.activity(), downloaded -> alias[0] = downloaded);
		OtherUser.settle();
		return alias[0];
	}

	@Test
	public void aliasDialogSendsOnlyAllowedCharacters() throws Exception {
		ProfileTest.login();
		app.menu("action_account");
		// the alias button shows once the server's alias download answers; its dialog is device-side
		app.activity().findViewById(R.id.registry_allways_account_registered).performClick();
		app.type("aliaschanger_editText", "Max<3");
		app.click("aliaschanger_send");
		assertTrue(app.screen(), app.screen().contains("darf nur"));
		// The rejected alias is never uploaded, so the server still answers an empty alias.
		assertEquals("", serverAlias());
		// Spaces, an umlaut and '!' are accepted; the dialog closes and the server then holds
		// exactly this alias.
		app.type("aliaschanger_editText", "Max Müller!");
		app.click("aliaschanger_send");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Max Müller!", serverAlias());
	}

	@Test
	public void ownRsaKeyIsShownFromTheKeyScreen() throws Exception {
		RsaKey key = smallKey(1);
		settings.saveRSAKey(key);
		app.menu("action_account");
		app.click("accountmanager_rsa_key_gen");
		app.click("grk_show_key");
		RSAViewer viewer = (RSAViewer) app.activity();
		// The viewer's last row must hold the same "1234" that the account manager shows.
		assertEquals("1234", viewer.list2.get(viewer.list2.size() - 1).get("Content"));
		// Tapping row 3 opens a popup whose content must contain the public modulus n; Back must
		// close it again.
		app.tap("rsaviewer_list", 3);
		assertTrue(viewer.pw.isShowing());
		assertTrue(Screens.withText(viewer.pw.getContentView(), key.getPublicKey().getN().toString()) != null);
		app.back();
		assertFalse(viewer.pw.isShowing());
	}

	@Test
	public void keyScreenWithoutAKeySaysSoAndCloses() {
		// No key was saved for this contact, so show-key only raises a toast and ContactList stays
		// in front.
		app.hold("contactlist_listAdapter", 0);
		app.click("contact_properties_show_rsa");
		String screen = app.screen();
		assertEquals(ContactList.class, app.activity().getClass());
		assertTrue(screen, screen.contains("toast: Kein RSA-Schlüssel vorhanden"));
		app.menu("action_account");
		app.click("accountmanager_rsa_key_gen");
		app.click("grk_show_key");
		// Without an own key, show-key leaves GenerateRSAKey in front.
		assertEquals(GenerateRSAKey.class, app.activity().getClass());
	}

	@Test
	public void contactLongPressRenamesShowsKeyAndStatisticsAndDeletes() {
		settings.saveRsaKeyById(smallKey(2), Screens.CONTACT);
		// One incoming message (type 0, source the contact) and one outgoing (type 1, target the
		// contact) give the statistic's "Gesendet: 1 Empfangen: 1".
		Message in = new Message(app.app, 0), out = new Message(app.app, 1);
		in.setSource(Long.toString(Screens.CONTACT));
		in.setText("Hi");
		in.setTime(1000);
		out.setTarget(Long.toString(Screens.CONTACT));
		out.setText("Hallo");
		out.setTime(5000);
		settings.saveMessage(in, Screens.CONTACT);
		settings.saveMessage(out, Screens.CONTACT);
		// The list is kept across screens, so after the delete its adapter can be checked for zero
		// rows.
		ListView list = (ListView) app.activity().findViewById(R.id.contactlist_listAdapter);

		app.hold(list, 0);
		app.click("contact_properties_alias");
		app.type("addcontactviaid_alias", "Anni");
		// button1 is the dialog's positive button; idOf finds it among android's ids when the app
		// has no id of that name.
		app.click("button1");
		assertEquals("Anni", settings.getContact(Screens.CONTACT).getAlias());

		app.hold(list, 0);
		app.click("contact_properties_show_rsa");
		assertEquals(RSAViewer.class, app.activity().getClass());
		assertTrue(app.screen().contains(smallKey(2).getPublicKey().getN().toString()));
		app.back();

		app.click("contact_properties_statistic");
		assertEquals(TargetStatistic.class, app.activity().getClass());
		assertTrue(app.screen(), app.screen().contains("Gesendet: 1 Empfangen: 1"));
		app.back();

		app.hold(list, 0);
		app.click("contact_properties_delete");
		assertNull(settings.getContact(Screens.CONTACT));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void changelogAndAbout() {
		app.menu("action_changelog");
		assertEquals(Changelog.class, app.activity().getClass());
		app.back();
		// launch gave the package a signature, so the screen opened from drawer entry 5 has a hash
		// to show next to "0.5".
		Screens.drawer(app, 5);
		assertTrue(app.screen(), app.screen().contains("0.5") && app.screen().contains("Signature hashcode"));
	}

	@Test
	public void logOutFromTheDrawerAsksAndTheMenuToo() {
		Screens.drawer(app, 6);
		// button2, the dialog's negative button, cancels the log-out and leaves ContactList in
		// front.
		app.click("button2");
		assertEquals(ContactList.class, app.activity().getClass());
		app.menu("action_logout");
		// Confirming opens Login and leaves no stored OAuth value.
		app.click("button1");
		assertEquals(Login.class, app.activity().getClass());
		assertNull(settings.getOAUTH());
	}

	@Test
	public void chatMenuOpensTheAccountManagerAndTheLogOutDialog() {
		Screens.openChat(app);
		app.menu("action_account");
		assertEquals(AccountManager.class, app.activity().getClass());
		app.back();
		app.menu("action_logout");
		app.click("button1");
		assertEquals(Login.class, app.activity().getClass());
		assertNull(settings.getOAUTH());
	}
}
