package waon.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.NfcCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.felica.AreaDataStore;
import app.felica.Display;
import app.felica.FelicaCard;
import centre.CentreServer;

/**
 * The host's part under Robolectric, as a phone plays it around App: the com.felicanetworks.mfc
 * package installed, the Felica and FSC services bound, a card on the stand-in chip, the
 * centre-server stand-in on this machine, and a main thread that keeps running while App's
 * worker thread works; the phone's browser, NFC reader and home-screen launcher. Tests and the
 * start (Host) drive App through it. The widget needs the shadows Launcher and Jobs in the
 * runner's Config.
 */
public final class Device {
	/** The centre-server stand-in, started anew for each start. */
	public static CentreServer server;
	/** The number of the sample card, which the centre-server stand-in holds from its start. */
	public static final String SAMPLE_CARD = CentreServer.SAMPLE_CARD;
	/** The App on top, and the Apps below it that the phone shows again when it finishes. */
	public static ActivityController<App> controller;
	private static final Deque<ActivityController<App>> below = new ArrayDeque<>();
	/** The card image file on the chip. */
	public static String cardFile;
	private static final ComponentName BROWSER = new ComponentName("browser", "browser.Main");
	/** The home-screen widget's id (0 until placed), its queued jobs and the views it pushed. */
	private static int widgetId;
	static final List<Intent> queued = new CopyOnWriteArrayList<>();
	public static final List<RemoteViews> pushed = new CopyOnWriteArrayList<>();

	private Device() {
	}

	/** Sets up the phone around App with the given card image file, and starts App. */
	public static App start(String cardFile) throws Exception {
		return start(cardFile, new Intent());
	}

	public static App start(String cardFile, Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		setUp(cardFile);
		intent.setClass(app, App.class);
		return launch(intent);
	}

	static App launch(Intent intent) throws Exception {
		// The service connections are delivered on the main thread while the worker waits for them.
		controller = Robolectric.buildActivity(App.class, intent).create();
		shadowOf(Looper.getMainLooper()).idle();
		controller.start().postCreate(null).resume().visible();
		pump();
		return controller.get();
	}

	private static void bind(Application app, Class<?> service, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, service), new ComponentName(app, service), binder);
	}

	static Thread worker() throws Exception {
		Field f = App.class.getDeclaredField("workerThread");
		f.setAccessible(true);
		return (Thread) f.get(null);
	}

	/**
	 * Runs the main looper, as a phone's main thread does, until the worker waits for input on a
	 * screen or has ended.
	 */
	public static void pump() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread w = worker();
			if (w == null || !w.isAlive()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.State s = w.getState();
			boolean waiting = Display.waitingDisplay != null
					|| MainScreen.instance != null && MainScreen.isBusy();
			if (waiting && s == Thread.State.WAITING && shadowOf(Looper.getMainLooper()).isIdle()
					&& reader() == null) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("the worker did not come to a screen: " + screen());
	}

	/**
	 * The reading screen's own thread (KMGX11's worker) while it reads a card, or null; not while it
	 * waits for a card at the NFC reader.
	 */
	static Thread reader() throws ReflectiveOperationException {
		Display d = Display.waitingDisplay;
		if (!(d instanceof WaonInquiryScreen)) {
			return null;
		}
		Field f = WaonInquiryScreen.class.getDeclaredField("worker");
		f.setAccessible(true);
		Thread t = (Thread) f.get(d);
		if (t == null || !t.isAlive()) {
			return null;
		}
		if (t.getState() != Thread.State.RUNNABLE && waitsIn(t.getStackTrace(), "enableReaderMode")) {
			return null;
		}
		return t;
	}

	/** Whether a thread's frames hold one of the named method or class. */
	static boolean waitsIn(StackTraceElement[] frames, String name) {
		for (StackTraceElement f : frames) {
			if (f.getMethodName().equals(name) || f.getClassName().contains(name)) {
				return true;
			}
		}
		return false;
	}

	/** The main menu's three figures (card balance, centre points, card points), read back from their glyphs. */
	public static String figures() throws ReflectiveOperationException {
		Field f = MainScreen.class.getDeclaredField("digitBitmaps");
		f.setAccessible(true);
		Object[] glyphs = (Object[]) f.get(null);
		StringBuilder sb = new StringBuilder();
		for (String panel : new String[] { "leftPanel", "rightPanel", "bottomPanel" }) {
			f = MainScreen.class.getDeclaredField(panel);
			f.setAccessible(true);
			ViewGroup g = (ViewGroup) f.get(MainScreen.instance);
			sb.append(sb.length() > 0 ? " " : "");
			for (int i = 0; g != null && i < g.getChildCount(); i++) {
				Object bmp = ((BitmapDrawable) ((ImageView) g.getChildAt(i)).getDrawable()).getBitmap();
				for (int n = 0; n < glyphs.length; n++) {
					if (glyphs[n] == bmp) {
						sb.append("0123456789,¥P-".charAt(n));
					}
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * The texts of the screen shown now, one view a line; buttons in brackets; the main menu's
	 * figures first while the main menu waits; "(app finished)" once App has finished.
	 */
	public static String screen() {
		if (controller != null && controller.get().isFinishing()) {
			return "(app finished)";
		}
		List<String> lines = new ArrayList<>();
		if (Display.waitingDisplay == null && MainScreen.instance != null && MainScreen.isBusy()) {
			try {
				lines.add(figures());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		collect(App.getRootLayout(), lines);
		return String.join("\n", lines);
	}

	private static void collect(View v, List<String> lines) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		String t = label(v);
		if (v instanceof EditText) {
			lines.add("{" + t + "}");
		} else if (t.length() > 0) {
			lines.add(v.hasOnClickListeners() ? "[" + t + "]" : t);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), lines);
			}
		}
	}

	/** A text view's text, or "cell N" for a main-menu cell, which is an image tagged N. */
	private static String label(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString().trim();
		}
		return v.hasOnClickListeners() && v.getTag() instanceof Integer ? "cell " + v.getTag() : "";
	}

	/** Taps the first clickable view whose text is the label, then runs until the next screen. */
	public static void tap(String label) throws Exception {
		View v = find(App.getRootLayout(), label);
		if (v == null) {
			throw new AssertionError("no button " + label + " on:\n" + screen());
		}
		v.performClick();
		pump();
	}

	/** Types text into the n-th (from 1) input field of the screen. */
	public static void enter(int n, String text) {
		((EditText) nth(EditText.class, n)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The n-th (from 1) visible view of a type on the screen. */
	public static View nth(Class<?> type, int n) {
		List<View> out = new ArrayList<>();
		views(App.getRootLayout(), type, out);
		return out.get(n - 1);
	}

	/** The visible views of a type in the screen, in order. */
	private static void views(View v, Class<?> type, List<View> out) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			out.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
	}

	static View find(View v, String label) {
		if (v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE && label.equals(label(v))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * The phone's part only, without starting App: the com.felicanetworks.mfc package installed,
	 * the card on the chip, the Felica and FSC services bindable, a fresh centre-server stand-in.
	 */
	public static void setUp(String cardFile) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		controller = null;
		below.clear();
		widgetId = 0;
		queued.clear();
		pushed.clear();
		Device.cardFile = cardFile;
		newProcess();
		browser(true);
		PackageInfo mfc = new PackageInfo();
		mfc.packageName = "com.felicanetworks.mfc";
		mfc.applicationInfo = new ApplicationInfo();
		mfc.applicationInfo.packageName = mfc.packageName;
		shadowOf(app.getPackageManager()).installPackage(mfc);
		Felica.loadCard(cardFile);
		Felica felica = Robolectric.setupService(Felica.class);
		FSC fsc = Robolectric.setupService(FSC.class);
		bind(app, Felica.class, felica.onBind(null));
		bind(app, FSC.class, fsc.onBind(null));
		if (server != null) {
			server.stop();
		}
		server = CentreServer.start(CentreServer.PORT, new File("src/main/assets"));
	}

	/**
	 * Starts App again as a phone's second launch does: the app's files and the centre-server
	 * stand-in (Device.server, with any change made to it meanwhile) are kept; the card image is
	 * the given one.
	 */
	public static App relaunch(String cardFile) throws Exception {
		controller.pause().stop().destroy();
		Felica.loadCard(cardFile);
		Device.cardFile = cardFile;
		newProcess();
		return launch(new Intent(RuntimeEnvironment.getApplication(), App.class));
	}

	/**
	 * A new start runs in a new process: no code from an earlier browser return, no registration
	 * state of an earlier run, no FeliCa activation.
	 */
	private static void newProcess() throws ReflectiveOperationException {
		App.tradeAuthCode = null;
		BrowserHook.hooked = false;
		Field activations = FelicaCard.class.getDeclaredField("activateCount");
		activations.setAccessible(true);
		activations.set(null, 0);
		for (String name : new String[] {"modelChangeDone", "jmbNo", "securityCode"}) {
			Field f = WaonRegistrationScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? (Object) false : null);
		}
	}

	/**
	 * The user leaves App and comes back (onPause, onResume); meanwhile the card in the file is on
	 * the chip (the same card when null).
	 */
	public static void pause(String cardFile) throws Exception {
		controller.pause();
		if (cardFile != null) {
			Felica.loadCard(cardFile);
			Device.cardFile = cardFile;
		}
		controller.resume();
		pump();
	}

	/** The centre server can't be reached from now on. */
	public static void offline() {
		server.stop();
	}

	/** Seconds pass with the app running: the main looper, the app's threads and timers go on. */
	public static void pass(int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		runJobs();
		pump();
	}

	/** Chooses the item shown as text in the n-th (from 1) spinner of the screen. */
	public static void choose(int n, String text) {
		android.widget.Spinner s = (android.widget.Spinner) nth(android.widget.Spinner.class, n);
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			if (text.equals(label(s.getAdapter().getView(i, null, s)))) {
				choose(n, i);
				return;
			}
		}
		throw new AssertionError("no item " + text + " in spinner " + n);
	}

	/** Chooses the item at a position (from 0) in the n-th (from 1) spinner of the screen. */
	public static void choose(int n, int position) {
		((android.widget.Spinner) nth(android.widget.Spinner.class, n)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}


	/** Fails unless the screen shows each text. */
	public static void assertShows(String... texts) {
		String s = screen();
		for (String t : texts) {
			if (!s.contains(t)) {
				throw new AssertionError("no " + t + " on:\n" + s);
			}
		}
	}

	/** The back key, as the phone hands it to App; a finished App uncovers the App below it. */
	public static void back() throws Exception {
		controller.get().onBackPressed();
		pump();
		if (controller.get().isFinishing() && !below.isEmpty()) {
			controller.pause().stop().destroy();
			controller = below.pop();
			controller.restart().start().resume();
			pump();
		}
	}

	/**
	 * The browser returns to the app with the URL: the user had left App for the browser, the VIEW
	 * intent goes to the activity the manifest names for it (BrowserHook), and the App it starts
	 * is brought up as its launchMode in the manifest says: a running App is brought forward
	 * (onRestart) by singleTask and singleInstance; otherwise a new App is created on top.
	 */
	public static void open(String url) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		boolean running = leaveApp();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityInfo hook = app.getPackageManager().resolveActivity(view, 0).activityInfo;
		Activity a = Robolectric.buildActivity(Class.forName(hook.name).asSubclass(Activity.class), view).create().get();
		bringUp(shadowOf(a).getNextStartedActivity(), running);
	}

	/** The user leaves a running App for another app (pause, stop); returns whether it was running. */
	private static boolean leaveApp() {
		boolean running = controller != null && !controller.get().isFinishing();
		if (running) {
			controller.pause().stop();
		}
		return running;
	}

	/** Brings up the App an intent starts, as its launchMode in the manifest says. */
	private static void bringUp(Intent started, boolean running) throws Exception {
		int mode = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(started.getComponent(), 0).launchMode;
		if (running && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
			controller.newIntent(started).restart().start().resume();
			pump();
		} else {
			if (running) {
				below.push(controller);
			}
			launch(started);
		}
	}

	/**
	 * What the phone did with the activities the app and the widget started since the last call:
	 * a page the browser opens, or App started from the widget (the user left App for the home
	 * screen; App is brought up as its launchMode says).
	 */
	public static List<String> started() throws Exception {
		List<String> out = new ArrayList<>();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && App.class.getName().equals(i.getComponent().getClassName())) {
				out.add("(app started from the widget)");
				bringUp(i, leaveApp());
			} else {
				out.add("(browser opens " + i.getDataString() + ")");
			}
		}
		return out;
	}

	/** The address of the page the app last asked the browser to open, or null. */
	public static String opened() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i == null ? null : i.getDataString();
	}

	/** Installs or removes the phone's browser: the VIEW intents of web pages (App.launchIntent checks for a handler). */
	public static void browser(boolean installed) {
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.removeActivity(BROWSER);
		if (installed) {
			pm.addActivityIfNotPresent(BROWSER);
			IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
			web.addCategory(Intent.CATEGORY_DEFAULT);
			web.addDataScheme("http");
			web.addDataScheme("https");
			pm.addIntentFilterForActivity(BROWSER, web);
		}
	}

	/** Gives the phone an NFC adapter, on or off. */
	public static ShadowNfcAdapter nfc(boolean enabled) {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter s = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
		s.setEnabled(enabled);
		return s;
	}

	/** Sets a data item (KXFZ01.dat) as the app has read it, until its next start. */
	@SuppressWarnings("unchecked")
	public static void item(String key, String value) throws ReflectiveOperationException {
		Field items = AreaDataStore.class.getDeclaredField("itemCache");
		items.setAccessible(true);
		((Map<String, String>) items.get(null)).put(key, value);
	}

	/** Runs the main looper until the condition holds. */
	public static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on:\n" + screen());
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Holds another card to the NFC reader once the reading screen has turned reader mode on, and
	 * runs until the reading screen has been left.
	 */
	public static void touch(NfcCard card) throws Exception {
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
		Display reading = Display.waitingDisplay;
		await(nfc::isInReaderMode);
		nfc.dispatchTagDiscovered(card.tag());
		await(() -> Display.waitingDisplay != reading);
		pump();
	}

	/** The launcher's side of AppWidgetManager: an update by provider reaches its widgets on the main thread. */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			AppWidgetManager home = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
			new Handler(Looper.getMainLooper()).post(() -> {
				pushed.add(views);
				home.updateAppWidget(home.getAppWidgetIds(provider), views);
			});
		}
	}

	/** JobScheduler keeping the work items of JobIntentService.enqueueWork for the system to run. */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem work) {
			queued.add(work.getIntent());
			return super.enqueue(job, work);
		}
	}

	/**
	 * The launcher's part for the home-screen widget: "update" sends APPWIDGET_UPDATE with the
	 * widget's id (placing the widget, on first use, is its first update); "text" and "image" tap
	 * the widget's views, which send their PendingIntent broadcasts. The queued WidgetService work
	 * then runs as the system runs it. Returns what the widget shows.
	 */
	public static String widget(String action) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager home = AppWidgetManager.getInstance(app);
		if (widgetId == 0) {
			widgetId = shadowOf(home).createWidget(WidgetApp.class, R.layout.widget_kara_1_layout);
			runJobs();
		} else if ("update".equals(action)) {
			Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetApp.class);
			app.sendBroadcast(i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		}
		if (!"update".equals(action)) {
			int view = "text".equals(action) ? R.id.widgetTextView : R.id.widgetImageView;
			shadowOf(home).getViewFor(widgetId).findViewById(view).performClick();
		}
		runJobs();
		return "(widget: " + app.getResources().getResourceEntryName(widgetLayout()) + ": "
				+ widgetText().replaceAll("\\s+", " ").trim() + ")";
	}

	/** The system's part: each queued job runs on a worker thread while the main thread runs. */
	private static void runJobs() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		while (!queued.isEmpty()) {
			Intent work = queued.remove(0);
			WidgetApp.WidgetService service = Robolectric.buildService(WidgetApp.WidgetService.class).create().get();
			Throwable[] failed = new Throwable[1];
			Thread t = new Thread(() -> {
				try {
					service.onHandleWork(work);
				} catch (Throwable e) {
					failed[0] = e;
				}
			});
			t.start();
			while (t.isAlive()) {
				shadowOf(Looper.getMainLooper()).idle();
				t.join(5);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (failed[0] != null) {
				throw new AssertionError(failed[0]);
			}
		}
	}

	/** The layout the widget last pushed (the placed layout before any). */
	public static int widgetLayout() {
		return pushed.isEmpty() ? R.layout.widget_kara_1_layout : pushed.get(pushed.size() - 1).getLayoutId();
	}

	public static String widgetText() {
		return ((TextView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.getViewFor(widgetId).findViewById(R.id.widgetTextView)).getText().toString();
	}
}
