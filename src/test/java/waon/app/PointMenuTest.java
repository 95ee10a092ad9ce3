package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static waon.app.Device.assertShows;
import static waon.app.Device.back;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import centre.CentreServer;

/** The points menu (KMGZ07): point download, its history, and the deposit. */
@RunWith(RobolectricTestRunner.class)
public class PointMenuTest {
	@Before
	public void noTrade() {
		// Clears the static trade code so that each test starts with none set.
		App.tradeAuthCode = null;
	}

	/**
	 * Opens cell 3 and logs in, leaving the points menu on screen for the taps that follow.
	 */
	private static void pointMenu() throws Exception {
		Device.tap("cell 3");
		Device.enter(1, "pass1234");
		Device.tap("ﾛｸﾞｲﾝ");
	}

	private static CentreServer.Card card() {
		return Device.server.card(Device.SAMPLE_CARD);
	}

	/**
	 * Calling get(null) works only because centrePointText is static. It holds the centre's points
	 * as plain digits, such as "1200".
	 */
	private static String pointFigure() throws Exception {
		Field f = MainScreen.class.getDeclaredField("centrePointText");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** The sample card with 1000 + 35 points on it. */
	private static String cardWithPoints() throws Exception {
		String text = new String(Files.readAllBytes(new File("stubs/card/sample.card").toPath()), StandardCharsets.UTF_8);
		File f = File.createTempFile("points", ".card");
		f.deleteOnExit();
		// The card's point bytes go from 00 00 78 (120) to 00 03 E8 (1000), which gives the 1,035
		// balance that the deposit screens expect.
		Files.write(f.toPath(), text.replace("684B:0:random:00 00 78", "684B:0:random:00 03 E8").getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void downloadAllPointsUpdatesMainMenuFigure() throws Exception {
		Device.start("stubs/card/sample.card");
		assertEquals("1200", pointFigure());
		pointMenu();
		Device.tap("ポイントをダウンロード");
		// 1,200 is the centre's points and 155 is the card's 120 + 35.
		assertShows("ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数\n1,200ﾎﾟｲﾝﾄ", "WAONﾎﾟｲﾝﾄ残高\n155ﾎﾟｲﾝﾄ");
		Device.tap("全てダウンロード");
		// 155 + 1,200 = 1,355.
		assertShows("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ数\n1,200ﾎﾟｲﾝﾄ", "受取後WAONﾎﾟｲﾝﾄ残高\n1,355ﾎﾟｲﾝﾄ");
		Device.tap("実行する");
		assertShows("ポイントのダウンロードが終わりました。");
		Device.tap("OK");
		assertShows("[cell 3]");
		assertEquals(0, card().points);
		assertEquals("0", pointFigure());
	}

	@Test
	public void downloadAmountChecksTheEntryInHundreds() throws Exception {
		Device.start("stubs/card/sample.card");
		pointMenu();
		Device.tap("ポイントをダウンロード");
		Device.tap("ポイント数を指定");
		assertShows("ダウンロードするポイント数を入力してください。", "{}");
		Device.tap("次へ");
		assertShows("(KMMZ1K)");
		Device.tap("OK");
		// The entry counts hundreds, so 13 asks for 1,300, more than the 1,200 that can be
		// downloaded.
		Device.enter(1, "13");
		Device.tap("次へ");
		assertShows("ダウンロードできるポイント数を超えています。(KMMZ1O)");
		Device.tap("OK");
		Device.enter(1, "101");
		Device.tap("次へ");
		assertShows("(KMMZ1R)");
		Device.tap("OK");
		// The rejected 101 stays in the box after the message.
		assertShows("{101}");
		Device.enter(1, "3");
		Device.tap("次へ");
		// 3 means 300 points, and 155 + 300 = 455. The centre is then left with 1,200 − 300 = 900.
		assertShows("ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ数\n300ﾎﾟｲﾝﾄ", "455ﾎﾟｲﾝﾄ");
		Device.tap("実行する");
		Device.tap("OK");
		assertEquals(900, card().points);
		assertEquals("900", pointFigure());
	}

	@Test
	public void downloadFromChargeMenu() throws Exception {
		Device.start("stubs/card/sample.card");
		// The download can also be reached through the charge menu behind cell 1, after its own
		// login.
		Device.tap("cell 1");
		Device.enter(1, "pass1234");
		Device.tap("ﾛｸﾞｲﾝ");
		Device.tap("ポイントダウンロード");
		assertShows("1,200ﾎﾟｲﾝﾄ");
		Device.tap("全てダウンロード");
		Device.tap("実行する");
		assertShows("ポイントのダウンロードが終わりました。");
		assertEquals(0, card().points);
	}

	@Test
	public void historyPagesThroughTheCentreRecords() throws Exception {
		Device.start("stubs/card/sample.card");
		for (int i = 1; i <= 12; i++) {
			// Inserting at index 0 puts the newest record first, so i = 12 (12/22, 1,200 points)
			// heads page one. Page one runs down to 特典3, ten rows, and page two holds only 特典2 and
			// 特典1.
			card().pointHistory.add(0, new String[] { "2026/12/" + (10 + i), "特典" + i, "" + i * 100 });
		}
		pointMenu();
		Device.tap("ポイントをダウンロード");
		Device.tap("ダウンロード履歴");
		assertShows("2026/12/22\n特典12\nＰ1,200", "特典3", "[次のページ]");
		assertTrue(!Device.screen().contains("特典2\n") && !Device.screen().contains("[前のページ]"));
		Device.tap("次のページ");
		assertShows("特典2\nＰ200", "特典1\nＰ100", "[前のページ]");
		assertTrue(!Device.screen().contains("特典3") && !Device.screen().contains("[次のページ]"));
		Device.tap("前のページ");
		assertShows("特典12", "[次のページ]");
		// The history's soft key is "ﾒﾆｭｰ": back leaves for the main menu.
		back();
		assertShows("[cell 3]");
	}

	@Test
	public void depositThroughConfirmation() throws Exception {
		Device.start(cardWithPoints());
		pointMenu();
		Device.tap("ポイントの預け入れ");
		Device.tap("次へ");
		assertShows("0ﾎﾟｲﾝﾄです。", "50,000ﾎﾟｲﾝﾄです。", "WAONﾎﾟｲﾝﾄ残高\n1,035ﾎﾟｲﾝﾄ", "交換単位\n500ﾎﾟｲﾝﾄ");
		// 1,035 − 1,000 leaves 35.
		Device.enter(1, "1000");
		Device.tap("次へ");
		assertShows("預け入れﾎﾟｲﾝﾄ数\n1,000ﾎﾟｲﾝﾄ", "WAONﾎﾟｲﾝﾄ残高\n35ﾎﾟｲﾝﾄ", "交換申請期限");
		Device.tap("申し込む");
		assertShows("ポイントの預け入れを受け付けました。", "今回預け入れﾎﾟｲﾝﾄ数\n1,000ﾎﾟｲﾝﾄ");
		assertEquals(1000, card().deposited);
		Device.tap("メニューへ戻る");
		assertShows("[cell 3]");
	}

	@Test
	public void depositAmountErrorsStayOnTheEntry() throws Exception {
		Device.start(cardWithPoints());
		pointMenu();
		Device.tap("ポイントの預け入れ");
		Device.tap("次へ");
		// 600 is not a multiple of the 500 unit, 1500 exceeds the 1,035 balance, and 60000 exceeds
		// the 50,000 shown as the upper bound.
		String[][] cases = { { "", "KMMZ50" }, { "600", "KMMZ53" }, { "1500", "KMMZ54" }, { "60000", "KMMZ52" } };
		for (String[] c : cases) {
			Device.enter(1, c[0]);
			Device.tap("次へ");
			assertShows("(" + c[1] + ")");
			Device.tap("OK");
			assertShows("交換単位");
		}
		// None of the refused entries reached the centre.
		assertEquals(0, card().deposited);
	}

	@Test
	public void depositExplanationText() throws Exception {
		Device.start("stubs/card/sample.card");
		pointMenu();
		Device.tap("ポイントの預け入れ");
		Device.tap("預け入れの説明");
		assertShows("WAONポイントの預け入れについて");
		back();
		// Back returns to the deposit screen, where the explanation button is shown again.
		assertShows("[預け入れの説明]");
	}
}
