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

	@Test
	public void startPrintsTheWelcomeScreenThenTheScreenEachCommandReaches() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Start.play(new BufferedReader(new StringReader("click wellcomeview_next\n")), new PrintStream(out, true, "UTF-8"));

		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.startsWith("WellcomeView\n"));
		assertTrue(printed, printed.contains("[Weiter] wellcomeview_next\n"));
		assertTrue(printed, printed.contains("> click wellcomeview_next\nAGB\n"));
	}
}
