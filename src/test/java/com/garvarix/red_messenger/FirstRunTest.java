package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvarix.red_messenger.appinit.AGB;
import com.garvarix.red_messenger.appinit.DATENSCHUTZERKLAERUNG;
import com.garvarix.red_messenger.appinit.InfoView;
import com.garvarix.red_messenger.appinit.Registry;
import com.garvarix.red_messenger.appinit.WellcomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/** Launch and first-run setup: MainActivity, Welcome (and Info), terms, privacy statement. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void launchCreatesTheTablesAndHandsOnToTheWelcomeScreen() {
		AppDriver app = new AppDriver().launch();

		assertEquals(WellcomeView.class, app.activity().getClass());
		TreeSet<String> tables = new TreeSet<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.app.getDatabasePath("red_messenger.db").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		db.close();
		assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("AESKEYS", "Contacts",
				"DHExchangeValues", "MACS", "Messages", "PendingItems", "ProfilePhotos", "RSAKeys")));
	}

	@Test
	public void launchSkipsTheStepsAlreadyDone() {
		AppDriver app = new AppDriver();
		Settings settings = new Settings(app.app);
		settings.set(Settings.Fields.HasWellcomDone, true);
		settings.set(Settings.Fields.HasAGBAccepted, true);

		app.launch();

		assertEquals(DATENSCHUTZERKLAERUNG.class, app.activity().getClass());
	}

	@Test
	public void infoOpensTheInfoPageAndItsOkReturnsToTheWelcome() {
		AppDriver app = new AppDriver().launch().click("wellcomeview_info");
		assertEquals(InfoView.class, app.activity().getClass());

		app.click("infoview_ok");

		assertEquals(WellcomeView.class, app.activity().getClass());
		assertFalse(new Settings(app.app).getBoolean(Settings.Fields.HasWellcomDone, false));
	}

	@Test
	public void welcomeThenAcceptingTermsAndPrivacyStoresEachFlagAndReachesRegistry() {
		AppDriver app = new AppDriver().launch().click("wellcomeview_next");
		Settings settings = new Settings(app.app);
		assertEquals(AGB.class, app.activity().getClass());
		assertTrue(settings.getBoolean(Settings.Fields.HasWellcomDone, false));
		assertFalse(settings.getBoolean(Settings.Fields.HasAGBAccepted, false));

		app.click("agbview_ok");
		assertEquals(DATENSCHUTZERKLAERUNG.class, app.activity().getClass());
		assertTrue(settings.getBoolean(Settings.Fields.HasAGBAccepted, false));

		app.click("datenschutzview_ok");
		assertEquals(Registry.class, app.activity().getClass());
		assertTrue(settings.getBoolean(Settings.Fields.HasDEAccepted, false));
	}
}
