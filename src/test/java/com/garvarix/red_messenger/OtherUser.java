package com.garvarix.red_messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.garvarix.red_messenger.KeyExchange.RSAKeyExchange;
import com.garvarix.red_messenger.communicate.SecureIO;
import com.garvarix.red_messenger.crypt.rsa.keyManagement.RsaKey;
import com.garvarix.red_messenger.sql.CreateTables;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The second app user of a two-user test. The app keeps its state in global places (its
 * SharedPreferences, files, database and the REDMSGR folder on external storage), so the two
 * users take turns in the one Robolectric app: {@link #as} puts this user's stored state in place,
 * runs the steps through the app's own classes and puts the first user's state back. The first
 * user's BGService stops polling meanwhile, and the app's background threads are waited for
 * before each swap.
 */
final class OtherUser {
	private final Map<String, Map<String, ?>> prefs = new HashMap<>();
	private final File aside;
	String id;

	/**
	 * Registers a new account for the other user, logs in, fetches the server key, and saves and
	 * publishes a small RSA key (see rsaKey), as the first-start screens do.
	 */
	OtherUser(final String pass) throws Exception {
		aside = new File(app().getCacheDir(), "otherUser" + System.nanoTime());
		id = as(null, new Callable<String>() {
			public String call() throws Exception {
				return register(pass);
			}
		});
	}

	/**
	 * The first-start steps for the current state; returns the new id.
	 */
	static String register(String pass) throws Exception {
		CreateTables.createTables(app());
		new Settings(app()).setPrivatePasswd(pass);
		new Comm(app()).newConnection().regestry(pass);
		new Comm(app()).newConnection().login(pass);
		new RSAKeyExchange(app()).getServerPublicRSAKey(new SecureIO.ResultHandler());
		Settings settings = new Settings(app());
		RsaKey key = rsaKey();
		settings.saveRSAKey(key);
		settings.setMessagePasswd(key.getPublicKey().getN().toString());
		new SecureIO().new RsaIO(new SecureIO.RsaIOOperation(2), app(), new SecureIO.ResultHandler()).send();
		settle();
		return settings.getID();
	}

	/**
	 * An RSA key like the app's, from two 1100-bit primes instead of 2048-bit ones (still above the
	 * 2048-bit DH values it carries), so that a test needs no minute-long key generation.
	 */
	static RsaKey rsaKey() {
		SecureRandom random = new SecureRandom();
		BigInteger e = BigInteger.valueOf(65537);
		for (;;) {
			BigInteger p = BigInteger.probablePrime(1100, random);
			BigInteger q = BigInteger.probablePrime(1100, random);
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			if (e.gcd(phi).equals(BigInteger.ONE))
				return new RsaKey(p.multiply(q), phi, e, e.modInverse(phi), p, q);
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs steps as this user (service: the first user's BGService, or null) and returns their
	 * result; the app's threads have finished when it returns.
	 */
	<T> T as(BGService service, Callable<T> steps) throws Exception {
		setPolling(service, false);
		settle();
		swap();
		try {
			T result = steps.call();
			settle();
			return result;
		} finally {
			swap();
			setPolling(service, true);
		}
	}

	/**
	 * Fetches and handles this user's queued messages, as the BGService poll does.
	 */
	void poll() {
		new Comm(app()).newConnection().oAUTH(null);
	}

	/**
	 * Runs the main looper until no thread is inside the app's code any more (a sleeping poll
	 * loop does not count); fails if the app's threads still work after a minute.
	 */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// a thread just started may show no frames yet, so idle is when five looks in a row agree
		for (int idle = 0; idle < 5; idle = busy() ? 0 : idle + 1) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app's threads still work after 60 s");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith("com.garvarix.red_messenger")
						&& !(frame.getClassName().startsWith(BGService.class.getName()) && frame.getMethodName().equals("run"))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void setPolling(BGService service, boolean on) throws Exception {
		if (service == null) {
			return;
		}
		Field poller = BGService.class.getDeclaredField("poller");
		poller.setAccessible(true);
		if (on) {
			Method start = BGService.class.getDeclaredMethod("startPolling");
			start.setAccessible(true);
			start.invoke(service);
		} else {
			Thread running = (Thread) poller.get(service);
			poller.set(service, null);
			running.interrupt();
			running.join();
		}
	}

	private void swap() {
		for (String name : new String[] {"MSMSNGER-SETTINGS", "Push"}) {
			SharedPreferences sp = app().getSharedPreferences(name, 0);
			Map<String, ?> now = new HashMap<>(sp.getAll());
			SharedPreferences.Editor editor = sp.edit().clear();
			Map<String, ?> other = prefs.get(name);
			if (other != null) {
				for (Map.Entry<String, ?> e : other.entrySet()) {
					Object v = e.getValue();
					if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
					else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
					else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
					else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
					else if (v instanceof Set) editor.putStringSet(e.getKey(), (Set<String>) v);
					else editor.putString(e.getKey(), (String) v);
				}
			}
			editor.commit();
			prefs.put(name, now);
		}
		swapDir(app().getFilesDir(), new File(aside, "files"));
		swapDir(app().getDatabasePath("red_messenger.db").getParentFile(), new File(aside, "databases"));
		swapDir(new File(Environment.getExternalStorageDirectory(), "REDMSGR"), new File(aside, "REDMSGR"));
	}

	private static void swapDir(File live, File kept) {
		File tmp = new File(kept.getPath() + ".tmp");
		kept.getParentFile().mkdirs();
		live.mkdirs();
		kept.mkdirs();
		if (!live.renameTo(tmp) || !kept.renameTo(live) || !tmp.renameTo(kept)) {
			throw new IllegalStateException("swap of " + live + " failed");
		}
	}
}
