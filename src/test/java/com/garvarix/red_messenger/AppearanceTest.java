/*
 * Robolectric tests of the appearance settings, driven through AppDriver and Screens, with the
 * stored values read back through a Settings object built on the same application. Setup starts
 * the app and opens the settings list. openRow then enters one of its entries, and pick sets and
 * confirms a colour in the colour picker fragment. sendInChat leaves settings and sends a message
 * so the stored choices can be checked on the chat screen. Each test asserts the stored value and
 * its effect on the chat separately, so a failure shows whether a choice was not saved or was
 * saved but not applied.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Settings "Aussehen": bubble colours, bubble shape, message animation, chat background. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
	AppDriver app;
	Settings settings;

	@Before
	public void openAppearance() {
		app = Screens.start();
		// Built on the driven app's context, so the values it reads are the ones the screens have
		// just written.
		settings = new Settings(app.app);
		SettingsScreensTest.openSettings(app, 1);
	}

	/** Row of the appearance list: 0 style, 1 animation, 2 background. */
	private void openRow(int row) {
		app.tap("settingsview_container", row);
	}

	/** Picks the colour in the shown ColorPickerDialog as a drag on the wheel does, then OK. */
	private void pick(int color) {
		// The picker is found by its fragment tag, so it must already be showing; otherwise cpd is
		// null and the next call throws.
		ColorPickerDialog cpd = (ColorPickerDialog) ((FragmentActivity) app.activity()).getSupportFragmentManager()
				.findFragmentByTag("color_picker_dialog");
		// The centre colour is set on the picker's view directly instead of through touches on the
		// wheel.
		cpd.colorPicker.setNewCenterColor(color);
		app.click("colorpicker_ok");
	}

	/** Sends a text in the chat and returns the row the chat list shows for it. */
	private View sendInChat(String text) {
		// Both callers stand two screens inside settings, so two Back presses come before the
		// drawer is used.
		app.back();
		app.back();
		Screens.drawer(app, 1);
		Screens.openChat(app);
		app.type("chatview_text", text);
		app.click("chatview_send");
		ListView list = (ListView) app.activity().findViewById(R.id.chatview_listAdapter);
		// The newest message is the adapter's last item; getView with no recycled view builds a
		// fresh row for it.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void bubbleAndSendBarColoursAreStoredAndColourTheChat() {
		openRow(0);
		assertEquals(StyleSelector.class, app.activity().getClass());
		app.click("styleselector_textcolorB");
		// Two different colours are used, so swapping bubble text and send bar would fail one of
		// the four checks below.
		pick(0xFF123456);
		app.click("styleselector_sendeleiste");
		pick(0xFF654321);
		assertEquals(0xFF123456, settings.getFontColorRight());
		assertEquals(0xFF654321, settings.getColorSendbar());

		View row = sendInChat("Hallo Anna");
		assertEquals(0xFF123456, ((TextView) row.findViewById(R.id.messageView_fromuser)).getCurrentTextColor());
		// The cast requires the send bar's background to be a plain ColorDrawable.
		assertEquals(0xFF654321, ((ColorDrawable) app.activity().findViewById(R.id.chatview_lincon).getBackground()).getColor());
	}

	@Test
	public void sendBarPickerStartsFromTheSendBarColour() {
		// Stored before the selector opens, so the picker can only begin at this colour by reading
		// it when it opens.
		settings.setColorSendbar(0xFF00AA00);
		openRow(0);
		app.click("styleselector_sendeleiste");
		// OK is pressed with no pick, so the colour stays 0xFF00AA00 only if the picker started
		// from the send-bar colour and not from some other default.
		app.click("colorpicker_ok");
		assertEquals(0xFF00AA00, settings.getColorSendbar());
	}

	@Test
	public void colourPickerRecreatedByTheSystemStillStoresItsColour() {
		openRow(0);
		app.click("styleselector_sendeleiste");
		// Recreating the activity rebuilds the dialog fragment; pick finds the restored one by its
		// tag, and that one must still write to the send-bar setting.
		app.recreate();
		pick(0xFF123456);
		assertEquals(0xFF123456, settings.getColorSendbar());
	}

	@Test
	public void bubbleShapeIsTheOneCheckedBox() {
		openRow(0);
		app.click("styleselector_form");
		FormDialog form = (FormDialog) ((FragmentActivity) app.activity()).getSupportFragmentManager()
				.findFragmentByTag("fragment_edit_name");
		// Clicking the third box (index 2) must store shape 2 and leave exactly one box checked.
		form.boxes.get(2).performClick();
		assertEquals(2, settings.getStyleType());
		int checked = 0;
		for (CheckBox box : form.boxes)
			checked += box.isChecked() ? 1 : 0;
		assertEquals(1, checked);
	}

	@Test
	public void animationCyclesToNoneAndThePreviewStopsMoving() {
		openRow(1);
		assertEquals(AnimationSelector.class, app.activity().getClass());
		// Child 1 of the preview container holds the animated bubble; at the start its c1 view
		// carries an animation.
		View animated = ((ViewGroup) app.activity().findViewById(R.id.animationselector_container)).getChildAt(1);
		assertNotNull(animated.findViewById(R.id.messageview_c1).getAnimation());
		// Six steps to the right end on the entry shown as "Keine Animation", which is stored as
		// 0.
		for (int i = 0; i < 6; i++)
			app.click("animationsselector_right");
		assertTrue(app.screen().contains("Keine Animation"));
		assertEquals(0, settings.getCurrentAnimation());
		// Looked up again because the clicks may have rebuilt the preview.
		animated = ((ViewGroup) app.activity().findViewById(R.id.animationselector_container)).getChildAt(1);
		assertNull(animated.findViewById(R.id.messageview_c1).getAnimation());
	}

	@Test
	public void chosenBackgroundIsStoredAndShownBehindTheChat() {
		app.click("settingsviewbackgroundrow_button");
		assertEquals(BackgroundSelector.class, app.activity().getClass());
		// Tapping the first gallery tile and then the accept action returns to the settings view
		// with bg1 stored.
		app.tap("backgroundSelector_gallery_container", 0).menu("action_backgroundselector_accept");
		assertEquals(SettingsView.class, app.activity().getClass());
		assertEquals(R.drawable.bg1, settings.getCurrentBG());

		sendInChat("x");
		// Robolectric's shadow reports the resource the list background was loaded from, which
		// shows the chat uses the stored background.
		assertEquals(R.drawable.bg1, Shadows.shadowOf(app.activity().findViewById(R.id.chatview_listAdapter).getBackground()).getCreatedFromResId());
	}
}
