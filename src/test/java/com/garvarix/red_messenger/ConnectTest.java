/*
 * Checks refusals at the connection layer: each test stores a password and id through Settings,
 * then opens connections through Comm or a raw SecureConnection and asserts the server's yes or
 * no.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvarix.red_messenger.communicate.SecureConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;

/**
 * Refusals that Comm.Connect and the stand-in server rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	AppDriver app = new AppDriver();
	Settings settings = new Settings(app.app);

	@Test
	public void loginWithAnUnknownIdIsRefused() {
		settings.setPrivatePasswd("geheim1");
		settings.setID("99");

		// Id 99 has no account, so login fails, and a new Settings then finds no token stored.
		assertFalse(new Comm(app.app).newConnection().login("geheim1"));
		assertNull(new Settings(app.app).getOAUTH());
	}

	@Test
	public void targetNeedsTheAccountsPassword() {
		settings.setPrivatePasswd("geheim1");
		assertTrue(new Comm(app.app).newConnection().regestry("geheim1"));
		assertTrue(new Comm(app.app).newConnection().login("geheim1"));

		// Registration and login come first, each on its own connection; target with the account's
		// own id then passes only with the stored password.
		assertFalse(new Comm(app.app).newConnection().target(settings.getID(), "falsch1"));
		assertTrue(new Comm(app.app).newConnection().target(settings.getID(), "geheim1"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void malformedHeadIsRefused() throws Exception {
		for (String head : new String[] {"<login>\nabc\ngeheim1\n", "<nonsense>\n"}) {
			SecureConnection connection = new SecureConnection(app.app);
			connection.start();
			connection.getOutputStream().writeBytes(head);
			// A non-numeric id and an unknown tag are each answered with the single line <failed>.
			assertEquals("<failed>", new DataInputStream(connection.getInputStream()).readLine());
			connection.close();
		}
	}
}
