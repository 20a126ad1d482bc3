/*
 * Opens the Spruch-Zapper from an open chat's menu and checks what it shows against the app's
 * string-array resources. Each category shows a text from its own array. Next moves to a different
 * text and speaks it until the speech toggle is clicked, and leaving the screen shuts the speech
 * engine down. Choosing a text returns to the chat, adds it there and stores it as a pending item.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/** Spruch-Zapper from the chat menu: categories, next saying, read aloud, choose for the chat. */
@RunWith(RobolectricTestRunner.class)
public class SpruchZapperTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets a freshly started app.
	 */
	AppDriver app = Screens.start();

	private String shown(int id) {
		// Reads the text of a view in the current activity; it throws if the id is not a TextView
		// there.
		return ((TextView) app.activity().findViewById(id)).getText().toString();
	}

	private List<String> array(int id) {
		return Arrays.asList(app.app.getResources().getStringArray(id));
	}

	/** Opens the zapper from the chat menu and taps a category. */
	private void zapper(String category) {
		app.menu("chatview_add_spruch");
		assertEquals(Zapperlauncher.class, app.activity().getClass());
		app.click(category);
		// The class checks pin down both steps, the launcher and then the zapper, before the test
		// reads any view ids.
		assertEquals(SpruchZapper.class, app.activity().getClass());
	}

	@Test
	public void eachCategoryShowsItsSayings() {
		Screens.openChat(app);
		zapper("zapperlauncher_romantic");
		assertEquals("Romantisch", shown(R.id.spruchzapper_title));
		assertTrue(array(R.array.spruchzapper_romantisch).contains(shown(R.id.spruchzapper_text)));
		// Back has to return to the screen with the chat menu, because zapper opens that menu
		// again next.
		app.back();
		zapper("zapperlauncher_witze");
		assertTrue(array(R.array.spruchzapper_witze).contains(shown(R.id.spruchzapper_text)));
		app.back();
		zapper("zapperlauncher_Zitate");
		// The content and author arrays run in parallel; the shown quote's index selects its
		// author. A quote that is not in the array gives -1, and get then throws.
		int quote = array(R.array.spruchzapper_contents).indexOf(shown(R.id.spruchzapper_text));
		assertEquals(array(R.array.spruchzapper_authors).get(quote), shown(R.id.spruchzapper_author));
		app.back();
		zapper("zapperlauncher_alle");
		// The mixed category shows the title of whichever category its text came from.
		assertTrue(Arrays.asList("Romantisch", "Witz", "Zitat").contains(shown(R.id.spruchzapper_title)));
	}

	@Test
	public void nextShowsAnotherSayingAndReadsItAloudUntilSwitchedOffOrLeft() {
		Screens.openChat(app);
		zapper("zapperlauncher_witze");
		String first = shown(R.id.spruchzapper_text);
		app.click("spruchzapper_nextButton");
		String second = shown(R.id.spruchzapper_text);
		// Next must show a text other than the current one.
		assertNotEquals(first, second);
		// Speaking is on by default, so the new text is spoken right away.
		assertEquals(second, Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		app.click("spruchzapper_tts");
		app.click("spruchzapper_nextButton");
		assertNotEquals(second, shown(R.id.spruchzapper_text));
		// With speech toggled off, the next text is shown but not spoken, so the last spoken text
		// is still the second one.
		assertEquals(second, Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		app.back();
		// Leaving the zapper shuts down its speech engine.
		assertTrue(Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}

	@Test
	public void chosenSayingGoesToTheChat() {
		Screens.openChat(app);
		zapper("zapperlauncher_romantic");
		String saying = shown(R.id.spruchzapper_text);
		app.click("spruchzapper_auswaehlen");
		assertEquals(ContactList.class, app.activity().getClass());
		final ListView list = (ListView) app.activity().findViewById(R.id.chatview_listAdapter);
		// Waits until the chat list's last item is a Message with the chosen text; the list can
		// still be empty or unfilled when the chat first appears.
		app.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& saying.equals(((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getText()), 10);
		// The saying is also the first pending item; a freshly started app has no other pending
		// items before it.
		assertEquals(saying, new Settings(app.app).getPendingItems().get(0).getText());
	}
}
