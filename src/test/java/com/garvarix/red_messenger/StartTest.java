/*
 * Feeds a string of commands to Start.play and captures its output. The checks cover the screen
 * printed before any command, the "> command" echo, and the screen dump printed after each
 * command.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static String play(String commands) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream flushes automatically and writes UTF-8, matching the decoding in the next
		// line.
		Start.play(new BufferedReader(new StringReader(commands)), new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	@Test
	public void startPrintsTheWelcomeScreenThenTheScreenEachCommandReaches() throws Exception {
		String printed = play("click wellcomeview_next\n");
		assertTrue(printed, printed.startsWith("WellcomeView\n"));
		assertTrue(printed, printed.contains("[Weiter] wellcomeview_next\n"));
		// The screen dump follows directly after the echo, so AGB is the screen that the click
		// reached.
		assertTrue(printed, printed.contains("> click wellcomeview_next\nAGB\n"));
	}

	@Test
	public void rowsAreHeldAndTappedAndBackClosesTheDialogFirst() throws Exception {
		// Stores the setup state and the contact without launching, so play's own launch opens the
		// contact list.
		Screens.setUp(new AppDriver());

		String printed = play("hold contactlist_listAdapter 0\nback\ntap contactlist_listAdapter 0\n");

		// The slice runs from the back echo to the tap echo, so it holds only the screen printed
		// after back.
		String afterBack = printed.substring(printed.indexOf("> back\n"), printed.indexOf("> tap"));
		assertTrue(printed, printed.contains(" dialog:\n  Anna\n  [Statistik] contact_properties_statistic\n"));
		assertTrue(afterBack, afterBack.startsWith("> back\nContactList\n") && !afterBack.contains("dialog:"));
		// Tapping row 0 opens Anna's chat, whose message field prints as empty.
		assertTrue(printed, printed.substring(printed.indexOf("> tap")).contains("[chatview_text: ]"));
	}
}
