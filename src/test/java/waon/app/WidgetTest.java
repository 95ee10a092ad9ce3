package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.felicanetworks.mfc.Felica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app.felica.AreaDataStore;

/**
 * The home-screen widget as the launcher runs it (Device.widget), in a process where App never
 * started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Launcher.class, Device.Jobs.class})
public class WidgetTest {
	static final String ZERO = "00000000000000";
	static final String OLD = "20200101000000";

	Application app;
	int widgetId;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A new process: no App, no widget state, no cached data items.
		set(App.class, "appContext", null);
		set(App.class, "felica", null);
		set(WidgetApp.class, "useHoshiLayout", false);
		set(WidgetApp.class, "balanceShown", false);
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

	@Test
	public void updateRunsCentreInquiryAndPicksLayout() throws Exception {
		// Points to download (1200 >= DL_ENABLE_POINT_UNIT 100): the star layout, notice flag on.
		dataLeft("0", OLD, ZERO);
		Device.widget("update");
		assertEquals(R.layout.widget_kanji_zandaka_hoshi_layout, Device.widgetLayout());
		assertEquals("1", work("CNT_WAON_NOTICE_FLG"));
		assertNotEquals(OLD, work("CNT_ACCSESS_SUCCESS_DATE"));
		// Nothing to download (no points, no value): the plain layout, flag off.
		Device.server.card(Device.SAMPLE_CARD).points = 0;
		Device.server.card(Device.SAMPLE_CARD).premiums.clear();
		dataLeft("1", OLD, ZERO);
		Device.widget("update");
		assertEquals(R.layout.widget_kanji_zandaka_layout, Device.widgetLayout());
		assertEquals("0", work("CNT_WAON_NOTICE_FLG"));
	}

	@Test
	public void imageTapRunsCentreInquiryOnceThenStar() throws Exception {
		// A success a day ago: the update keeps the plain layout without asking the centre.
		String dayAgo = new java.text.SimpleDateFormat("yyyyMMddHHmmss")
				.format(new java.util.Date(System.currentTimeMillis() - 86400000L));
		dataLeft("0", dayAgo, ZERO);
		Device.widget("update");
		assertEquals(R.layout.widget_kanji_zandaka_layout, Device.widgetLayout());
		assertEquals(dayAgo, work("CNT_ACCSESS_SUCCESS_DATE"));
		// Nothing to download: the tap keeps the plain layout and records the success.
		Device.server.card(Device.SAMPLE_CARD).points = 0;
		Device.server.card(Device.SAMPLE_CARD).premiums.clear();
		Device.widget("image");
		assertEquals(R.layout.widget_kanji_zandaka_layout, Device.widgetLayout());
		assertEquals("0", work("CNT_WAON_NOTICE_FLG"));
		assertNotEquals(dayAgo, work("CNT_ACCSESS_SUCCESS_DATE"));
		// Within WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS of that success a tap is ignored.
		Device.server.card(Device.SAMPLE_CARD).points = 1200;
		int before = Device.pushed.size();
		Device.widget("image");
		assertEquals(before, Device.pushed.size());
		dataLeft("0", dayAgo, ZERO);
		Device.widget("image");
		assertEquals(R.layout.widget_kanji_zandaka_hoshi_layout, Device.widgetLayout());
		assertEquals("1", work("CNT_WAON_NOTICE_FLG"));
		// The star layout ignores further image taps.
		before = Device.pushed.size();
		Device.widget("image");
		assertEquals(before, Device.pushed.size());
	}

	@Test
	public void textTapShowsBalanceBlanksAndSecondTapOpensApp() throws Exception {
		dataLeft("0", ZERO, ZERO);
		Device.widget("update");
		Device.widget("text");
		assertEquals(R.layout.widget_kara_1_layout, Device.widgetLayout());
		assertEquals("¥5,000\n\nP155", Device.widgetText());
		Device.widget("text");
		// the app opened from the widget comes to its main menu
		assertEquals("[(app started from the widget)]", Device.started().toString());
		assertEquals("widget", Device.controller.get().getIntent().getStringExtra("extra"));
		assertTrue(Device.screen().contains("[cell 1]"));
		// WGT_IC_DISP_SEC (5) later the text is blanked.
		long end = System.currentTimeMillis() + 15000;
		while (Device.widgetText().length() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("", Device.widgetText());
	}

	static String sampleCard() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/card/sample.card")), StandardCharsets.UTF_8);
	}

	@Test
	public void textTapOnOtherCardKindShowsYenOnly() throws Exception {
		dataLeft("0", ZERO, ZERO);
		Device.widget("update");
		// the JMB WAON card, registrationFlag "00": no point total
		Felica.loadCard("stubs/card/jmb.card");
		Device.widget("text");
		assertEquals(R.layout.widget_kara_2_layout, Device.widgetLayout());
		assertEquals("¥5,000", Device.widgetText());
	}

	@Test
	public void textTapOnUnreadableCardShowsIcError() throws Exception {
		dataLeft("0", ZERO, ZERO);
		Device.widget("update");
		Felica.setCard(sampleCard() + "\nerror=8\n");
		Device.widget("text");
		// EMM_FILE_TYPE 02: WGT_IC_ERROR twice, in the _1 layout.
		String e = "カードを読み取れませんでした          ";
		assertEquals(R.layout.widget_kara_1_layout, Device.widgetLayout());
		assertEquals(e + "\n\n" + e, Device.widgetText());
	}

	@Test
	public void updateWithoutDataOrCentre() throws Exception {
		// The app never ran: no data areas, the widget is blanked.
		Device.widget("update");
		assertEquals(R.layout.widget_kanji_zandaka_layout, Device.widgetLayout());
		assertEquals("", Device.widgetText());
		// The centre unreachable: the failure date is kept and the notice flag picks the layout.
		dataLeft("1", OLD, ZERO);
		Device.offline();
		Device.widget("update");
		assertEquals(R.layout.widget_kanji_zandaka_hoshi_layout, Device.widgetLayout());
		assertEquals(OLD, work("CNT_ACCSESS_SUCCESS_DATE"));
		assertNotEquals(ZERO, work("CNT_ACCSESS_FAIL_DATE"));
	}
}
