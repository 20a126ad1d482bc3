package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvarix.red_messenger.sql.CreateTables;
import com.garvarix.red_messenger.sql.Types.Contact;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import chatserver.ChatServer;

/**
 * Account screen, contact list title, search, phone-book import, a chat's action bar and the home
 * screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	static final String PASS = "geheim1";
	static ChatServer server;
	static ServiceController<BGService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ChatServer.start(0, 0);
		}
		Settings.server = "127.0.0.1";
		Settings.port = server.getPort();
		Settings.homeImageUrl = server.homeImageUrl();
	}

	@Test
	public void accountShowsIdAndPhoneAndChangesTheAlias() throws Exception {
		String id = login()[0];
		givePhoneNumber("+49 151 1111111");
		startService();
		final Settings settings = new Settings(app());
		waitFor("phone number uploaded", () -> "+49 151 1111111".equals(settings.getPhoneNumber()));

		ContactList contactList = show(4);
		assertEquals(Integer.toHexString(Integer.parseInt(id)), text(contactList, R.id.accountmanager_id));
		assertEquals("+49 151 1111111", text(contactList, R.id.accountmanager_phoneNumber));
		final Button aliasButton = (Button) contactList.findViewById(R.id.registry_allways_account_registered);
		waitFor("alias downloaded", () -> aliasButton.getVisibility() == View.VISIBLE);

		AlertDialog dialog = aliasDialog(aliasButton, "Anna B");
		waitFor("alias sent", () -> "Anna B".equals(settings.getAlias()));
		assertTrue(!dialog.isShowing());
		final Button reloaded = (Button) show(4).findViewById(R.id.registry_allways_account_registered);
		waitFor("alias shown", () -> "Anna B".equals(reloaded.getText().toString()));
	}

	@Test
	public void malformedAliasIsRefused() throws Exception {
		login();
		Button aliasButton = (Button) show(4).findViewById(R.id.registry_allways_account_registered);
		AlertDialog dialog = aliasDialog(aliasButton, "Anna_B");
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.aliaschanger_status_text)).getText().toString()
				.startsWith("Der eingegebene Text darf nur"));
		Thread.sleep(300);
		assertEquals("", new Settings(app()).getAlias());
	}

	@Test
	public void contactListTitleShowsUsersOnline() throws Exception {
		login();
		final ContactList contactList = show(1);
		waitFor("online count", () -> String.valueOf(contactList.getActionBar().getTitle()).matches("Online: [1-9][0-9]*"));
	}

	// ---- helpers (used by the other test classes of these jobs too) ----

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Registers and logs in a new user through the app's Comm; the app is then that user.
	 * Returns its id and oauth.
	 */
	static String[] login() throws Exception {
		startServer();
		CreateTables.createTables(app());
		Settings settings = new Settings(app());
		settings.setPrivatePasswd(PASS);
		assertTrue(new Comm(app()).newConnection().regestry(PASS));
		assertTrue(new Comm(app()).newConnection().login(PASS));
		settings = new Settings(app());
		return new String[] {settings.getID(), settings.getOAUTH()};
	}

	static void be(String[] user) {
		Settings settings = new Settings(app());
		settings.setID(user[0]);
		settings.setOAUTH(user[1]);
	}

	static void givePhoneNumber(String number) {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
		new Settings(app()).set(Settings.Fields.phoneNumberAllowed, true);
	}

	/** Plays the system's part for BGService: creates it once, answers its bindings, starts it. */
	static BGService startService() {
		if (service == null) {
			service = Robolectric.buildService(BGService.class).create();
			shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BGService.class),
					service.get().onBind(null));
		}
		return service.startCommand(0, 1).get();
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** Opens the contact list and, through its drawer, the screen at the given position. */
	static ContactList show(int position) {
		startService();
		ContactList contactList = Robolectric.buildActivity(ContactList.class).setup().get();
		if (position != 1) {
			contactList.mDrawerList.performItemClick(null, position, position);
		}
		idle();
		return contactList;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog aliasDialog(Button aliasButton, String alias) {
		aliasButton.performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.aliaschanger_editText)).setText(alias);
		dialog.findViewById(R.id.aliaschanger_send).performClick();
		idle();
		return dialog;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while the app's background threads work, until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting: " + what);
			}
			Thread.sleep(20);
			idle();
		}
	}
}
