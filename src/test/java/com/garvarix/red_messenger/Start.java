package com.garvarix.red_messenger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The start (README): starts the stand-in server on 127.0.0.1, launches MainActivity in
 * Robolectric through AppDriver and prints the screen it reaches; then reads commands from standard
 * input, one a line, and prints the screen after each, until EOF: click ID [N], type ID TEXT,
 * drag ID X Y, menu ID, tap ID N, hold ID N, pick PATH, share PATH, number PHONE, phonebook NAME
 * PHONE, back, wait TEXT (until the screen shows TEXT). Given the TLS and HTTP ports of a server
 * that runs alone, it uses that server: two starts are then two phones.
 * Not a test: its name keeps it out of surefire's default includes; main runs it in Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (args.length == 2)
			System.setProperty(AppDriver.SERVER_ALONE, args[0] + " " + args[1]);
		Result result = new JUnitCore().run(Start.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws IOException {
		play(new BufferedReader(new InputStreamReader(System.in, "UTF-8")), System.out);
	}

	static void play(BufferedReader in, PrintStream out) throws IOException {
		AppDriver app = new AppDriver().launch();
		out.println(app.screen());
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			String[] w = line.split(" ", 3);
			String rest = line.substring(w[0].length()).trim();
			out.println("> " + line);
			try {
				if (w[0].equals("click"))
					app.click(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
				else if (w[0].equals("type"))
					app.type(w[1], w.length > 2 ? w[2] : "");
				else if (w[0].equals("drag"))
					app.drag(w[1], Float.parseFloat(w[2].split(" ")[0]), Float.parseFloat(w[2].split(" ")[1]));
				else if (w[0].equals("menu"))
					app.menu(w[1]);
				else if (w[0].equals("tap"))
					app.tap(w[1], Integer.parseInt(w[2]));
				else if (w[0].equals("hold"))
					app.hold(w[1], Integer.parseInt(w[2]));
				else if (w[0].equals("pick"))
					app.pick(rest);
				else if (w[0].equals("share"))
					app.share(rest);
				else if (w[0].equals("number"))
					app.number(w[1]).follow();
				else if (w[0].equals("phonebook"))
					app.phonebook(rest.substring(0, rest.lastIndexOf(' ')).trim(), rest.substring(rest.lastIndexOf(' ') + 1));
				else if (w[0].equals("back"))
					app.back();
				else if (w[0].equals("wait"))
					app.waitFor(rest);
				else if (!w[0].isEmpty())
					out.println("commands: click ID [N] | type ID TEXT | drag ID X Y | menu ID | tap ID N | hold ID N | pick PATH | share PATH"
							+ " | number PHONE | phonebook NAME PHONE | back | wait TEXT");
			} catch (RuntimeException | AssertionError e) {
				out.println("! " + String.valueOf(e.getMessage()).split("\n")[0]);
			}
			out.println(app.screen());
		}
	}
}
