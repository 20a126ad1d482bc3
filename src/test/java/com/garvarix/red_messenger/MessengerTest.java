package com.garvarix.red_messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;


import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvarix.red_messenger.KeyExchange.DHKeyExchange;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.sql.tables.AESKEYS;
import com.garvarix.red_messenger.sql.Types.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

/**
 * The main screen, contacts, the key exchange between two users and the chat, through the app as
 * it is joined, against the stand-in server. "Me" is the app on screen (AppDriver); the other
 * user is played by the app's own classes with its own stored state (OtherUser).
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
	/** A 1x1 PNG, the picture that is sent. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

	AppDriver app;
	String me;
	OtherUser other;
	BGService service;

	/** Me registered and logged in up to the contact list, and the other user registered. */
	void twoUsers() throws Exception {
		app = new AppDriver();
		me = OtherUser.register("geheimA");
		Settings settings = new Settings(app.app);
		for (String done : new String[] {Settings.Fields.HasWellcomDone, Settings.Fields.HasAGBAccepted,
				Settings.Fields.HasDEAccepted, Settings.Fields.hastPhoneNumberDecided,
				Settings.Fields.hasServerRsaKeyDownloaded, Settings.Fields.hasRsaKeyGenerated})
			settings.set(done, true);
		other = new OtherUser("geheimB");
		app.launch().waitFor(() -> app.activity() instanceof ContactList, 30);
		service = app.service(BGService.class);
	}

	/** Chooses an options menu item of the front activity (or its fragment). */
	AppDriver menu(int id) {
		shadowOf(app.activity()).clickMenuItem(id);
		return app.follow();
	}

	@After
	public void stopApp() throws Exception {
		if (app != null) {
			app.stop();
			OtherUser.settle();
		}
	}

	/** Adds the other user by its hex id through the options menu. */
	void addOther(String alias) {
		menu(R.id.contactlist_add_contact_ID)
				.type("addcontactviaid_id", Long.toHexString(Long.parseLong(other.id)))
				.type("addcontactviaid_alias", alias)
				.click("button1");
	}

	/** Lets both users fetch their messages in turn until the key exchange is done on both sides. */
	void exchangeUntilDone() throws Exception {
		for (int round = 0; round < 10 && !(status() == 11 && otherStatus() == 11); round++) {
			asOther(() -> other.poll());
			meFetched();
		}
		assertEquals(11, status());
		assertEquals(11, otherStatus());
	}

	int status() {
		return new Settings(app.app).getDHStatusById(other.id);
	}

	int otherStatus() throws Exception {
		return other.as(service, () -> new Settings(app.app).getDHStatusById(me));
	}

	/** Waits until my BGService has fetched what the server queued for me and my threads are done. */
	void meFetched() throws Exception {
		app.waitFor(() -> AppDriver.server.inboxSize(Integer.parseInt(me)) == 0, 30);
		OtherUser.settle();
		app.follow();
	}

	void asOther(Runnable steps) throws Exception {
		other.as(service, () -> {
			steps.run();
			return null;
		});
	}

	/** The other user sends a message to me, as BGService sends it. */
	void otherSends(int type, String text, String imageURI, String recordURI) throws Exception {
		other.as(service, () -> {
			Message m = new Message(app.app, type);
			m.setTarget(me);
			m.setText(text);
			m.setImageURI(imageURI);
			m.setRecordURI(recordURI);
			service.sendMessage(m, new SecureIO.ResultHandler());
			return null;
		});
	}

	void waitForServer(int id, int messages) {
		app.waitFor(() -> AppDriver.server.inboxSize(id) >= messages, 30);
	}

	int notifications() {
		return shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	File file(String path, byte[] content) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	@Test
	public void contactListShowsLastMessageAndUnreadAndOpensChat() throws Exception {
		twoUsers();
		addOther("Bert");
		exchangeUntilDone();
		Screens.openChat(app);
		assertEquals(Long.parseLong(other.id), new Settings(app.app).getTargetShown());
		app.waitFor("Bert");
		app.back().back().waitFor(() -> app.screen().contains("Bert") && app.activity().findViewById(R.id.contactlist_listAdapter) != null, 10);

		otherSends(1, "Hallo aus B", null, null);
		meFetched();
		app.waitFor("Hallo aus B");
		Contact row = ((Contact) ((ListView) app.activity().findViewById(R.id.contactlist_listAdapter)).getItemAtPosition(0));
		assertTrue(row.hasUnreadMessage());
		app.sqlClosed(); // the contacts, keys and messages read on the way
	}

	/** The text of the shown row's view with this id. */
	static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void contactRowsShowTheirOwnLastMessageAndTime() throws Exception {
		app = Screens.setUp(new AppDriver());
		new Settings(app.app).addContact(new Contact(Screens.CONTACT + 1));
		ListView list = (ListView) app.launch().activity().findViewById(R.id.contactlist_listAdapter);
		String first = Long.toString(((Contact) list.getItemAtPosition(0)).getID());
		Screens.openChat(app);
		app.back();

		// a voice message from the first contact, whose chat was the last one open
		Message voice = new Message(app.app, 4);
		voice.setSource(first);
		voice.setText(android.util.Base64.encodeToString("record".getBytes(), 0));
		com.garvarix.red_messenger.message_handler.MessageHandler.handle(voice, app.app);
		ListView shown = (ListView) app.activity().findViewById(R.id.contactlist_listAdapter);
		app.waitFor(() -> "Ton Aufnahme".equals(rowText(shown, 0, R.id.contactListRow_lastMessage)), 10);
		assertEquals(((Contact) shown.getItemAtPosition(0)).getLastTime(), rowText(shown, 0, R.id.contactListRow_time));

		// it is deleted: its row goes to the other contact, who has no messages either
		app.hold(shown, 0).click("contact_properties_delete");
		app.waitFor(() -> shown.getChildCount() == 1, 10);
		assertEquals("", rowText(shown, 0, R.id.contactListRow_lastMessage));
		assertEquals("", rowText(shown, 0, R.id.contactListRow_time));
	}

	@Test
	public void addContactByIdSendsKeyAndStartsExchangeAndRefusesTwice() throws Exception {
		twoUsers();
		addOther("Bert");
		OtherUser.settle();
		assertEquals(1, new Settings(app.app).getContacts().size());
		// my standard key (type 7) and the DH request notice (type 10) wait for the other user
		waitForServer(Integer.parseInt(other.id), 2);
		assertTrue(status() >= 2);

		addOther("Bert2");
		assertTrue(app.screen().contains("Kontakt schon vorhanden"));
		assertEquals(1, new Settings(app.app).getContacts().size());

		// above the largest id: taken as no id, as non-hex input is
		menu(R.id.contactlist_add_contact_ID).type("addcontactviaid_id", "8000000000000000").click("button1");
		assertEquals(1, new Settings(app.app).getContacts().size());
	}

	@Test
	public void keyExchangeReachesElevenOnBothSidesAndRestarts() throws Exception {
		twoUsers();
		addOther("Bert");
		exchangeUntilDone();
		// my contact was added on the other side by the key and the request
		assertEquals(1, (int) other.as(service, () -> new Settings(app.app).getContacts().size()));

		Screens.openChat(app);
		ImageButton lock = (ImageButton) app.activity().findViewById(R.id.costum_actionbar_chatview_imagebutton);
		assertEquals(DHKeyExchange.dhAmpel.getStatusAmpelResId(app.app, other.id), shadowOf(lock.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.lockyellow, shadowOf(lock.getDrawable()).getCreatedFromResId());
		lock.performClick();
		app.follow();
		PopupWindow popup = shadowOf(app.app).getLatestPopupWindow();
		View restart = popup.getContentView().findViewById(R.id.sicherheitsampel_restart);
		restart.performClick();
		app.follow();
		assertTrue(status() < 11);
		exchangeUntilDone();
	}

	@Test
	public void textArrivesStoredWithNotificationOrLiveInOpenChat() throws Exception {
		twoUsers();
		addOther("Bert");
		exchangeUntilDone();
		Screens.openChat(app);
		app.type("chatview_text", "Hallo B").click("chatview_send");
		waitForServer(Integer.parseInt(other.id), 1);
		int before = notifications();
		asOther(() -> other.poll());
		assertEquals("Hallo B", other.as(service, () -> new Settings(app.app).getLastMessage(Long.parseLong(me)).getText()));
		assertEquals(before + 1, notifications());

		otherSends(1, "Hallo A", null, null);
		meFetched();
		app.waitFor("Hallo A");
	}

	@Test
	public void pictureAndRecordAreSentDownloadedShownAndPlayed() throws Exception {
		twoUsers();
		addOther("Bert");
		exchangeUntilDone();
		Screens.openChat(app);
		// a picture from the gallery
		File picture = file(app.app.getCacheDir() + "/gallery/bild.png", PNG);
		menu(R.id.chatview_add_image);
		assertEquals(Intent.ACTION_PICK, app.outside.get(app.outside.size() - 1).getAction());
		app.pick(picture.getPath());
		// a voice record
		menu(R.id.chatview_add_record).click("audiorecorder_record");
		AudioRecordDialog recorder = null;
		for (Fragment f : ((FragmentActivity) app.activity()).getSupportFragmentManager().getFragments())
			if (f instanceof AudioRecordDialog)
				recorder = (AudioRecordDialog) f;
		byte[] voice = "AMR-WB voice".getBytes();
		file(recorder.FilePath + recorder.FileName, voice);
		app.click("audiorecorder_send");
		waitForServer(Integer.parseInt(other.id), 2);

		// the other user's chat is not open: the picture is downloaded at once, the record waits
		asOther(() -> other.poll());
		String received = other.as(service, () -> {
			StringBuilder s = new StringBuilder();
			for (Message m : new Settings(app.app).getMessagesPart(25, Long.parseLong(me)))
				s.append(m.getType()).append(m.getType() == 2 && Arrays.equals(PNG, Files.readAllBytes(new File(m.getImageURI()).toPath())) ? " bild" : "")
						.append(m.getType() == 4 && m.getRecordURI() == null ? " wartet" : "").append(';');
			return s.toString() + new Settings(app.app).getPendingItems().size();
		});
		assertTrue(received, received.matches("(2 bild;4 wartet;|4 wartet;2 bild;)1"));

		// the other user sends both back; my open chat downloads and shows them
		File otherPicture = file(app.app.getCacheDir() + "/other/foto.png", PNG);
		File otherVoice = file(app.app.getCacheDir() + "/other/voice.3gp", voice);
		otherSends(3, "", otherPicture.getPath(), null);
		otherSends(5, "", null, otherVoice.getPath());
		app.waitFor(() -> AppDriver.server.inboxSize(Integer.parseInt(me)) == 0
				&& new File(Settings.DecodedImagePath, "foto.png").exists(), 30);
		OtherUser.settle();
		assertArrayEquals(PNG, Files.readAllBytes(new File(Settings.DecodedImagePath, "foto.png").toPath()));
		assertTrue(new Settings(app.app).getPendingItems().isEmpty());

		// the received record plays
		ListView chat = (ListView) app.activity().findViewById(R.id.chatview_listAdapter);
		Message record = null;
		View row = null;
		for (int i = 0; i < chat.getChildCount(); i++)
			if (((Message) chat.getItemAtPosition(chat.getFirstVisiblePosition() + i)).getType() == 4) {
				record = (Message) chat.getItemAtPosition(chat.getFirstVisiblePosition() + i);
				row = chat.getChildAt(i);
			}
		assertArrayEquals(voice, Files.readAllBytes(new File(record.getRecordURI()).toPath()));
		row.findViewById(R.id.messageView_play).performClick();
		assertEquals(3000, ((SeekBar) row.findViewById(R.id.messageView_seekbar)).getMax());
	}

	@Test
	public void pendingItemsAreListedAndDeletable() throws Exception {
		twoUsers();
		// a contact without a key exchange: its message stays pending
		Settings settings = new Settings(app.app);
		settings.addContact(new Contact(Long.parseLong(other.id)));
		Message m = new Message(app.app, 1);
		m.setTarget(other.id);
		m.setText("wartet");
		settings.savePendingItem(m);
		menu(R.id.action_outgoing).waitFor("Typ: ");
		app.click("ausstehend_element_button");
		assertFalse(app.screen().contains("Typ: "));
		assertTrue(settings.getPendingItems().isEmpty());
	}

	@Test
	public void sayingAndSharedPictureAreSentAndChatViewShowsAndSends() throws Exception {
		twoUsers();
		addOther("Bert");
		exchangeUntilDone();
		Screens.openChat(app);
		menu(R.id.chatview_add_spruch).click("zapperlauncher_alle");
		String saying = ((android.widget.TextView) app.activity().findViewById(R.id.spruchzapper_text)).getText().toString();
		app.click("spruchzapper_auswaehlen");

		File picture = file(app.app.getCacheDir() + "/gallery/geteilt.png", PNG);
		app.share(picture.getPath());
		app.tap("contactlist_listAdapter", 0);
		assertEquals(ChatView.class, app.activity().getClass());
		app.waitFor(saying.substring(0, Math.min(20, saying.length())).replace('\n', ' '));
		app.type("chatview_text", "aus ChatView").click("chatview_send");
		waitForServer(Integer.parseInt(other.id), 3);

		asOther(() -> other.poll());
		String texts = other.as(service, () -> {
			StringBuilder s = new StringBuilder();
			for (Message r : new Settings(app.app).getMessagesPart(25, Long.parseLong(me)))
				s.append(r.getType()).append(':').append(r.getType() == 2 ? new File(r.getImageURI()).getName() : r.getText()).append('\n');
			return s.toString();
		});
		assertTrue(texts, texts.contains("2:geteilt.png"));
		assertTrue(texts, texts.contains("0:aus ChatView"));
		assertTrue(texts, texts.contains("0:" + saying));
	}

	@Test
	public void sharedPictureOpensTheChosenContactsChatAndOneWithoutFileNothing() throws Exception {
		app = Screens.start();
		Settings settings = new Settings(app.app);
		Contact bert = new Contact(0x2f3e);
		bert.setAlias("Bert");
		settings.addContact(bert);
		// an app whose provider gives no file path shares a picture: the contacts show, nothing is sent
		app.share(android.net.Uri.parse("content://com.example.files/bild.png"), "image/png").tap("contactlist_listAdapter", 0);
		assertTrue(settings.getPendingItems().isEmpty());
		app.back();

		// Anna's chat was shown last; the picture is shared with Bert, whose chat takes the text
		Screens.openChat(app);
		app.back();
		app.share(file(app.app.getCacheDir() + "/gallery/geteilt.png", PNG).getPath()).tap("contactlist_listAdapter", 1);
		app.type("chatview_text", "Hallo Bert").click("chatview_send");
		OtherUser.settle();
		assertEquals("Hallo Bert", settings.getLastMessage(bert.getID()).getText());
		// left, the chat no longer listens for the key exchange
		app.back();
		assertFalse(LocalBroadcastManager.getInstance(app.app).sendBroadcast(new Intent("DHStatusChanged" + bert.getID())));
	}

	@Test
	public void navDrawerOpensItsSevenEntries() throws Exception {
		twoUsers();
		ListView drawer = (ListView) app.activity().findViewById(R.id.list_slidermenu);
		assertEquals(7, drawer.getAdapter().getCount());
		String[] fragments = {"HomeFragment", "ContactListFragment", "SearchFragment", "SettingsFragment", "AccountFragment", "AboutFragment"};
		for (int i = 0; i < 6; i++) {
			app.tap(drawer, i);
			Fragment shown = ((FragmentActivity) app.activity()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
			assertEquals(fragments[i], shown.getClass().getSimpleName());
		}
		app.tap(drawer, 6);
		assertTrue(app.screen(), app.screen().contains(" dialog:\n  Hinweis\n  Möchten Sie sich wirklich Ausloggen?"));
	}

	@Test
	@Config(qualifiers = "sw600dp-port")
	public void tabletInPortraitTogglesTheDrawerAndClosesItOnAChoice() {
		app = Screens.start();
		DrawerLayout drawer = Screens.main(app).mDrawerLayout;
		View list = app.activity().findViewById(R.id.list_slidermenu);
		menu(android.R.id.home);
		slide(drawer);
		assertTrue(drawer.isDrawerVisible(list));
		Screens.drawer(app, 2);
		slide(drawer);
		assertFalse(drawer.isDrawerVisible(list));
	}

	/** The drawer's slide runs to its end, as the frames drawn meanwhile move it. */
	static void slide(DrawerLayout drawer) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll();
	}

	@Test
	public void messageForUnknownUserStaysPending() throws Exception {
		twoUsers();
		Message m = new Message(app.app, 1);
		m.setTarget("999999");
		m.setText("niemand");
		service.sendMessage(m, new SecureIO.ResultHandler());
		OtherUser.settle();
		assertEquals(1, new Settings(app.app).getPendingItems().size());
	}

	@Test
	public void wrongAesKeyGivesNotificationAndNoMessage() throws Exception {
		twoUsers();
		addOther("Bert");
		exchangeUntilDone();
		asOther(() -> {
			try {
				new Settings(app.app).saveAesKeyById(me, new byte[32]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		otherSends(1, "falsch", null, null);
		int before = notifications();
		meFetched();
		assertEquals(before + 1, notifications());
		assertEquals(null, new Settings(app.app).getLastMessage(Long.parseLong(other.id)));
	}

	@Test
	public void dhResponseWithoutRequestGivesNoKey() throws Exception {
		twoUsers();
		byte[] payload = java.nio.ByteBuffer.allocate(12).putInt(1).putInt(4).putInt(12345).array();
		Message m = new Message(app.app, 10);
		m.setSource(other.id);
		m.setText(android.util.Base64.encodeToString(payload, 0));
		try {
			com.garvarix.red_messenger.message_handler.MessageHandler.handle(m, app.app);
			fail("a DH response without my request was taken");
		} catch (NullPointerException noRequest) {
			// DHKeyExchange finds no DH values of a request of mine
			assertEquals(DHKeyExchange.class.getName(), noRequest.getStackTrace()[0].getClassName());
		}
		assertNull(new AESKEYS(app.app).getItem(Long.parseLong(other.id)));
	}
}
