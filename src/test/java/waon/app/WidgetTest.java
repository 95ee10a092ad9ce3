package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.felicanetworks.mfc.Felica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.felica.AreaDataStore;

/**
 * The home-screen widget as the launcher runs it, in a process where App never started: the
 * launcher places the widget and sends its broadcasts, the system runs the queued WidgetService
 * jobs on a worker thread, and the launcher applies the RemoteViews each job pushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetTest.Launcher.class, WidgetTest.Jobs.class})
public class WidgetTest {
	static final String ZERO = "00000000000000";
	static final String OLD = "20200101000000";
	static final List<Intent> queued = new CopyOnWriteArrayList<>();
	static final List<RemoteViews> pushed = new CopyOnWriteArrayList<>();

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

	Application app;
	int widgetId;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		queued.clear();
		pushed.clear();
		// A new process: no App, no widget state, no cached data items.
		set(App.class, "appContext", null);
		set(App.class, "felica", null);
		set(WidgetApp.class, "useHoshiLayout", false);
		set(WidgetApp.class, "refreshPending", false);
		AreaDataStore.clearCaches();
		Device.setUp("stubs/card/sample.card");
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The data areas an earlier run of the app left: the packaged items and the given work area. */
	void dataLeft(String noticeFlag, String successDate, String failDate) throws Exception {
		Files.copy(Paths.get("src/main/assets/KXFZ01.dat"), app.getFileStreamPath("KXFZ01.dat").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.write(app.getFileStreamPath("KXFZ02.dat").toPath(),
				("         0" + noticeFlag + successDate + failDate).getBytes(StandardCharsets.US_ASCII));
	}

	static String work(String id) {
		return AreaDataStore.getWorkAreaData(RuntimeEnvironment.getApplication(), id);
	}

	/** The launcher places the widget (its first APPWIDGET_UPDATE); the queued job runs. */
	void place() throws Exception {
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetApp.class, R.layout.widget_kara_1_layout);
		runJobs();
	}

	void update() throws Exception {
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetApp.class);
		app.sendBroadcast(i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		runJobs();
	}

	void tap(int viewId) throws Exception {
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId).performClick();
		runJobs();
	}

	/** The system's part: each queued job runs on a worker thread while the main thread runs. */
	void runJobs() throws Exception {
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

	int layout() {
		return pushed.get(pushed.size() - 1).getLayoutId();
	}

	String text() {
		return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
				.findViewById(R.id.widgetTextView)).getText().toString();
	}

	@Test
	public void updateRunsCentreInquiryAndPicksLayout() throws Exception {
		// Points to download (1200 >= DL_ENABLE_POINT_UNIT 100): the star layout, notice flag on.
		dataLeft("0", OLD, ZERO);
		place();
		assertEquals(R.layout.widget_kanji_zandaka_hoshi_layout, layout());
		assertEquals("1", work("CNT_WAON_NOTICE_FLG"));
		assertNotEquals(OLD, work("CNT_ACCSESS_SUCCESS_DATE"));
		// Nothing to download (no points, no value): the plain layout, flag off.
		Device.server.card(Device.SAMPLE_CARD).points = 0;
		Device.server.card(Device.SAMPLE_CARD).premiums.clear();
		dataLeft("1", OLD, ZERO);
		update();
		assertEquals(R.layout.widget_kanji_zandaka_layout, layout());
		assertEquals("0", work("CNT_WAON_NOTICE_FLG"));
	}

	@Test
	public void imageTapRunsCentreInquiryOnceThenStar() throws Exception {
		// A success a day ago: the update keeps the plain layout without asking the centre.
		String dayAgo = new java.text.SimpleDateFormat("yyyyMMddHHmmss")
				.format(new java.util.Date(System.currentTimeMillis() - 86400000L));
		dataLeft("0", dayAgo, ZERO);
		place();
		assertEquals(R.layout.widget_kanji_zandaka_layout, layout());
		assertEquals(dayAgo, work("CNT_ACCSESS_SUCCESS_DATE"));
		// Nothing to download: the tap keeps the plain layout and records the success.
		Device.server.card(Device.SAMPLE_CARD).points = 0;
		Device.server.card(Device.SAMPLE_CARD).premiums.clear();
		tap(R.id.widgetImageView);
		assertEquals(R.layout.widget_kanji_zandaka_layout, layout());
		assertEquals("0", work("CNT_WAON_NOTICE_FLG"));
		assertNotEquals(dayAgo, work("CNT_ACCSESS_SUCCESS_DATE"));
		// Within WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS of that success a tap is ignored.
		Device.server.card(Device.SAMPLE_CARD).points = 1200;
		int before = pushed.size();
		tap(R.id.widgetImageView);
		assertEquals(before, pushed.size());
		dataLeft("0", dayAgo, ZERO);
		tap(R.id.widgetImageView);
		assertEquals(R.layout.widget_kanji_zandaka_hoshi_layout, layout());
		assertEquals("1", work("CNT_WAON_NOTICE_FLG"));
		// The star layout ignores further image taps.
		before = pushed.size();
		tap(R.id.widgetImageView);
		assertEquals(before, pushed.size());
	}

	@Test
	public void textTapShowsBalanceBlanksAndSecondTapOpensApp() throws Exception {
		dataLeft("0", ZERO, ZERO);
		place();
		tap(R.id.widgetTextView);
		assertEquals(R.layout.widget_kara_1_layout, layout());
		assertEquals("¥5,000\n\nP155", text());
		tap(R.id.widgetTextView);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(App.class.getName(), open.getComponent().getClassName());
		assertEquals("widget", open.getStringExtra("extra"));
		// WGT_IC_DISP_SEC (5) later the text is blanked.
		long end = System.currentTimeMillis() + 15000;
		while (text().length() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("", text());
		// The app opened from the widget comes to its main menu.
		Device.start("stubs/card/sample.card", open);
		assertTrue(Device.screen().contains("[cell 1]"));
	}

	static String sampleCard() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/card/sample.card")), StandardCharsets.UTF_8);
	}

	@Test
	public void textTapOnOtherCardKindShowsYenOnly() throws Exception {
		dataLeft("0", ZERO, ZERO);
		place();
		// registrationFlag "00" (byte 15 of block 1 of 67CB): no point total.
		Felica.setCard(sampleCard().replace("00 00 44 51", "00 00 44 50"));
		tap(R.id.widgetTextView);
		assertEquals(R.layout.widget_kara_2_layout, layout());
		assertEquals("¥5,000", text());
	}

	@Test
	public void textTapOnUnreadableCardShowsIcError() throws Exception {
		dataLeft("0", ZERO, ZERO);
		place();
		Felica.setCard(sampleCard() + "\nerror=8\n");
		tap(R.id.widgetTextView);
		// EMM_FILE_TYPE 02: WGT_IC_ERROR twice, in the _1 layout.
		String e = "カードを読み取れませんでした          ";
		assertEquals(R.layout.widget_kara_1_layout, layout());
		assertEquals(e + "\n\n" + e, text());
	}

	@Test
	public void updateWithoutDataOrCentre() throws Exception {
		// The app never ran: no data areas, the widget is blanked.
		place();
		assertEquals(R.layout.widget_kanji_zandaka_layout, layout());
		assertEquals("", text());
		// The centre unreachable: the failure date is kept and the notice flag picks the layout.
		dataLeft("1", OLD, ZERO);
		Device.server.stop();
		Device.server = null;
		update();
		assertEquals(R.layout.widget_kanji_zandaka_hoshi_layout, layout());
		assertEquals(OLD, work("CNT_ACCSESS_SUCCESS_DATE"));
		assertNotEquals(ZERO, work("CNT_ACCSESS_FAIL_DATE"));
	}
}
