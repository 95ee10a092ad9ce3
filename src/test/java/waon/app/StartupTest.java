package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static waon.app.Device.assertShows;
import static waon.app.Device.back;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.felica.AreaDataStore;
import app.felica.ConfigStore;
import app.felica.Display;
import centre.CentreServer;

/**
 * Start-up, the main menu, the menu login and the error paths they rest on, each run from App's
 * start on the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private static final String SAMPLE = "stubs/card/sample.card";
	private static final String LOGIN = "ﾊﾟｽﾜｰﾄﾞを入力してください。";
	private static final String CHARGE_MENU = "クレジットチャージ";
	private static final Charset MS932 = Charset.forName("MS932");

	private HttpServer fake;

	@After
	public void stopFake() {
		if (fake != null) {
			fake.stop(0);
		}
	}

	/** The sample card image with one text replaced, as a file. */
	private static String card(String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");
		assertTrue(from, text.contains(from));
		File f = File.createTempFile("card", ".card");
		f.deleteOnExit();
		Files.write(f.toPath(), text.replace(from, to).getBytes("UTF-8"));
		return f.getPath();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = MainScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The campaign telop, once the feed fetched beside the main screen has been shown. */
	private static String telop() throws Exception {
		TextView t = (TextView) field(MainScreen.instance, "telopView");
		for (int i = 0; i < 1000 && t.getText().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return t.getText().toString();
	}

	private static boolean finishing() {
		return Device.controller.get().isFinishing();
	}

	private static void login(String password) throws Exception {
		Device.enter(1, password);
		Device.tap("ﾛｸﾞｲﾝ");
	}

	/**
	 * Puts a server in the stand-in's place that answers each request id as told (null: HTTP 503)
	 * and records the ids it was sent.
	 */
	private HttpServer fake(Map<String, String> answers, List<String> ids) throws Exception {
		Device.offline();
		fake = HttpServer.create(new InetSocketAddress("127.0.0.1", CentreServer.PORT), 0);
		fake.createContext("/", ex -> {
			String id = new String(ex.getRequestBody().readAllBytes(), MS932).replaceAll("^id=(\\d+).*", "$1");
			ids.add(id);
			String a = answers.containsKey(id) ? answers.get(id) : answers.get("*");
			byte[] body = a == null ? new byte[0] : ("id=" + id + "&" + a).getBytes(MS932);
			ex.sendResponseHeaders(a == null ? 503 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		fake.start();
		return fake;
	}

	// Job 1 and 2: the first start fetches the data areas (21110) and shows the card's figures.
	@Test
	public void firstStartUpdatesDataAndShowsMainMenu() throws Exception {
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "KXFZ01.dat").exists());
		Device.start(SAMPLE);
		// 21110 replaced the stamped "30000" with the server's item area and images.
		assertEquals("20220", AreaDataStore.readAreaVersion(App.getAppContext(), 0));
		for (int i = 1; i <= 5; i++) {
			assertEquals("area " + i, "20210", AreaDataStore.readAreaVersion(App.getAppContext(), i));
		}
		assertEquals("02", AreaDataStore.getItemString("EMM_FILE_TYPE"));
		// the card's balance, 32110 points of the centre, and the points on the card (120 + 35)
		assertEquals("¥5,000 P1,200 P155", Device.figures());
		String telop = telop();
		assertTrue(telop, telop.contains("WAONチャージキャンペーン") && telop.contains("WAONポイント2倍デー"));
		assertFalse("state 02 leaves out jmb items: " + telop, telop.contains("JMB"));
		assertShows("機種変更をお考えの方は");
		assertShows("[cell 5]");
	}

	// Job 2: each cell and link opens its screen behind one login, back returns to the menu.
	@Test
	public void mainMenuOpensEachScreen() throws Exception {
		Device.start(SAMPLE);
		Device.tap("cell 1");
		assertShows(LOGIN);
		login(CentreServer.SAMPLE_PASSWORD);
		assertShows(CHARGE_MENU);
		assertEquals("50000", ConfigStore.getValue("REM_VAL_LMT"));
		String[][] opens = { { "cell 2", "パスワード変更" }, { "cell 3", "ポイントの預け入れ" },
				{ "cell 4", "センターの利用履歴" }, { "cell 5", "ヘルプのメニューです。" },
				{ "こちら", "機種変更の手順です。" } };
		for (String[] o : opens) {
			back();
			assertShows("[cell 1]");
			Device.tap(o[0]);
			assertShows(o[1]);
		}
		back();
		Device.tap(telop());
		assertShows("開催中のキャンペーンです。");
		assertShows("WAONポイント2倍デー");
		back();
		// the telop is still there after KMGX00 has shown the feed again
		assertShows("[WAONチャージキャンペーン");
	}

	// Job 3: the login's own checks and the server's refusal keep the user on it; back and the
	// "forgot password" link.
	@Test
	public void loginChecksPasswordAndStays() throws Exception {
		Device.start(SAMPLE);
		Device.tap("cell 2");
		login("");
		assertShows("(KMMZ0M)");
		Device.tap("OK");
		assertShows(LOGIN);
		login("ab");
		assertShows("(KMMZ6L)");
		Device.tap("OK");
		login("wrong999");
		assertShows("パスワードが正しくありません。(KZMZ02)");
		Device.tap("OK");
		assertShows(LOGIN);
		assertFalse(ConfigStore.getIsLoggedIn());
		Device.tap("ﾊﾟｽﾜｰﾄﾞをお忘れの方");
		assertShows("生年月日");
		Device.tap("戻る");
		assertShows(LOGIN);
		Device.tap("戻る");
		assertShows("[cell 1]");
		// not logged in: the next menu asks again
		Device.tap("cell 1");
		assertShows(LOGIN);
	}

	// Job 13: unreadable card at the probe, and a card read failing while the menu is shown.
	@Test
	public void unreadableCardShowsMessage() throws Exception {
		Device.start(card("key=67C1:0001", "key=67C1:0001\nerror=31"));
		assertShows("(KMMZ3E)");
		Device.tap("OK");
		assertTrue(finishing());

		Device.start(SAMPLE);
		com.felicanetworks.mfc.Felica.loadCard(card("key=67C1:0001", "key=67C1:0001\nerror=8"));
		Device.tap("cell 1");
		assertShows("(KMMZ32)");
		Device.tap("OK");
		// the choice is dropped: the menu again, no login
		assertShows("[cell 1]");
		assertFalse(finishing());
	}

	// Job 1: the three lock bytes of the card each stop the start with their own message.
	@Test
	public void lockedCardStopsStart() throws Exception {
		String[][] locks = {
				{ "680B:7:random:00", "680B:7:random:80", "KMMZ58" },
				{ "67CB:1:random:00 00 00 23 04 01 00 00 00 00 00 00 00 00", "67CB:1:random:00 00 00 23 04 01 00 00 00 00 00 00 00 80", "KMMZ59" },
				{ "684B:0:random:00 00 78 00 00 23 00 00 00 00 00", "684B:0:random:00 00 78 00 00 23 00 00 00 00 80", "KMMZ60" } };
		for (String[] l : locks) {
			Device.start(card(l[0], l[1]));
			assertShows("(" + l[2] + ")");
			Device.tap("OK");
			assertTrue(l[2], finishing());
		}
	}

	// Job 1 and 13: the chip's activation errors each end the start with their own message.
	@Test
	public void activationErrorsEndTheStart() throws Exception {
		String[][] errors = { { "4", "KMMZ3I" }, { "7", "KMMZ3D" }, { "3", "KMMZ2Y" }, { "8", "KMMZ3F" },
				{ "9", "KMMZ3H" } };
		for (String[] e : errors) {
			Device.start(card("key=67C1:0001", "key=67C1:0001\nactivate=" + e[0]));
			assertShows("(" + e[1] + ")");
			Device.tap("OK");
			assertTrue(e[1], finishing());
		}
	}

	// Job 1: a stored area that fails verification is reset and fetched again.
	@Test
	public void damagedAreaIsFetchedAgain() throws Exception {
		Device.start(SAMPLE);
		Files.write(new File(App.getAppContext().getFilesDir(), "KXFB01.img").toPath(), "20210001".getBytes());
		Device.relaunch(SAMPLE);
		assertEquals("20210", AreaDataStore.readAreaVersion(App.getAppContext(), 1));
		assertTrue(AreaDataStore.verifyImageFile(App.getAppContext(), 1));
		assertShows("[cell 1]");
	}

	// Job 1 and 13: a start that needs the data update but cannot reach the server ends the app.
	@Test
	public void startWithoutServerEnds() throws Exception {
		Device.start(SAMPLE);
		Device.offline();
		new File(App.getAppContext().getFilesDir(), "KXFT01.img").delete();
		Device.relaunch(SAMPLE);
		assertShows("(KMMZ2U)");
		Device.tap("OK");
		assertTrue(finishing());
	}

	// Job 1: soft_ver_result 01 shows the version-up notice instead of the menu.
	@Test
	public void newerVersionShowsVerUp() throws Exception {
		Device.setUp(SAMPLE);
		Device.server.latestSoftVer = "x02.27.00";
		Device.launch(new Intent(RuntimeEnvironment.getApplication(), App.class));
		assertEquals("VerUp", Display.waitingDisplay.screenName);
		assertShows("新しいバージョンのアプリがあります。");
		// no browser on the phone: the intent's own message, and the notice again
		Device.browser(false);
		Device.tap("アップデートする");
		assertShows("(KMMZ3T)");
		Device.tap("OK");
		Device.tap("アプリを終了");
		assertTrue(finishing());
	}

	// Job 13: transport failures and error codes during the login.
	@Test
	public void loginNetworkErrorsAndServerCodes() throws Exception {
		Device.start(SAMPLE);
		Device.tap("cell 1");
		Device.offline();
		login(CentreServer.SAMPLE_PASSWORD);
		assertShows("(KMMZ2U)");
		Device.tap("OK");
		assertShows(LOGIN);

		List<String> ids = Collections.synchronizedList(new ArrayList<String>());
		Map<String, String> answers = new java.util.HashMap<String, String>();
		fake(answers, ids);
		login(CentreServer.SAMPLE_PASSWORD);
		assertShows("(KMMZ3N)");
		Device.tap("OK");
		assertShows(LOGIN);

		// KZMZD5 drops the number its reply carries: the next request asks for a new one.
		answers.put("*", "return_cd=000000&reserve3=N1");
		answers.put("10110", "return_cd=KZMZD5&return_msg=expired&reserve3=N2");
		ids.clear();
		login(CentreServer.SAMPLE_PASSWORD);
		assertShows("expired(KZMZD5)");
		Device.tap("OK");
		login(CentreServer.SAMPLE_PASSWORD);
		Device.tap("OK");
		assertEquals("[98120, 10110, 98120, 10110]", ids.toString());

		// a retry code leaves the login for the menu
		answers.put("10110", "return_cd=KZMZ1R&return_msg=retry");
		login(CentreServer.SAMPLE_PASSWORD);
		assertShows("retry(KZMZ1R)");
		Device.tap("OK");
		assertShows("[cell 1]");
	}

	// Job 3 and 13: a login holds until the server ends it (KZM914).
	@Test
	public void loginHoldsUntilServerResetsIt() throws Exception {
		Device.start(SAMPLE);
		Device.tap("cell 4");
		login(CentreServer.SAMPLE_PASSWORD);
		Device.tap("メニューへ戻る");
		Device.tap("cell 1");
		assertShows(CHARGE_MENU);
		back();
		Device.server.card(Device.SAMPLE_CARD).authStr = "other";
		Device.tap("cell 4");
		Device.tap("センターの利用履歴");
		assertShows("(KZM914)");
		Device.tap("OK");
		assertFalse(ConfigStore.getIsLoggedIn());
		Device.tap("cell 1");
		assertShows(LOGIN);
	}

	// Job 13: another card after a pause aborts the flow and starts over with it.
	@Test
	public void otherCardAfterPauseStartsOver() throws Exception {
		Device.start(SAMPLE);
		Device.tap("cell 1");
		Device.pause(null);
		// the same card: the login goes on
		login(CentreServer.SAMPLE_PASSWORD);
		assertShows(CHARGE_MENU);
		Device.pause(card("67CF:1:cyclic:56 78 90 12", "67CF:1:cyclic:56 78 90 13"));
		Device.tap("クレジットチャージ");
		assertShows("(KMMZ3P)");
		Device.tap("OK");
		// started over: the menu of the other card, logged out
		assertShows("[cell 1]");
		assertFalse(ConfigStore.getIsLoggedIn());
		assertEquals("6900123456789013", app.felica.FelicaCard.cardId);
		// on the main menu the app ends
		Device.pause(SAMPLE);
		Device.tap("cell 2");
		assertShows("(KMMZ3P)");
		Device.tap("OK");
		assertTrue(finishing());
	}

	// Job 13: back goes to the waiting screen; on the main menu it leaves the app.
	@Test
	public void backKeyRouting() throws Exception {
		Device.start(SAMPLE);
		Device.tap("cell 3");
		assertShows(LOGIN);
		back();
		assertShows("[cell 1]");
		assertFalse(finishing());
		back();
		assertTrue(finishing());
	}

	@Test
	public void newStartWhileRequestMessageIsOpen() throws Exception {
		// The worker is stopped inside a request; its communicating overlay goes without waiting
		// for the main thread, which is waiting for the worker.
		Device.start(SAMPLE);
		Device.tap("cell 1");
		Device.enter(1, "wrongpw1");
		Device.tap("ﾛｸﾞｲﾝ");
		assertShows("(KZMZ02)");
		Device.start(SAMPLE);
		assertShows("[cell 1]");
	}
}
