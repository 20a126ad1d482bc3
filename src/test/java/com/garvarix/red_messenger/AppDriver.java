package com.garvarix.red_messenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
	/**
	 * System property: "TLS-port HTTP-port" of a server that runs alone (Start's arguments),
	 * used instead of one in-process.
	 */
	public static final String SERVER_ALONE = "chatserver.ports";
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
		String[] alone = System.getProperty(SERVER_ALONE, "").split(" ");
		if (alone.length == 2) {
			Settings.port = Integer.parseInt(alone[0]);
			Settings.homeImageUrl = ChatServer.homeImageUrl(Integer.parseInt(alone[1]));
		} else {
			if (server == null) {
				try {
					server = ChatServer.start(0, 0);
				} catch (Exception e) {
					throw new IllegalStateException("stand-in server does not start", e);
				}
			}
			Settings.port = server.getPort();
			Settings.homeImageUrl = server.homeImageUrl();
		}
		Settings.server = "127.0.0.1";
		PhoneData.rows.clear(); // the last test's gallery and phone book
		// the device's decoder: every file the app plays is a record of three seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		active = this;
	}

	/** Launches MainActivity as the launcher does and follows where it hands on. */
	public AppDriver launch() {
		// an installed app is signed (About shows the signature's hash)
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("0102")};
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

	/** The front activity is destroyed and made again from its saved state, as on a rotation. */
	public AppDriver recreate() {
		stack.get(stack.size() - 1).recreate();
		return follow();
	}

	/**
	 * Ends the test's app as the system does when the process goes (at the latest when the test
	 * ends, see {@link AppEnd}): the services it runs are destroyed, so that their threads don't go
	 * on into the next test. The app's own ExceptionHandler goes with it: a thread the app started
	 * that still runs (a registration, a key being made...) and fails once its app is gone only
	 * prints its failure, and can't end the JVM with the tests after it.
	 */
	public void stop() {
		for (ServiceController<? extends Service> c : services.values())
			try {
				c.get().onDestroy();
			} catch (RuntimeException e) {
				// its receivers may have gone with the last test's app
			}
		services.clear();
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (Thread t : Thread.getAllStackTraces().keySet())
			t.setUncaughtExceptionHandler((thread, e) -> System.err.println(thread.getName() + " failed after its test: " + e));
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

	/**
	 * Fails unless, within five seconds, the app's database code (sql/) has closed every cursor and
	 * connection it opened (Robolectric's CloseGuard keeps those left open, even once collected).
	 */
	public AppDriver sqlClosed() {
		try {
			return waitFor(() -> openInSql().isEmpty(), 5);
		} catch (AssertionError e) {
			throw new AssertionError("left open: " + openInSql());
		}
	}

	private static List<String> openInSql() {
		List<String> open = new ArrayList<>();
		for (Throwable t : ShadowCloseGuard.getErrors())
			for (StackTraceElement frame : t.getStackTrace())
				if (frame.getClassName().startsWith("com.garvarix.red_messenger.")) {
					if (frame.getClassName().startsWith("com.garvarix.red_messenger.sql."))
						open.add(t.getMessage() + " at " + frame);
					break;
				}
		return open;
	}

	/** Clicks the view with this id name (in a showing dialog first, else in the front activity). */
	public AppDriver click(String id) {
		return click(id, 0);
	}

	/** Clicks the N-th (from 0) shown view with this id name: a dialog's first, then popups', then the activity's. */
	public AppDriver click(String id, int n) {
		List<View> shown = new ArrayList<>();
		for (View root : roots())
			shown(root, idOf(id), shown);
		if (n >= shown.size())
			throw new AssertionError("no view " + id + (n > 0 ? " " + n : "") + " shown on\n" + screen());
		return press(shown.get(n));
	}

	/**
	 * A finger on the view: the click goes to the nearest clickable view, the view itself or one around it.
	 * A check box or switch toggles on it, which is its answer even with no click listener.
	 */
	private AppDriver press(View v) {
		View target = v;
		while (!target.isClickable() && target.getParent() instanceof View)
			target = (View) target.getParent();
		if (!target.performClick() && !(target instanceof CompoundButton))
			throw new AssertionError(name(v) + " does not react to a click");
		return follow();
	}

	private static void shown(View v, int id, List<View> found) {
		if (!v.isShown())
			return;
		if (v.getId() == id)
			found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			shown(((ViewGroup) v).getChildAt(i), id, found);
	}

	/**
	 * Taps row N of the list view with this id, as its item listeners receive it; in a view group
	 * that is not a list, the finger goes on its child N.
	 */
	public AppDriver tap(String id, int row) {
		View v = find(id);
		if (v instanceof ViewGroup && !(v instanceof AbsListView))
			return press(((ViewGroup) v).getChildAt(row));
		return tap(list(id), row);
	}

	public AppDriver tap(AbsListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		return follow();
	}

	/** Long-presses row N of the list view with this id, as its item listeners receive it. */
	public AppDriver hold(String id, int row) {
		return hold(list(id), row);
	}

	public AppDriver hold(AbsListView list, int row) {
		if (list.getOnItemLongClickListener() == null)
			throw new AssertionError("the list does not react to a long press");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		return follow();
	}

	/**
	 * The outside activity last started (the gallery's picker) returns this file as the gallery
	 * does: a content uri whose MediaStore _data is the path.
	 */
	public AppDriver pick(String path) {
		if (outside.isEmpty())
			throw new AssertionError("no outside activity waits for a result");
		return result(outside.remove(outside.size() - 1), Activity.RESULT_OK, new Intent().setData(gallery(path)));
	}

	/**
	 * The picker returns a picture that has no file path (no _data column, only its name), as a
	 * documents or cloud provider gives it.
	 */
	public AppDriver pickWithoutPath() {
		if (outside.isEmpty())
			throw new AssertionError("no outside activity waits for a result");
		Uri uri = gallery("bild.png");
		PhoneData.rows.get(uri.toString())[0][0] = MediaStore.Images.Media.DISPLAY_NAME;
		return result(outside.remove(outside.size() - 1), Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * The gallery shares this file into the app: an ACTION_SEND of its type with the gallery's
	 * uri, started in the activity that the manifest's filters resolve it to.
	 */
	public AppDriver share(String path) {
		return share(gallery(path), URLConnection.guessContentTypeFromName(path));
	}

	/** Another app shares this uri of its type into the app, as share(path) does. */
	public AppDriver share(Uri uri, String type) {
		Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
		ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
		if (target == null)
			throw new AssertionError("no activity of the app takes " + send);
		app.startActivity(send.setClassName(app, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return follow();
	}

	/** The gallery's content uri of the file: its MediaStore _data is the path. */
	private Uri gallery(String path) {
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(PhoneData.rows.size()));
		PhoneData.rows.put(uri.toString(), new String[][] {{MediaStore.Images.Media.DATA}, {path}});
		Robolectric.setupContentProvider(PhoneData.class, MediaStore.AUTHORITY);
		return uri;
	}

	/** The device reports this line-1 number. */
	public AppDriver number(String phone) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(phone);
		return this;
	}

	/** Adds the number to the device's phone book, under the entry of this name (new if there is none). */
	public AppDriver phonebook(String name, String phone) {
		String people = ContactsContract.Contacts.CONTENT_URI.toString(), numbers = Phone.CONTENT_URI.toString();
		String[][] entries = PhoneData.rows.getOrDefault(people, new String[][] {{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}});
		int entry = 1;
		while (entry < entries.length && !entries[entry][1].equals(name))
			entry++;
		if (entry == entries.length)
			PhoneData.rows.put(people, entries = add(entries, String.valueOf(entry), name));
		String[][] phones = PhoneData.rows.getOrDefault(numbers, new String[][] {{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE}});
		PhoneData.rows.put(numbers, add(phones, String.valueOf(entry), phone, String.valueOf(Phone.TYPE_MOBILE)));
		Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
		return this;
	}

	private static String[][] add(String[][] rows, String... row) {
		String[][] more = Arrays.copyOf(rows, rows.length + 1);
		more[rows.length] = row;
		return more;
	}

	/**
	 * A finger goes down on the view at X, Y (fractions of its width and height, from 0 to 1),
	 * moves there and lifts, as on a colour wheel or bar.
	 */
	public AppDriver drag(String id, float x, float y) {
		View v = view(id);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * v.getWidth(), y * v.getHeight(), 0));
		return follow();
	}

	public AppDriver type(String id, String text) {
		((EditText) view(id)).setText(text);
		return follow();
	}

	/** Presses and releases Back on a showing dialog, else on the front activity, as the system does. */
	public AppDriver back() {
		Window.Callback front = showing() != null ? showing() : activity();
		front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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
	 * "[text] id-name" (image buttons "[] id-name", seek bars "[progress/max] id-name"), text
	 * fields as "[id-name: text]"; then showing popups, a showing dialog and a new toast.
	 */
	public String screen() {
		StringBuilder s = new StringBuilder(activity() == null ? "(no activity)" : activity().getClass().getSimpleName());
		if (activity() != null)
			texts(activity().getWindow().getDecorView(), s);
		for (View popup : activity() == null ? new ArrayList<View>() : popups()) {
			s.append("\n popup:");
			texts(popup, s);
		}
		if (showing() != null) {
			s.append("\n dialog:");
			texts(showing().getWindow().getDecorView(), s);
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
		} else if (v instanceof ImageButton && !name(v).isEmpty())
			s.append("\n  [] ").append(name(v));
		else if (v instanceof SeekBar)
			s.append("\n  [").append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax()).append("] ").append(name(v));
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

	/** The latest dialog if it shows over the front activity, or null. */
	private Dialog showing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && inFront(dialog.getContext()) ? dialog : null;
	}

	/** The other windows that show over the front activity (popup windows, overlays). */
	private List<View> popups() {
		List<View> popups = new ArrayList<>();
		Dialog dialog = showing();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
		for (View v : wm.getViews())
			if (v != activity().getWindow().getDecorView() && (dialog == null || v != dialog.getWindow().getDecorView())
					&& inFront(v.getContext()) && v.isShown())
				popups.add(v);
		return popups;
	}

	private boolean inFront(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		return c != null && c == activity();
	}

	/**
	 * The view with this id name in a showing dialog, a showing popup or the front activity, a
	 * shown one first (list rows repeat ids), or null.
	 */
	private View find(String id) {
		View first = null;
		for (View root : roots()) {
			View v = find(root, idOf(id));
			if (v != null && v.isShown())
				return v;
			first = first == null ? v : first;
		}
		return first;
	}

	/** The windows over the front activity, the top first: a showing dialog, popups, the activity. */
	private List<View> roots() {
		if (activity() == null)
			return new ArrayList<>();
		List<View> roots = popups();
		roots.add(activity().getWindow().getDecorView());
		if (showing() != null)
			roots.add(0, showing().getWindow().getDecorView());
		return roots;
	}

	private static View find(View v, int id) {
		View first = v.getId() == id ? v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && (first == null || !first.isShown()); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), id);
			first = first == null || f != null && f.isShown() ? f : first;
		}
		return first;
	}

	private View view(String id) {
		View v = find(id);
		if (v == null || !v.isShown())
			throw new AssertionError("no view " + id + " shown on\n" + screen());
		return v;
	}

	/** The list view with this id, shown or not (a closed navigation drawer's list too). */
	private AbsListView list(String id) {
		View v = find(id);
		if (!(v instanceof AbsListView))
			throw new AssertionError("no list " + id + " on\n" + screen());
		return (AbsListView) v;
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

	/**
	 * The device's microphone for the driven app: as on the device, prepare opens the output file
	 * (an IOException in a missing folder) and only a prepared recorder starts; a stopped recording
	 * leaves a file of silence (AMR-WB, no-data frames).
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		private long started;

		@Implementation
		@Override
		protected void prepare() {
			try {
				new RandomAccessFile(getOutputPath(), "rw").close();
			} catch (IOException e) {
				throw Microphone.<RuntimeException>thrown(e);
			}
			super.prepare();
		}

		/** Throws the checked exception that MediaRecorder.prepare declares, which this shadow can't. */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> T thrown(Throwable t) throws T {
			throw (T) t;
		}

		@Implementation
		@Override
		protected void start() {
			if (getState() != STATE_PREPARED)
				throw new IllegalStateException("start in state " + getState());
			super.start();
			started = System.currentTimeMillis();
		}

		@Implementation
		@Override
		protected void stop() {
			super.stop();
			byte[] frames = new byte[(int) (System.currentTimeMillis() - started) / 20];
			Arrays.fill(frames, (byte) 0x7c);
			try (OutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR-WB\n".getBytes(StandardCharsets.US_ASCII));
				out.write(frames);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The end of each test: Robolectric terminates the test's app, which ends the driven one. */
	@Implements(Application.class)
	public static class AppEnd extends ShadowApplication {
		@Implementation
		protected void onTerminate() {
			AppDriver d = SystemServices.driver();
			if (d != null)
				d.stop();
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

	/** The phone's gallery and phone book as content providers: rows given per URI (by pick, share, phonebook). */
	public static class PhoneData extends ContentProvider {
		static final Map<String, String[][]> rows = new HashMap<>();

		/** All rows; a selection "COLUMN = ?" on a column the rows have keeps those with the argument there. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String[][] r = rows.get(uri.toString());
			MatrixCursor cursor = new MatrixCursor(r[0]);
			int column = selection == null ? -1 : Arrays.asList(r[0]).indexOf(selection.replace(" = ?", ""));
			for (int i = 1; i < r.length; i++) {
				if (column < 0 || r[i][column].equals(args[0]))
					cursor.addRow(r[i]);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
