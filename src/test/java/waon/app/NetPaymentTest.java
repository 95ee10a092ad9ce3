package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static waon.app.Device.assertShows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Net-payment approval: the browser return with trade_auth_code and WaonTradeFlow. */
@RunWith(RobolectricTestRunner.class)
public class NetPaymentTest {
	private static final String CODE = "A1B2C3D4E5F6G7H8J9K0L1M2N";

	/** The user leaves App for the browser and the browser returns to the app with the code. */
	private static void returnFromBrowser(String code) throws Exception {
		Device.open("waonapp://pay?trade_auth_code=" + code);
	}

	private static void login() throws Exception {
		Device.enter(1, "pass1234");
		Device.tap("ﾛｸﾞｲﾝ");
	}

	private static String lastTrade() {
		String[] t = Device.server.card(Device.SAMPLE_CARD).trades.get(0);
		return t[1] + ":" + t[2];
	}

	@Test
	public void paymentApprovedAfterLogin() throws Exception {
		Device.start("stubs/card/sample.card");
		Device.server.addTrade(CODE, "01", 500);
		returnFromBrowser(CODE);
		assertShows("ネット決済の内容を確認してください。", "注文番号\n0000000001", "現在のWAON残高\n5,000円",
				"購入金額\n500円", "支払後WAON残高\n4,500円");
		assertTrue(!Device.screen().contains("ｵｰﾄﾁｬｰｼﾞ"));
		Device.tap("支払いを承認");
		login();
		assertShows("ネット決済が終わりました。", "支払金額\n500円");
		assertTrue(lastTrade().endsWith(":500"));
		Device.tap("メニューへ戻る");
		assertShows("[cell 3]");
		// The browser's return brought the running App forward: back leaves the app, with no
		// earlier App and its old menu left below.
		Device.back();
		assertTrue(Device.controller.get().isFinishing());
	}

	@Test
	public void autoChargePaymentShowsTheChargeAmount() throws Exception {
		Device.start("stubs/card/sample.card");
		Device.server.addTrade(CODE, "07", 5500);
		returnFromBrowser(CODE);
		assertShows("購入金額\n5,500円", "ｵｰﾄﾁｬｰｼﾞ\n1,000円", "支払後WAON残高\n500円");
		Device.tap("支払いを承認");
		login();
		assertShows("ネット決済が終わりました。", "支払金額\n5,500円", "ｵｰﾄﾁｬｰｼﾞ\n1,000円");
		assertEquals(2, Device.server.card(Device.SAMPLE_CARD).trades.size());
	}

	@Test
	public void refundApprovedAfterLogin() throws Exception {
		Device.start("stubs/card/sample.card");
		Device.server.addTrade(CODE, "10", 800);
		returnFromBrowser(CODE);
		assertShows("取消金額\n800円", "取消後WAON残高\n5,800円");
		Device.tap("取消を承認");
		login();
		assertShows("取消金額\n800円");
		assertTrue(lastTrade().endsWith(":800"));
		Device.tap("メニューへ戻る");
		assertShows("[cell 3]");
	}

	@Test
	public void browserReturnTakesTheCodeAloneAndStartsOverForAnotherCard() throws Exception {
		Device.start("stubs/card/sample.card");
		Device.server.addTrade(CODE, "01", 500);
		// The return URL carries a further parameter after the code.
		returnFromBrowser(CODE + "&shop=7");
		assertShows("ネット決済の内容を確認してください。", "購入金額\n500円");
		// The user comes back with another card: the run the browser's return started starts over.
		Device.pause("stubs/card/jmb.card");
		Device.tap("支払いを承認");
		assertShows("前と違うカードが見つかりました。(KMMZ3P)");
		Device.tap("OK");
		assertShows("[cell 4]");
	}

	@Test
	public void unknownCodeShowsErrorThenRetries() throws Exception {
		Device.start("stubs/card/sample.card");
		returnFromBrowser(CODE);
		assertShows("お取引が見つかりません。(KZMZ04)");
		Device.tap("OK");
		assertShows("[もう一度試す]");
		Device.server.addTrade(CODE, "01", 500);
		Device.tap("もう一度試す");
		assertShows("ネット決済の内容を確認してください。", "購入金額\n500円");
		Device.tap("メニューへ戻る");
		assertShows("[cell 3]");
	}

	@Test
	public void startFromBrowserChecksTheCode() throws Exception {
		Device.setUp("stubs/card/sample.card");
		returnFromBrowser("SHORT1");
		assertShows("[cell 3]");
		Device.setUp("stubs/card/sample.card");
		returnFromBrowser(CODE);
		assertShows("お取引が見つかりません。(KZMZ04)");
		Device.tap("OK");
		assertShows("[もう一度試す]");
	}

	@Test
	public void resultTimerOfAnEarlierRunDoesNotEndThePayment() throws Exception {
		// Another card read, its result screen (KMGX12) shown when the user leaves for the browser.
		Device.start("stubs/card/sample.card");
		Device.tap("cell 4");
		login();
		Device.item("WAON_CARD_RESULT_TIMEOUT", "1");
		Device.tap("他のカードを読み取る");
		Device.tap("読み取り開始");
		assertShows("WAON残高\n5,000WAON");
		Device.server.addTrade(CODE, "01", 500);
		returnFromBrowser(CODE);
		// The result screen's timeout passes while the new run shows the payment.
		Device.pass(2);
		Device.tap("支払いを承認");
		login();
		assertShows("ネット決済が終わりました。");
	}
}
