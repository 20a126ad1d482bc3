package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import chatserver.ChatServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account operations of Comm.Connect against the stand-in server, and their refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	static ChatServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ChatServer.start(0, 0);
		Settings.server = "127.0.0.1";
		Settings.port = server.getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void registryLoginAndFetch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings settings = new Settings(context);
		settings.setPrivatePasswd("geheim1");
		assertTrue(new Comm(context).newConnection().regestry("geheim1"));
		String id = new Settings(context).getID();
		assertTrue(server.accountExists(Integer.parseInt(id)));

		assertFalse(new Comm(context).newConnection().login("falsch1"));
		assertNull(new Settings(context).getOAUTH());
		assertTrue(new Comm(context).newConnection().login("geheim1"));
		assertTrue(new Settings(context).getOAUTH().matches("[0-9]+"));

		new Comm(context).newConnection().oAUTH(null);
		assertEquals(0, server.inboxSize(Integer.parseInt(id)));
	}
}
