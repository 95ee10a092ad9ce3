package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static waon.app.Device.assertShows;

import android.os.Looper;

import com.felicanetworks.mfc.NfcCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import app.felica.Display;
import centre.CentreServer;

/** The inquiry screens (WaonInquiryScreen): histories, card info, the help menu, reading another card. */
@RunWith(RobolectricTestRunner.class)
public class InquiryTest {
	private static final String SAMPLE = "stubs/card/sample.card";

	/** Starts with the given card image, opens main-menu cell 4 and logs in: the KMGZ12 menu. */
	private static void inquiryMenu(String cardText) throws Exception {
		Device.start(SAMPLE);
		if (cardText != null) {
			com.felicanetworks.mfc.Felica.setCard(cardText);
		}
		Device.tap("cell 4");
		Device.enter(1, CentreServer.SAMPLE_PASSWORD);
		Device.tap("ﾛｸﾞｲﾝ");
		assertTrue(Device.screen(), Device.screen().contains("見たい利用履歴を選んでください。"));
	}

	private static String sample() throws Exception {
		return new String(Files.readAllBytes(Paths.get(SAMPLE)), StandardCharsets.UTF_8);
	}

	/** The sample image with the block line of the given service and block replaced. */
	private static String withBlock(String text, String block, String hex) {
		return text.replaceAll("(?m)^" + block + ":(\\w+):[^#\\n]*", block + ":$1:" + hex + " ");
	}

	private static void assertMainMenu() {
		assertShows("[cell 4]", "[cell 5]");
	}

	@Test
	public void ownCardHistoryShowsPointsAndTradesFromTheCard() throws Exception {
		inquiryMenu(null);
		Device.tap("カード内の利用履歴");
		// 120 points of this period and 35 of the last, the three records of the card's history.
		assertShows("ポイント数\n155ﾎﾟｲﾝﾄ", "35ﾎﾟｲﾝﾄ", "120ﾎﾟｲﾝﾄ", "支払\n-500", "クレジットチャージ\n+2,500",
				"バリューダウンロード\n+5,500");
		// newest first, in the ring order of the card's history slots
		String s = Device.screen();
		assertTrue(s, s.indexOf("2026/12/10") < s.indexOf("2026/12/05") && s.indexOf("2026/12/05") < s.indexOf("2026/11/28"));
		Device.tap("メニューへ戻る");
		assertMainMenu();
	}

	/** The sample image with its point date (684B:0 bytes 11-13, BCD) set. */
	private static String withPointDate(String text, LocalDate date) {
		return withBlock(text, "684B:0", String.format("00 00 78 00 00 23 00 00 00 00 00 %02d %02d %02d 00 00",
				date.getYear() % 100, date.getMonthValue(), date.getDayOfMonth()));
	}

	@Test
	public void cardHistorySplitsAutoChargeRecordsAndLetsOldPointsLapse() throws Exception {
		// The card was issued in April, so its point periods start on 1 May.
		LocalDate today = LocalDate.now();
		LocalDate period = LocalDate.of(today.getYear(), 5, 1);
		if (today.isBefore(period)) {
			period = period.minusYears(1);
		}
		// History 1 is a payment with an auto-charge (kind 13): 500 paid, 5000 charged. The points
		// were last earned two periods ago: both counts have lapsed.
		String card = withBlock(sample(), "680B:1", "00 34 AE 2A 4F 00 00 00 0F A0 4E 20 00 00 00 00");
		inquiryMenu(withPointDate(card, period.minusMonths(13)));
		Device.tap("カード内の利用履歴");
		assertShows("ポイント数\n0ﾎﾟｲﾝﾄ", "オートチャージ\n+5,000", "支払\n-500");
		assertFalse(Device.screen(), Device.screen().contains("まで有効"));
		Device.tap("メニューへ戻る");
		// Earned last period: this period's count is last period's, and last period's has lapsed.
		com.felicanetworks.mfc.Felica.setCard(withPointDate(card, period.minusMonths(1)));
		Device.tap("cell 4");
		Device.tap("カード内の利用履歴");
		assertShows("ポイント数\n120ﾎﾟｲﾝﾄ", "まで有効\n120ﾎﾟｲﾝﾄ");
		assertFalse(Device.screen(), Device.screen().contains("35ﾎﾟｲﾝﾄ"));
	}

	@Test
	public void cardHistorySkipsEmptySlotsAndEmptyRecords() throws Exception {
		inquiryMenu(null);
		// Five slots: the three records land in slots 0, 4 and 3, and slots 1 and 2 stay empty.
		Device.item("TRADE_DISP_NUM", "5");
		Device.tap("カード内の利用履歴");
		assertShows("支払\n-500", "クレジットチャージ\n+2,500", "バリューダウンロード\n+5,500");
		Device.tap("メニューへ戻る");
		// The history status names a slot, but all three records are empty: the points, no row.
		String empty = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
		com.felicanetworks.mfc.Felica.setCard(
				withBlock(withBlock(withBlock(sample(), "680B:1", empty), "680B:3", empty), "680B:5", empty));
		Device.tap("cell 4");
		Device.tap("カード内の利用履歴");
		assertShows("ポイント数\n155ﾎﾟｲﾝﾄ", "利用履歴\n[メニューへ戻る]");
	}

	@Test
	public void centreHistoryPagesThroughTheTradesTheCentreRecorded() throws Exception {
		Device.start(SAMPLE);
		CentreServer.Card c = Device.server.card(Device.SAMPLE_CARD);
		for (int i = 1; i <= 12; i++) {
			c.trades.add(new String[] { "2026/01/" + (10 + i) + " 10:00", i % 2 == 0 ? "122" : "010", "" + i * 1000 });
		}
		Device.tap("cell 4");
		Device.enter(1, CentreServer.SAMPLE_PASSWORD);
		Device.tap("ﾛｸﾞｲﾝ");
		Device.tap("センターの利用履歴");
		assertShows("センターに記録された利用履歴です。", "支払\n-1,000", "クレジットチャージ\n+10,000", "[次のページ]");
		assertFalse(Device.screen().contains("11,000"));
		Device.tap("次のページ");
		assertShows("支払\n-11,000", "クレジットチャージ\n+12,000", "[前のページ]");
		assertFalse(Device.screen().contains("[次のページ]"));
		Device.tap("前のページ");
		assertShows("支払\n-1,000", "[次のページ]");
		Device.tap("メニューへ戻る");
		assertMainMenu();
	}

	@Test
	public void noHistoryShowsItsMessageAndStaysOnTheMenu() throws Exception {
		// Card: history status 00 (no record).
		inquiryMenu(withBlock(sample(), "680B:6", "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"));
		Device.tap("カード内の利用履歴");
		assertShows("カードに利用履歴がありません。");
		Device.tap("OK");
		assertShows("見たい利用履歴を選んでください。");
		// Centre: no trade recorded.
		Device.tap("センターの利用履歴");
		assertShows("利用履歴がありません。");
		Device.tap("OK");
		assertShows("見たい利用履歴を選んでください。");
	}

	@Test
	public void cardInfoShowsNumberCodeAndLimitFromBothMenus() throws Exception {
		inquiryMenu(null);
		String code = Device.server.card(Device.SAMPLE_CARD).securityCd;
		Device.tap("カード情報");
		assertShows("WAONカードの情報です。", "入金額の上限は50,000円です。", "WAON番号\n6900123456789012", "ｺｰﾄﾞ\n" + code,
				"ﾓﾊﾞｲﾙWAON発行者");
		Device.tap("メニューへ戻る");
		assertMainMenu();
		Device.tap("cell 2");
		Device.tap("カードの情報");
		assertShows("WAONカードの情報です。", "WAON番号\n6900123456789012");
		Device.tap("メニューへ戻る");
		assertMainMenu();
	}

	@Test
	public void helpMenuOpensItsLinksAndScreens() throws Exception {
		Device.start(SAMPLE);
		Device.tap("cell 5");
		assertShows("ヘルプのメニューです。");
		// No browser on the phone: the app's message, and the menu again.
		Device.browser(false);
		Device.tap("お問い合わせ");
		assertShows("ブラウザを開けませんでした。(KMMZ3R)");
		Device.tap("OK");
		assertShows("ヘルプのメニューです。");
		Device.browser(true);
		String[][] links = { { "お問い合わせ", "inquiry.html" }, { "よくある質問", "faq.html" }, { "ご利用条件", "rule.html" } };
		for (String[] link : links) {
			Device.tap(link[0]);
			assertEquals(link[0], "[(browser opens http://127.0.0.1:18080/" + link[1] + ")]", Device.started().toString());
			assertShows("ヘルプのメニューです。");
		}
		Device.tap("バージョン情報");
		assertShows("ﾓﾊﾞｲﾙWAONﾊﾞｰｼﾞｮﾝ", "x02.26.00");
		Device.tap("メニューへ戻る");
		assertMainMenu();
		Device.tap("cell 5");
		Device.tap("パスワードを忘れた方");
		assertShows("本人確認のため生年月日と電話番号を入力してください。");
		Device.tap("戻る");
		assertShows("ヘルプのメニューです。");
		Device.tap("機種変更");
		Device.enter(1, CentreServer.SAMPLE_PASSWORD);
		Device.tap("ﾛｸﾞｲﾝ");
		assertShows("機種変更の手順です。");
		Device.tap("戻る");
		assertShows("ヘルプのメニューです。");
		Device.tap("戻る");
		assertMainMenu();
	}

	// Reading another card

	@Test
	public void otherCardIsReadByNfcAndItsResultClosesAfterTheTimeout() throws Exception {
		ShadowNfcAdapter nfc = Device.nfc(true);
		inquiryMenu(null);
		Device.item("WAON_CARD_RESULT_TIMEOUT", "2");
		Device.tap("他のカードを読み取る");
		assertShows("読み取るカードを端末にかざしてください。");
		Device.tap("読み取り開始");
		// Another card: balance 10000, the sample's points and history.
		Device.touch(new NfcCard(withBlock(sample(), "6817:0", "10 27 00 00 00 00 00 00 00 00 00 00 00 00 00 03")));
		// Another card, balance 10000, was read; WAON_CARD_RESULT_TIMEOUT later its result screen
		// leaves for the menu and reader mode is off.
		assertEquals(10000, app.felica.WaonCardReader.balance);
		Device.await(() -> Device.screen().contains("[cell 4]"));
		Device.pump();
		assertMainMenu();
		assertFalse(nfc.isInReaderMode());
	}

	@Test
	public void otherCardReadErrorsShowTheirMessageOnTheReadingScreen() throws Exception {
		ShadowNfcAdapter nfc = Device.nfc(false);
		inquiryMenu(null);
		Device.tap("他のカードを読み取る");
		Device.tap("読み取り開始");
		assertShows("NFCがオフです。設定でNFCをオンにしてください。");
		Device.tap("OK");
		nfc.setEnabled(true);
		// Cancelled: the reading thread ends with reader mode off, and the reading screen is shown
		// again.
		Device.tap("読み取り開始");
		assertShows("[中止]");
		Field worker = WaonInquiryScreen.class.getDeclaredField("worker");
		worker.setAccessible(true);
		Thread reader = (Thread) worker.get(Display.waitingDisplay);
		Device.tap("中止");
		reader.join(10000);
		assertFalse(nfc.isInReaderMode());
		assertShows("読み取るカードを端末にかざしてください。");
		// A card of another issuer (680B:7 byte 4 bits 0-1: issuer code 10).
		Device.tap("読み取り開始");
		Device.touch(new NfcCard(withBlock(sample(), "680B:7", "00 00 00 00 80 00 00 00 00 00 00 00 00 00 00 00")));
		assertShows("WAONカードではありません。");
		Device.tap("OK");
		// A locked card (67CB:1 byte 12: lock byte 80).
		Device.tap("読み取り開始");
		Device.touch(new NfcCard(withBlock(sample(), "67CB:1", "00 00 00 23 04 01 00 00 00 00 00 00 80 00 44 51")));
		assertShows("このカードはロックされているため照会できません。");
		Device.tap("OK");
		Device.tap("戻る");
		assertShows("見たい利用履歴を選んでください。");
	}

	@Test
	public void otherCardWithoutNfcAdapterIsReadThroughTheFelicaChip() throws Exception {
		inquiryMenu(null);
		Device.tap("他のカードを読み取る");
		// The main thread runs until the reading screen's execute waits for it (its constructor has
		// started the reading thread), then is held until the reading thread has read the card, so
		// the thread ends the reading screen before the screen waits for input.
		Field data = WaonInquiryScreen.class.getDeclaredField("tradeData");
		data.setAccessible(true);
		data.set(null, null);
		Device.find(App.getRootLayout(), "読み取り開始").performClick();
		// A main-thread task runs only while the worker waits for it, after its frames were looked
		// at, so the worker can't pass buildLayout unseen.
		Thread worker = Device.worker();
		while (true) {
			boolean blocked = worker.getState() == Thread.State.WAITING;
			if (blocked && Device.waitsIn(worker.getStackTrace(), "buildLayout")) {
				break;
			}
			if (blocked && !shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else {
				Thread.sleep(1);
			}
		}
		while (data.get(null) == null || Thread.getAllStackTraces().values().stream()
				.anyMatch(t -> Device.waitsIn(t, "WaonInquiryScreen$"))) {
			Thread.sleep(5);
		}
		Device.pump();
		assertShows("WAON残高\n5,000WAON", "ポイント数\n155ﾎﾟｲﾝﾄ");
		Device.tap("メニューへ戻る");
		assertMainMenu();
	}
}
