package com.garvarix.red_messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/**
 * Test harness that plays the system's part for the app in Robolectric: it starts the stand-in
 * chat server (once per JVM) and points the settings at it, launches MainActivity, follows the
 * activities the app starts (with their lifecycle), creates, starts and binds the services the app
 * starts or binds (one instance per service class, as the system keeps it), idles the main looper
 * while the app's threads work, acts as the user (click, type, Back, options menu) and reads the
 * screen. Services: the nested shadow {@link SystemServices} (named in robolectric.properties)
 * hands startService/bindService of the driven app to the driver, because Robolectric on its own
 * neither creates a service nor gives a bindService made before a binder is registered anything
 * but a null binder. Each Robolectric test has a fresh app with its own external storage
 * (/sdcard/REDMSGR/...) and app files, so nothing is left over from another test.
 */
public class AppDriver {
	public static ChatServer server;
	private static AppDriver active;

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Activity intents that leave the app (pick an image, open a link...): kept, not followed. */
	public final List<Intent> outside = new ArrayList<>();
	private Toast toast;
	private int startId;

	/** Starts the server if not yet running, points the settings at it; the app isn't launched yet. */
	public AppDriver() {
		if (server == null) {
			try {
				server = ChatServer.start(0, 0);
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server does not start", e);
			}
		}
		Settings.server = "127.0.0.1";
		Settings.port = server.getPort();
		Settings.homeImageUrl = server.homeImageUrl();
		if (active != null) // the last test's app ends
			active.stop();
		active = this;
	}

	/** Launches MainActivity as the launcher does and follows where it hands on. */
	public AppDriver launch() {
		stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		return follow();
	}

	/** The activity in front, or null. */
	public Activity activity() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The running instance of a service the app started or bound, or null. */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : cls.cast(c.get());
	}

	/**
	 * Idles the main looper and brings each activity the app started to the front (the one behind
	 * it is paused and stopped, and destroyed if finishing); an activity in front that finishes is
	 * destroyed and the one behind it comes back. Repeats until nothing more happens.
	 */
	public AppDriver follow() {
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (next != null && next.getComponent() == null) {
				outside.add(next);
			} else if (next != null) {
				if (top != null)
					top.pause();
				stack.add(Robolectric.buildActivity(activityClass(next), next).setup());
				if (top != null && top.stop().get().isFinishing()) {
					stack.remove(top);
					top.destroy();
				}
			} else if (top != null && top.get().isFinishing()) {
				top.pause();
				stack.remove(top);
				if (!stack.isEmpty())
					stack.get(stack.size() - 1).restart().resume();
				top.stop().destroy();
			} else {
				for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
					if (c.get().isFinishing()) {
						stack.remove(c);
						c.destroy();
					}
				return this;
			}
		}
	}

	/**
	 * An outside activity started for a result (an image picker...) returns it: the front activity
	 * was stopped while the other showed, restarts, gets the result and resumes.
	 */
	public AppDriver result(Intent request, int resultCode, Intent data) {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.pause().stop().restart();
		shadowOf(top.get()).receiveResult(request, resultCode, data);
		top.resume();
		return follow();
	}

	/**
	 * Ends the test's app as the system does when the process goes: the services it runs are
	 * destroyed, so that their threads don't go on into the next test.
	 */
	public void stop() {
		for (ServiceController<? extends Service> c : services.values())
			try {
				c.get().onDestroy();
			} catch (RuntimeException e) {
				// its receivers may have gone with the last test's app
			}
		services.clear();
	}

	/** Follows the app until the condition holds; fails with the screen after the time is up. */
	public AppDriver waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (follow(); !condition.getAsBoolean(); follow()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("gave up waiting after " + seconds + " s on\n" + screen());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// the app's clock goes on with the wall clock, so delayed posts run in time
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return this;
	}

	/** Waits (up to a minute) until the screen shows the text. */
	public AppDriver waitFor(String text) {
		return waitFor(() -> screen().contains(text), 60);
	}

	/** Clicks the view with this id name (in a showing dialog first, else in the front activity). */
	public AppDriver click(String id) {
		if (!view(id).performClick())
			throw new AssertionError(id + " does not react to a click");
		return follow();
	}

	public AppDriver type(String id, String text) {
		((EditText) view(id)).setText(text);
		return follow();
	}

	/** Presses and releases Back on the front activity, as the system delivers the key. */
	public AppDriver back() {
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return follow();
	}

	/** Opens the front activity's options menu (its fragments' items included) and chooses the item. */
	public AppDriver menu(String id) {
		Activity a = activity();
		Menu menu = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = find(menu, idOf(id));
		if (item == null)
			throw new AssertionError("no menu item " + id + " on\n" + screen());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return follow();
	}

	/**
	 * The front activity's class name and what it shows: every shown text, buttons as
	 * "[text] id-name", text fields as "[id-name: text]"; then a showing dialog and a new toast.
	 */
	public String screen() {
		StringBuilder s = new StringBuilder(activity() == null ? "(no activity)" : activity().getClass().getSimpleName());
		if (activity() != null)
			texts(activity().getWindow().getDecorView(), s);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			s.append("\n dialog:");
			texts(dialog.getWindow().getDecorView(), s);
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			s.append("\n toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		return s.toString();
	}

	private void texts(View v, StringBuilder s) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString().replace('\n', ' ');
			if (v instanceof EditText)
				s.append("\n  [").append(name(v)).append(": ").append(text).append(']');
			else if (v instanceof Button)
				s.append("\n  [").append(v instanceof Checkable && ((Checkable) v).isChecked() ? "x " : "")
						.append(text).append("] ").append(name(v));
			else if (!text.isEmpty())
				s.append("\n  ").append(text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	private String name(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException noName) {
			return "";
		}
	}

	private View view(String id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() ? dialog.findViewById(idOf(id)) : null;
		if (v == null && activity() != null)
			v = activity().findViewById(idOf(id));
		if (v == null || !v.isShown())
			throw new AssertionError("no view " + id + " shown on\n" + screen());
		return v;
	}

	private int idOf(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
	}

	private static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = item.getItemId() == id ? item : item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The one instance of the intent's service, created (onCreate) on first use. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> serviceFor(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> c = services.get(cls);
			if (c == null) {
				// kept before onCreate, which may run the looper and with it a posted start of the same service
				services.put(cls, c = Robolectric.buildService(cls, intent));
				c.create();
			}
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The driven app's startService and bindService as the system answers them (see AppDriver). */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class SystemServices extends ShadowContextImpl {
		private static AppDriver driver() {
			return active != null && active.app == RuntimeEnvironment.getApplication() ? active : null;
		}

		/** The service is created if needed and gets onStartCommand, posted to the main looper. */
		@Implementation
		@Override
		protected ComponentName startService(Intent intent) {
			final AppDriver d = driver();
			if (d != null && intent.getComponent() != null)
				new Handler(Looper.getMainLooper()).post(() -> d.serviceFor(intent).withIntent(intent).startCommand(0, ++d.startId));
			return super.startService(intent);
		}

		/** The service is created if needed, and the connection gets the binder its onBind gives. */
		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			AppDriver d = driver();
			if (d != null && intent.getComponent() != null) {
				Service s = d.serviceFor(intent).get();
				shadowOf(d.app).setComponentNameAndServiceForBindServiceForIntent(intent,
						new ComponentName(s, s.getClass()), s.onBind(intent));
			}
			return super.bindService(intent, connection, flags);
		}
	}
}
