/*
 * Robolectric tests of the chat screen with the single test contact Screens.CONTACT. Messages are
 * stored directly through Settings, then the chat is opened and its list adapter is awaited. The
 * tests act on views, dialogs and popups, and check Robolectric shadows (toasts, media scanner,
 * media player, clipboard) and the Intents the app sends out. save must run before openChatWith,
 * because the chat reads the stored messages when it opens. Several tests share file paths fixed
 * in Settings, so they clear or create files there first.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.garvarix.red_messenger.fragments.ChatViewFragment;
import com.garvarix.red_messenger.fragments.ContactListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** In a chat with a contact: emoji, media gallery, message options, voice messages, security, Back. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	AppDriver app;
	Settings settings;
	/**
	 * The contact's id as text, the form that Message and the DH status calls take.
	 */
	String contact = Long.toString(Screens.CONTACT);

	@Before
	public void startApp() {
		app = Screens.start();
		settings = new Settings(app.app);
	}

	/** A stored message of the contact's chat. */
	private Message save(int type, long time, String text) {
		Message m = new Message(app.app, type);
		// Even types get the contact as source and odd types as target, so the type's parity
		// decides which side the message is on; type 1 in the link test is therefore sent to the
		// contact.
		if (type % 2 == 0)
			m.setSource(contact);
		else
			m.setTarget(contact);
		m.setText(text);
		m.setTime(time);
		// Stored under the contact's id, where the chat reads its messages when it opens.
		settings.saveMessage(m, Screens.CONTACT);
		return m;
	}

	private ListView openChatWith(int messages) {
		Screens.openChat(app);
		final ListView list = (ListView) app.activity().findViewById(R.id.chatview_listAdapter);
		// The adapter is filled after the chat opens, so this waits, up to a limit of 10, until it
		// holds at least the expected number of rows; 0 only needs an adapter to exist.
		app.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= messages, 10);
		return list;
	}

	private View dialogView() {
		// The latest dialog in Robolectric's record; this throws if no dialog has been shown yet.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void emojiFromTheEmojiKeyboardGoesIntoTheText() {
		openChatWith(0);
		app.click("chatview_extras");
		// The emoji keyboard is a dialog whose grid is filled later, so the test waits for both.
		app.waitFor(() -> ShadowDialog.getLatestDialog() != null && grid(dialogView()) != null, 5);
		GridView grid = grid(dialogView());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		app.follow();
		String emoji = ((com.rockerhieu.emojicon.emoji.Emojicon) grid.getAdapter().getItem(0)).getEmoji();
		// The whole text must equal the emoji, which requires the text field to start empty.
		assertEquals(emoji, ((android.widget.EditText) app.activity().findViewById(R.id.chatview_text)).getText().toString());
	}

	private static GridView grid(View v) {
		// Depth-first search for the first grid that already has items; empty grids are passed
		// over so that item 0 exists. Returns null when no such grid is found.
		if (v instanceof GridView && ((GridView) v).getAdapter() != null && ((GridView) v).getAdapter().getCount() > 0)
			return (GridView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = grid(((ViewGroup) v).getChildAt(i));
			if (g != null)
				return g;
		}
		return null;
	}

	@Test
	public void mediaGalleryOpensOnThePicturesOrSaysThereAreNone() throws Exception {
		// the pictures folder is a path fixed at class load, shared by the tests of this JVM
		File[] left = new File(Settings.DecodedImagePath).listFiles();
		// listFiles gives null when the folder does not exist yet, and the loop then does nothing.
		for (int i = 0; left != null && i < left.length; i++)
			left[i].delete();
		openChatWith(0);
		app.menu("chatview_show_media");
		// With no pictures, the gallery only shows this toast.
		assertEquals("Keine Medien vorhanden", ShadowToast.getTextOfLatestToast());
		File picture = new File(Settings.DecodedImagePath, "p1.jpg");
		picture.getParentFile().mkdirs();
		// An empty file is enough, because the gallery passes its path to the media scanner, whose
		// calls Robolectric's shadow records.
		new FileOutputStream(picture).close();
		app.menu("chatview_show_media");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
	}

	@Test
	public void galleryShowsTheScannedPictureInTheViewer() {
		openChatWith(0);
		MediaGallery gallery = new MediaGallery(app.activity(), new File(Settings.DecodedImagePath, "p3.jpg"));
		gallery.onScanCompleted(null, null); // the scanner found nothing: no viewer
		assertTrue(app.follow().outside.isEmpty());
		android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
		gallery.onScanCompleted(Settings.DecodedImagePath + "p3.jpg", uri); // as the media scanner answers
		Intent viewer = app.follow().outside.get(0);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(uri, viewer.getData());
		assertEquals("image/*", viewer.getType());
	}

	@Test
	public void tappedMessageCanBeCopiedResentAndItsLinksAndImageOpened() throws Exception {
		File picture = new File(Settings.DecodedImagePath, "p2.jpg");
		picture.getParentFile().mkdirs();
		new FileOutputStream(picture).close();
		Message image = new Message(app.app, 3);
		image.setTarget(contact);
		image.setImageURI(picture.getAbsolutePath());
		// Times 1000 and 2000 put the image before the text, so the text is the last row and the
		// image the row before it.
		image.setTime(1000);
		settings.saveMessage(image, Screens.CONTACT);
		save(1, 2000, "Schau https://example.org/a und www.example.com.");
		ListView list = openChatWith(2);
		int count = list.getAdapter().getCount();

		// Tapping a row opens its options dialog; copy puts the message text on the clipboard
		// unchanged.
		app.tap(list, count - 1);
		app.click("cvicmenue_copy");
		ClipboardManager clip = app.app.getSystemService(ClipboardManager.class);
		assertEquals("Schau https://example.org/a und www.example.com.", clip.getPrimaryClip().getItemAt(0).getText().toString());

		app.tap(list, count - 1);
		Screens.withText(dialogView(), "http://www.example.com").performClick();
		app.follow();
		Intent browser = app.outside.get(app.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com", browser.getDataString());
		// The https link is listed as written.
		assertNotNull(Screens.withText(dialogView(), "https://example.org/a"));

		app.click("cvicmenue_sendaigain");
		// Resending appends one row at the end, so the image stays at count - 2.
		assertEquals(count + 1, list.getAdapter().getCount());

		app.tap(list, count - 2);
		app.click("cvicmenue_openimage");
		// Opening the image passes its path to the media scanner, as the gallery does.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void picturesShowSharpAndOnlyInTheirOwnRow() throws Exception {
		// a big picture, slow to decode, and one that fits its box (2 x 290 px high) with 1 px stripes
		Bitmap big = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
		big.eraseColor(Color.RED);
		// 300 x 580 pixels alternating black and white; since 300 is even, every row starts black,
		// which gives 1-pixel vertical stripes with pixel (0,0) black and (1,0) white. 580 is 2 x
		// 290, so at xhdpi the picture fits its box without scaling.
		int[] pixels = new int[300 * 580];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i % 2 == 0 ? Color.BLACK : Color.WHITE;
		Bitmap stripes = Bitmap.createBitmap(pixels, 300, 580, Bitmap.Config.ARGB_8888);
		int n = 0;
		for (Bitmap b : new Bitmap[] {big, stripes}) {
			// n is read before it is raised, which gives files bild0 and bild1 and times 1000 and
			// 2000, so the big picture is the earlier row.
			File f = new File(app.app.getCacheDir(), "bild" + n + ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			Message m = new Message(app.app, 3);
			m.setTarget(contact);
			m.setImageURI(f.getPath());
			m.setTime(1000 * ++n);
			settings.saveMessage(m, Screens.CONTACT);
		}
		ListView list = openChatWith(2);
		int count = list.getAdapter().getCount();
		// the row of the big picture is scrolled away and reused for the other one before it is decoded
		View row = list.getAdapter().getView(count - 2, null, list);
		// Passing row as the recycled view rebinds it to the stripes while the big picture may
		// still be decoding.
		list.getAdapter().getView(count - 1, row, list);
		OtherUser.settle();
		Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.messageView_picturef)).getDrawable()).getBitmap();
		// The full 300 x 580 size and the differing neighbouring pixels show the stripes arrived
		// unscaled and unblurred, and that the big red picture's late result did not land in the
		// reused row.
		assertEquals(300, shown.getWidth());
		assertEquals(580, shown.getHeight());
		assertNotEquals(shown.getPixel(0, 0), shown.getPixel(1, 0));
	}

	@Test
	public void pickedPictureWithoutAFilePathIsNotSent() {
		ListView list = openChatWith(0);
		// The chat replaces its adapter when it reloads, so a change in adapter identity marks the
		// reload.
		ListAdapter before = list.getAdapter();
		app.menu("chatview_add_image").pickWithoutPath();
		// the chat reloads as it comes back
		app.waitFor(() -> list.getAdapter() != before, 10);
		// Nothing is added to the chat and nothing is left waiting to be sent.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(settings.getPendingItems().isEmpty());
	}

	@Test
	public void voiceMessageOfTheContactShowsOnTheLeftAndPlays() {
		String record = Settings.DecodedRecordsPath + "r1.3gp";
		// Registers a 3000 ms duration for this path so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Message voice = new Message(app.app, 4);
		voice.setSource(contact);
		voice.setRecordURI(record);
		voice.setTime(1000);
		settings.saveMessage(voice, Screens.CONTACT);
		ListView list = openChatWith(1);
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// the contact's record shows in the left bubble, with its background
		View left = row.findViewById(R.id.messageview_c2);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.messageview_c1).getVisibility());
		assertNotNull(left.getBackground());
		assertNotNull(left.findViewById(R.id.messageView_play));
		row.findViewById(R.id.messageView_play).performClick();
		SeekBar bar = (SeekBar) row.findViewById(R.id.messageView_seekbar);
		// The seek bar takes the record's 3000 ms length as its maximum and is enabled while the
		// record plays.
		assertEquals(3000, bar.getMax());
		assertTrue(bar.isEnabled());
		// 3500 ms passes the end of the 3000 ms record, after which the bar is disabled.
		ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(bar.isEnabled());
	}

	@Test
	public void recordDialogSeeksOnlyAPlayingRecordAndRecordsOnlyWhereItCan() {
		openChatWith(0);
		app.menu("chatview_add_record");
		// a drag on the seek bar after the recording stops, before it plays
		app.click("audiorecorder_record").click("audiorecorder_record").drag("audiorecorder_seekbar", 0.5f, 0.5f);
		app.click("audiorecorder_play");
		// Once playing, the screen dump must show the seek bar out of 3000; the dump is also the
		// failure message.
		assertTrue(app.screen(), app.screen().contains("/3000] audiorecorder_seekbar"));
		app.click("audiorecorder_play").click("audiorecorder_cancel");
		// the records' folder is gone: nothing records, and the dialog goes on
		app.menu("chatview_add_record");
		// The folder is emptied first because File.delete removes only empty folders.
		for (File f : new File(Settings.DecodedRecordsPath).listFiles())
			f.delete();
		new File(Settings.DecodedRecordsPath).delete();
		app.click("audiorecorder_record").click("audiorecorder_record");
		// The send button must still show after a record and stop with no folder to write to.
		assertTrue(app.screen(), app.screen().contains("audiorecorder_send"));
	}

	@Test
	public void aSentMessageRingsAndTheRingsPlayerIsReleased() {
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer created from here on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		openChatWith(0);
		app.type("chatview_text", "Hallo").click("chatview_send");
		assertFalse(players.isEmpty());
		// After 3500 ms, every player, including the ring's, must be in END, the state that
		// release leads to.
		ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
		for (MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(p).getState());
	}

	/** Opens the lock popup, then "increase security" and the option with this title. */
	private void increaseSecurityWith(String option) {
		app.click("costum_actionbar_chatview_imagebutton");
		// The lock popup is not a dialog, so it is taken from Robolectric's record of popup
		// windows.
		PopupWindow popup = Shadows.shadowOf(app.app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.sicherheitsampel_increase_security).performClick();
		app.follow();
		View element = Screens.withText(dialogView(), option);
		// The option's title is text inside a row, so the loop climbs parents to the first
		// clickable view, which handles the choice.
		while (!element.isClickable())
			element = (View) element.getParent();
		element.performClick();
		app.click("mac_auth_popup_ok");
	}

	@Test
	public void securityIsIncreasedByExchangedCode() {
		// The test starts from a finished key exchange with the contact.
		settings.setDHStatusById(contact, Settings.DHStatus.FINISHED_SUCCESSFULL);
		openChatWith(0);
		increaseSecurityWith("Code");
		// The dialog shows the code generated on this side, and typing that code back must be
		// refused.
		String own = ((android.widget.TextView) dialogView().findViewById(R.id.codedialog_hash)).getText().toString();
		app.type("passdialog_edittext", own);
		app.click("codedialog_ok");
		assertTrue(app.screen(), app.screen().contains("nicht mit ihrem generierten"));
		app.type("passdialog_edittext", "abc");
		app.click("codedialog_ok");
		// "abc" is refused as too short; "partnercode1" is then accepted.
		assertTrue(app.screen(), app.screen().contains("zu kurz"));
		app.type("passdialog_edittext", "partnercode1");
		app.click("codedialog_ok");
		// The accepted code sets status 14 and stores MAC data for the contact.
		assertEquals(14, settings.getDHStatusById(contact));
		assertNotNull(settings.getMacsById(Screens.CONTACT));
	}

	@Test
	public void securityIsIncreasedBySharedPassword() {
		settings.setDHStatusById(contact, Settings.DHStatus.FINISHED_SUCCESSFULL);
		openChatWith(0);
		increaseSecurityWith("Passwort");
		// "kurz" has 4 characters and is refused; "geheim123" has 9 and is accepted.
		app.type("passdialog_edittext", "kurz");
		app.click("passdialog_ok");
		assertTrue(app.screen(), app.screen().contains("mindestens 6"));
		app.type("passdialog_edittext", "geheim123");
		app.click("passdialog_ok");
		assertEquals(14, settings.getDHStatusById(contact));
	}

	@Test
	public void backLeavesTheChat() {
		openChatWith(0);
		app.back();
		assertTrue(Screens.main(app).hybridFragment instanceof ContactListFragment);
	}

	@Test
	public void backLeavesTheChatAfterACancelledLogOut() {
		Screens.drawer(app, 6);
		// Drawer entry 6 opens a dialog, and button2, the negative button of an Android alert
		// dialog, cancels it.
		app.click("button2");
		openChatWith(0);
		app.back();
		assertTrue(Screens.main(app).hybridFragment instanceof ContactListFragment);
		// The cancelled dialog must stay closed after the chat is left.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void secondBackAfterTwoSecondsAsksAgain() {
		// With double press on, a first Back only warns.
		settings.set(Settings.Fields.dublePressBack, true);
		openChatWith(0);
		app.back();
		// 2100 ms is more than two seconds, so the next Back counts as a first press again and the
		// app stays in the chat.
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Clears earlier toasts so the check below sees only the second Back's toast.
		ShadowToast.reset();
		app.back();
		assertTrue(Screens.main(app).hybridFragment instanceof ChatViewFragment);
		assertEquals("Press again to quit", ShadowToast.getTextOfLatestToast());
	}
}
