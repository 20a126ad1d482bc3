/*
 * Tests the account screen, the contact list title, search, phone-book import, a chat's action bar
 * and the home screen by driving the app through AppDriver and Screens. Each test first registers
 * users with login(), which leaves the app logged in as the newest one. Tests with several users
 * then switch between them with be(), which rewrites only the stored id and oauth, so contacts,
 * keys and files stay shared. publicUser() also calls login(), so a test that makes a public user
 * must call be() afterwards to get back to its own user. PushTest reuses the helpers at the end.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvarix.red_messenger.sql.CreateTables;
import com.garvarix.red_messenger.sql.Types.Contact;
import com.garvarix.red_messenger.sql.tables.ProfilePhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Account screen, contact list title, search, phone-book import, a chat's action bar and the home
 * screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Every user in these tests gets this private password, and login() passes it to both regestry
	 * and login.
	 */
	static final String PASS = "geheim1";

	@Test
	public void accountShowsIdAndPhoneAndChangesTheAlias() throws Exception {
		AppDriver d = new AppDriver();
		// Index 0 of login()'s result is the decimal id and index 1 is the oauth.
		String id = login()[0];
		// Launches with this number, ticks the checkbox and sends, so the app uploads the phone
		// number; the waitFor below holds until Settings stores it.
		d.number("+49 151 1111111").launch().click("sendphonenumberview_checkbox").click("sendphonenumberview_send");
		final Settings settings = new Settings(d.app);
		d.waitFor(() -> "+49 151 1111111".equals(settings.getPhoneNumber()), 15);

		Screens.drawer(d, 4).waitFor(() -> d.screen().contains("registry_allways_account_registered"), 15);
		// The account screen shows the id in hex, so an id of "255" appears as "ff";
		// Integer.parseInt needs the id to fit in an int.
		assertTrue(d.screen(), d.screen().contains(Integer.toHexString(Integer.parseInt(id)) + "\n  Telefonnummer:\n  +49 151 1111111"));
		d.click("registry_allways_account_registered").type("aliaschanger_editText", "Anna B")
				.click("aliaschanger_send");
		d.waitFor(() -> "Anna B".equals(settings.getAlias()), 15);
		// The string form of waitFor waits until the screen text contains it.
		Screens.drawer(d, 4).waitFor("[Anna B] registry_allways_account_registered");
	}

	@Test
	public void profilePhotoIsSeenByTheOtherUser() throws Exception {
		AppDriver d = new AppDriver();
		String[] bob = login();
		// The second login leaves the app as alice, while bob's id and oauth are kept for be().
		String[] alice = login();
		File picked = new File(d.app.getFilesDir(), "picked.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);

		Screens.drawer(d.launch(), 4).click("accountmanager_image");
		// Clicking the image sends an ACTION_PICK intent, which should be the last intent in
		// d.outside.
		assertEquals(Intent.ACTION_PICK, d.outside.get(d.outside.size() - 1).getAction());
		d.pick(picked.getPath());
		final Settings settings = new Settings(d.app);
		assertTrue(settings.getBoolean(Settings.Fields.HasNewProfilePhoto, false));
		// The default of true makes a missing flag count as not yet uploaded; opening drawer item
		// 1 lets the app send the photo and clear the flag.
		Screens.drawer(d, 1).waitFor(() -> !settings.getBoolean(Settings.Fields.HasNewProfilePhoto, true), 15);

		// Bob shares the app and external storage with alice, so her uploaded ProfilePhoto.dat can
		// be compared byte for byte with the copy bob downloads.
		be(bob);
		contact(alice[0], "Alice");
		Screens.openChat(d.launch());
		File seen = new File(Environment.getExternalStorageDirectory(), "REDMSGR/" + alice[0] + "/encryptedProfilePhoto.jpg");
		d.waitFor(() -> seen.exists() && settings.getProfileImageById(Long.parseLong(alice[0])) != null, 15);
		assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "REDMSGR/ProfilePhoto.dat").toPath()),
				Files.readAllBytes(seen.toPath()));
		// the photo row's change time (UTC text in the table) reads back as now
		long stored = new ProfilePhotos(d.app).getItem(Long.parseLong(alice[0])).getTimeStamp().getTime();
		// The stored time must lie within 60 s of now, and the failure message shows it as a Date.
		assertTrue(new Date(stored).toString(), Math.abs(System.currentTimeMillis() - stored) < 60000);
		Screens.openChat(d.launch()); // the action bar shows the stored photo
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) d.activity().findViewById(android.R.id.home)).getDrawable();
		// A created-from resource id of -1 means the bitmap was decoded from the file, not taken
		// from a drawable resource.
		assertEquals(-1, shadowOf(icon.getBitmap()).getCreatedFromResId()); // not the placeholder
	}

	@Test
	public void contactListTitleShowsUsersOnline() throws Exception {
		AppDriver d = new AppDriver();
		login();
		// The regex needs a count of at least 1 with no leading zero, and the logged-in user
		// itself can be online.
		d.launch().waitFor(() -> String.valueOf(d.activity().getActionBar().getTitle()).matches("Online: [1-9][0-9]*"), 15);
	}

	@Test
	public void searchFindsUsersByAliasPhoneAndId() throws Exception {
		AppDriver d = new AppDriver();
		String[] alice = login();
		// publicUser logs in a new user, so be(alice) makes alice the searching user again.
		String bob = publicUser(d, "Suchbar", "+49 160 2222222");
		be(alice);
		Screens.drawer(d, 2);
		// The three values are a substring of the alias, the phone digits without "+" and spaces,
		// and the hex id.
		for (String value : new String[] {"uchba", "1602222222", Integer.toHexString(Integer.parseInt(bob))}) {
			ListAdapter found = search(d, value);
			assertEquals(1, found.getCount());
			Map<?, ?> row = (Map<?, ?>) found.getItem(0);
			assertEquals("Suchbar", row.get("Title"));
			assertEquals(Integer.toHexString(Integer.parseInt(bob)), row.get("ID"));
			// The server returns "+49 160 2222222" as the digits "491602222222".
			assertEquals("491602222222", row.get("phone"));
			// The last-online text must hold a time such as "12:34".
			assertTrue(String.valueOf(row.get("lastonline")).matches(".*[0-9]+:[0-9]+.*"));
		}
	}

	@Test
	public void searchNeedsThreeCharactersAndMayFindNobody() throws Exception {
		AppDriver d = new AppDriver();
		publicUser(d, "Regelfall", null);
		// "egelfal" is a seven-character substring of the alias.
		final ListAdapter found = search(Screens.drawer(d, 2), "egelfal");
		assertEquals(1, found.getCount());
		// "zz" finds nobody, so the list would empty if a two-character search ran
		d.type("searchfragment_edit_text", "zz").click("searchfragment_image_button");
		// Waits for the app's threads before follow(), so a search started by the two-character
		// input would already have replaced the adapter.
		OtherUser.settle();
		d.follow();
		assertEquals(1, found.getCount());
		// Each search sets a new adapter, which here has no rows, and found, the old adapter,
		// keeps its row.
		assertEquals(0, search(d, "zz-niemand").getCount());
		// the rows shown before are left as they were, not emptied under the list
		assertEquals(1, found.getCount());
	}

	@Test
	public void importOffersPhoneBookNumbersKnownToTheServer() throws Exception {
		AppDriver d = new AppDriver();
		String[] alice = login();
		// An empty alias skips sendAlias, so the server has only the phone number to match.
		String bob = publicUser(d, "", "+49 170 3333333");
		be(alice);
		// Both entries share a name; only the second, in national form, matches bob's registered
		// "+49 170 3333333".
		d.phonebook("Bob Handy", "0171 4444444").phonebook("Bob Handy", "0170 3333333");

		d.menu("contactlist_add_contact_from_phone_book");
		final ImportFromContacts screen = (ImportFromContacts) d.activity();
		// The list is read only after the screen's sendingFinishedCount reaches 2.
		d.waitFor(() -> screen.sendingFinishedCount == 2, 15);
		ListView offered = (ListView) screen.findViewById(R.id.importfromcontacts_listview);
		assertEquals(1, offered.getCount());
		assertEquals(Long.parseLong(bob), ((Contact) offered.getItemAtPosition(0)).getID());
		// Choosing the row stores bob under the phone-book name and returns to the contact list.
		offered.performItemClick(null, 0, 0);
		d.follow();
		assertEquals(ContactList.class, d.activity().getClass());
		assertEquals("Bob Handy", new Settings(d.app).getContact(Long.parseLong(bob)).getAlias());
	}

	@Test
	public void chatActionBarShowsAliasAndLastOnlineAndOpensDetails() throws Exception {
		AppDriver d = new AppDriver();
		String[] alice = login();
		String bob = publicUser(d, "Bobby", null);
		be(alice);
		// The local alias "B" differs from the server's "Bobby", so the title proves the alias was
		// downloaded.
		contact(bob, "B");
		Screens.openChat(d.launch());
		d.waitFor(() -> "Bobby".equals(String.valueOf(d.activity().getActionBar().getTitle()))
				&& String.valueOf(d.activity().getActionBar().getSubtitle()).startsWith("Zul.: Heute"), 15);
		OtherUser.settle(); // the alias is stored after the title shows it
		assertEquals("Bobby", new Settings(d.app).getContact(Long.parseLong(bob)).getAlias());
		d.click("action_bar_title");
		// The details dialog lists the image, the alias and the hex id in this order.
		assertTrue(d.screen(), d.screen().contains("dialog:\n  [] contactdetails_image\n  Bobby\n  " + Integer.toHexString(Integer.parseInt(bob))));
		d.sqlClosed(); // the contact read for the downloaded alias
	}

	@Test
	public void chatWithAUserTheServerDoesNotKnowKeepsTheLocalAlias() throws Exception {
		AppDriver d = new AppDriver();
		login();
		// No user registered in this test has this id, so the server has no alias to replace the
		// local one.
		contact("99999999", "Fremd");
		Screens.openChat(d.launch());
		OtherUser.settle();
		d.follow();
		assertEquals("Fremd", String.valueOf(d.activity().getActionBar().getTitle()));
		assertEquals("Fremd", new Settings(d.app).getContact(99999999).getAlias());
	}

	@Test
	public void homeShowsServerItemsAndImage() throws Exception {
		AppDriver d = new AppDriver();
		login();
		Screens.drawer(d.launch(), 0).waitFor("Zuletzt registriert");
		assertTrue(d.screen(), d.screen().contains("Red Messenger") && d.screen().contains("Startbild"));
		final ImageView image = (ImageView) d.activity().findViewById(R.id.homeTopImage);
		d.waitFor(() -> image.getDrawable() != null, 15);
		ViewGroup links = (ViewGroup) d.activity().findViewById(R.id.homeRightSpalte);
		links.getChildAt(0).performClick();
		d.follow();
		Intent open = d.outside.get(d.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(AppDriver.server.homeImageUrl(), open.getDataString());

		// With checkActivities on, Robolectric looks for an activity for each started intent; none
		// handles the link, so the app shows the toast.
		shadowOf(d.app).checkActivities(true); // a device with no app for the link
		links.getChildAt(0).performClick();
		assertTrue(d.screen().contains("toast: Link kann nicht geöffnet werden"));
	}

	// ---- helpers (PushTest uses them too) ----

	/**
	 * Registers and logs in a new user through the app's Comm; the app is then that user, past
	 * its first-run setup (which has tests of its own). Returns its id and oauth.
	 */
	static String[] login() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The tables must exist before Settings and Comm use the database.
		CreateTables.createTables(app);
		Settings settings = new Settings(app);
		// The private password is stored before regestry and login use it.
		settings.setPrivatePasswd(PASS);
		assertTrue(new Comm(app).newConnection().regestry(PASS));
		assertTrue(new Comm(app).newConnection().login(PASS));
		// Setting these flags skips the first-run screens, which other tests cover.
		for (String done : new String[] {Settings.Fields.HasWellcomDone, Settings.Fields.HasAGBAccepted,
				Settings.Fields.HasDEAccepted, Settings.Fields.hasServerRsaKeyDownloaded,
				Settings.Fields.hasRsaKeyGenerated}) {
			settings.set(done, true);
		}
		// A fresh Settings reads the id and oauth that login stored.
		settings = new Settings(app);
		return new String[] {settings.getID(), settings.getOAUTH()};
	}

	/** Makes the app the given (logged-in) user. */
	static void be(String[] user) {
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		// Only id and oauth change; contacts, keys and the other settings stay as they are.
		settings.setID(user[0]);
		settings.setOAUTH(user[1]);
	}

	static void contact(String id, String alias) {
		// The id must be a decimal number, as Long.parseLong requires.
		Contact contact = new Contact(Long.parseLong(id));
		contact.setAlias(alias);
		new Settings(RuntimeEnvironment.getApplication()).addContact(contact);
	}

	/**
	 * A logged-in user, made the app's user, that has an alias and, when given, its phone number
	 * on the server (uploaded by the app as it starts). Returns its id.
	 */
	static String publicUser(AppDriver d, String alias, String phone) throws Exception {
		String id = login()[0];
		final Settings settings = new Settings(d.app);
		if (phone == null) {
			// Without a phone, launching the app is enough to give d.activity() for sendAlias.
			d.launch();
		} else {
			d.number(phone).launch().click("sendphonenumberview_checkbox").click("sendphonenumberview_send");
			d.waitFor(() -> phone.equals(settings.getPhoneNumber()), 15);
		}
		if (!alias.isEmpty()) {
			// sendAlias takes the current activity, so the app must be launched before this call.
			new Comm(d.app).getProfileDataManager().sendAlias(d.activity(), alias);
			d.waitFor(() -> alias.equals(settings.getAlias()), 15);
		}
		return id;
	}

	/** Searches on the search screen and returns the result list's adapter once it is there. */
	static ListAdapter search(AppDriver d, String value) {
		final ListView results = (ListView) d.activity().findViewById(R.id.searchfragment_listview);
		final ListAdapter before = results.getAdapter();
		d.type("searchfragment_edit_text", value).click("searchfragment_image_button");
		// Compares adapter objects, so a search that keeps the old adapter times out after 15 s.
		d.waitFor(() -> results.getAdapter() != before, 15);
		return results.getAdapter();
	}
}
