package com.garvarix.red_messenger;

import static org.junit.Assert.*;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ExperimentTest {
	static ChatServer server;

	@Test
	public void keyExchangeAndText() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		if (server == null) server = ChatServer.start(0, 0);
		Settings.server = "127.0.0.1";
		Settings.port = server.getPort();
		long t0 = System.currentTimeMillis();
		String a = OtherUser.register("geheimA");
		System.out.println("A " + a + " " + (System.currentTimeMillis() - t0));
		final OtherUser b = new OtherUser("geheimB");
		System.out.println("B " + b.id + " " + (System.currentTimeMillis() - t0));
		final BGService service = Robolectric.buildService(BGService.class).create().get();
		new Comm(OtherUser.app()).getKeyExchange().sendKey(Long.parseLong(b.id), OtherUser.app());
		service.startDHKeyExchange(b.id);
		OtherUser.settle();
		final String aid = a;
		for (int i = 0; i < 3; i++) {
			b.as(service, new Callable<Void>() { public Void call() throws Exception { b.poll(); return null; } });
			Thread.sleep(1500);
			OtherUser.settle();
		}
		int sb = b.as(service, new Callable<Integer>() { public Integer call() { return new Settings(OtherUser.app()).getDHStatusById(aid); } });
		System.out.println("status A " + new Settings(OtherUser.app()).getDHStatusById(b.id) + " B " + sb + " " + (System.currentTimeMillis() - t0));
	}
}
