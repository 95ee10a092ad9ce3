package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static waon.app.Device.assertShows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.AreaDataStore;
import centre.CentreServer;

/** The charge menu (WaonScreen, KMGZ04, main-menu cell 1) and its flows. */
@RunWith(RobolectricTestRunner.class)
public class ChargeMenuTest {
	private static CentreServer.Card record() {
		return Device.server.card(Device.SAMPLE_CARD);
	}

	/** Starts the app on the sample card; the record may be changed before the menu login. */
	private static CentreServer.Card start() throws Exception {
		Device.start("stubs/card/sample.card");
		return record();
	}

	private static void login() throws Exception {
		Device.tap("cell 1");
		Device.enter(1, "pass1234");
		Device.tap("ﾛｸﾞｲﾝ");
		// The credit charge button shows that the login reached the menu, for any card whose menu
		// keys are not shifted.
		assertShows("[クレジットチャージ]");
	}

	/** Taps the label, expects the message, dismisses it and expects to stay where it was. */
	private static void assertRefused(String label, String message) throws Exception {
		String before = Device.screen();
		Device.tap(label);
		assertShows(message);
		Device.tap("OK");
		// Compares the whole screen text, so a refusal that moved or changed any view fails here.
		assertEquals(before, Device.screen());
	}

	private static void setCreditCard(CentreServer.Card c) {
		c.creditNo = "4111111111111111";
		c.validity = "0130";
	}

	private static void assertTrade(String means, String value) {
		// Index 0 holds the latest trade: after two downloads of 300 then 500, it reads "500".
		assertEquals(means, record().trades.get(0)[1]);
		assertEquals(value, record().trades.get(0)[2]);
	}

	@Test
	public void creditChargeRecordsTheCharge() throws Exception {
		setCreditCard(start());
		login();
		Device.tap("クレジットチャージ");
		assertShows("5,000円");
		Device.choose(1, "3,000円");
		Device.tap("次へ");
		// The sample card holds 5,000 yen, so charging 3,000 leaves 5,000 + 3,000 = 8,000.
		assertShows("3,000円\nﾁｬｰｼﾞ後WAON残高\n8,000円");
		Device.tap("チャージする");
		assertShows("クレジットチャージが終わりました。");
		assertTrade(CentreServer.CREDIT_CHARGE, "3000");
	}

	@Test
	public void pointChargeShowsPointsLeftAndCharges() throws Exception {
		start();
		login();
		Device.tap("ポイントチャージ");
		assertShows("155ﾎﾟｲﾝﾄ");
		Device.enter(1, "100");
		Device.tap("次へ");
		// 155 points less 100 leaves 55, and the 100 points add 100 yen to the 5,000 balance.
		assertShows("100ﾎﾟｲﾝﾄ\nﾁｬｰｼﾞ後WAONﾎﾟｲﾝﾄ残高\n55ﾎﾟｲﾝﾄ\nﾁｬｰｼﾞ後WAON残高\n5,100円");
		Device.tap("チャージする");
		assertShows("ポイントチャージが終わりました。");
		assertTrade(CentreServer.POINT_CHARGE, "100");
	}

	/** Key 2 of KMGW00 opens KMGW03, whose entry counts units of DL_ENABLE_VALUE_UNIT (the "00円"). */
	@Test
	public void valueDownloadOfACountOfUnitsAndOfTheWhole() throws Exception {
		start().premiums.add(new String[] { "誕生日特典", "300" });
		login();
		Device.tap("バリューダウンロード");
		// The 300 yen premium added above, plus 500, makes 800 downloadable.
		assertShows("今回ﾀﾞｳﾝﾛｰﾄﾞ可能額\n800円");
		Device.tap("金額を指定してダウンロード");
		// Three units of 100 yen make 300, and 5,000 + 300 = 5,300.
		Device.enter(1, "3");
		Device.tap("次へ");
		assertShows("ﾀﾞｳﾝﾛｰﾄﾞ額\n300円\n受取後WAON残高\n5,300円");
		Device.tap("実行する");
		assertShows("バリューのダウンロードが終わりました。");
		assertTrade(CentreServer.VALUE_DOWNLOAD, "300");
		Device.tap("OK");
		// The menu login holds for the rest of the session.
		Device.tap("cell 1");
		// No password is entered this time, because the earlier login still holds.
		Device.tap("バリューダウンロード");
		Device.tap("全額ダウンロード");
		// Taking the whole amount takes the 500 that the first download left.
		assertShows("ﾀﾞｳﾝﾛｰﾄﾞ額\n500円");
		Device.tap("実行する");
		assertTrade(CentreServer.VALUE_DOWNLOAD, "500");
		// Downloading all of it empties the premium list.
		assertTrue(record().premiums.isEmpty());
	}

	@Test
	public void premiumListPagesForwardAndBack() throws Exception {
		// the JMB WAON member's twelve premiums, more than a page
		Device.start("stubs/card/jmb.card");
		login();
		Device.tap("バリューダウンロード");
		Device.tap("特典の一覧");
		assertShows("ご利用特典\n500円");
		assertTrue(!Device.screen().contains("前のページ"));
		Device.tap("次のページ");
		// The second page holds the last premiums and only a back link.
		assertShows("特典10\n10円\n特典11\n10円\n[前のページ]");
		assertTrue(!Device.screen().contains("次のページ"));
		Device.tap("前のページ");
		assertShows("ご利用特典\n500円");
		Device.tap("メニューへ戻る");
		assertShows("[cell 1]");
	}

	@Test
	public void cardRegistrationWithAutoCharge() throws Exception {
		start();
		login();
		Device.tap("クレジットカードを登録");
		Device.tap("クレジットカードを登録する");
		Device.tap("同意する");
		// KMG502 shows the member's names and birthday from the login's user_inf.
		assertShows("漢字氏名:\n和音　太郎\nカナ氏名:\nワオン　タロウ\n生年月日:\n1980/01/01");
		Device.enter(1, "4111111111111111");
		Device.enter(2, "123");
		Device.tap("次へ");
		// the member's two phones (02120's TEL1 and TEL2)
		assertShows("電話番号1：09000000000\n電話番号2：0312345678");
		Device.tap("電話番号1で認証");
		Device.enter(1, "1234");
		Device.tap("認証番号を送る");
		Device.choose(1, "利用する");
		Device.choose(2, "10,000円");
		Device.choose(3, "5,000円");
		Device.tap("次へ");
		// Only the last four digits of the card number are shown.
		assertShows("************1111");
		assertShows("10,000円を下回った場合\n5,000円をｵｰﾄﾁｬｰｼﾞする");
		Device.tap("この内容で確定");
		assertShows("クレジットカードを登録しました。");
		assertEquals("4111111111111111", record().creditNo);
		assertEquals("1", record().acSet);
		assertEquals("10000", record().acJudge);
		assertEquals("5000", record().acAmount);
	}

	@Test
	public void cardViewAndChangeThroughPhoneAuthentication() throws Exception {
		setCreditCard(start());
		login();
		Device.tap("登録カードを確認");
		assertShows("************1111\n有効期限(月/年)\n01/30");
		Device.tap("クレジットカードを変更");
		Device.enter(1, "4222222222222222");
		Device.enter(2, "123");
		Device.tap("次へ");
		Device.tap("電話番号2で認証");
		Device.enter(1, "1234");
		Device.tap("認証番号を送る");
		Device.tap("次へ");
		assertShows("************2222");
		Device.tap("この内容で確定");
		assertShows("クレジットカードの情報を変更しました。");
		assertEquals("4222222222222222", record().creditNo);
		// The change made no auto-charge choice, and the record is expected to read "0".
		assertEquals("0", record().acSet);
	}

	@Test
	public void autoChargeChangeTakesAFreeAmount() throws Exception {
		setCreditCard(start());
		login();
		Device.tap("登録カードを確認");
		Device.tap("オートチャージ設定を変更");
		Device.choose(1, "利用する");
		Device.choose(2, "金額指定");
		// The free amount counts thousands, so "4" becomes a 4,000 threshold; the charge amount
		// keeps the 3,000 shown.
		Device.enter(1, "4");
		Device.tap("次へ");
		assertShows("4,000円を下回った場合\n3,000円をｵｰﾄﾁｬｰｼﾞする");
		Device.tap("この内容で確定");
		assertShows("オートチャージの設定を変更しました。");
		assertEquals("4000", record().acJudge);
		assertEquals("3000", record().acAmount);
	}

	@Test
	public void creditCancel() throws Exception {
		setCreditCard(start());
		login();
		Device.tap("登録カードを確認");
		Device.tap("カードの登録を解除");
		Device.tap("登録を解除する");
		assertShows("クレジットカードの登録を解除しました。");
		assertNull(record().creditNo);
	}

	/**
	 * A JMB WAON card, whose data 21110 serves as EMM_FILE_TYPE 03: other menu keys, phone on
	 * KMG502, 02160 and 05150.
	 */
	@Test
	public void jmbMemberRegistersAndCancelsWithShiftedKeys() throws Exception {
		Device.start("stubs/card/jmb.card");
		// Logs in by hand, because this card's menu has other keys and so the credit charge check
		// in login() would fail.
		assertEquals("03", AreaDataStore.getItemString("EMM_FILE_TYPE"));
		Device.tap("cell 1");
		Device.enter(1, "pass1234");
		Device.tap("ﾛｸﾞｲﾝ");
		Device.tap("クレジットカード登録");
		Device.tap("クレジットカードを登録する");
		Device.tap("同意する");
		Device.enter(1, "09011112222");
		Device.enter(2, "4111111111111111");
		Device.enter(3, "123");
		Device.tap("次へ");
		// The phone is typed on the first page (entry 1), so this card takes no
		// phone-authentication step and the second tap goes straight to confirmation.
		Device.tap("次へ");
		assertShows("電話番号\n09011112222");
		Device.tap("この内容で確定");
		assertShows("クレジットカードを登録しました。");
		CentreServer.Card jmb = Device.server.card(CentreServer.JMB_CARD);
		assertEquals("4111111111111111", jmb.creditNo);
		Device.tap("OK");
		Device.tap("cell 1");
		Device.tap("登録カードの確認");
		// This card's view offers no card change, only cancellation.
		assertTrue(!Device.screen().contains("クレジットカードを変更"));
		Device.tap("カードの登録を解除");
		Device.tap("登録を解除する");
		assertShows("クレジットカードの登録を解除しました。");
		assertNull(jmb.creditNo);
	}

	@Test
	public void creditChargeAmountChecks() throws Exception {
		CentreServer.Card c = start();
		// With 5,000 on the card and a limit of 20,000, the room is 15,000.
		c.balanceLimit = 20000;
		login();
		Device.tap("クレジットチャージ");
		Device.choose(1, "金額指定（1,000円単位）");
		assertRefused("次へ", "金額を入力してください。(KMMZ1D)");
		Device.enter(1, "31");
		// 31 thousand is refused with its own code, before the limit is checked.
		assertRefused("次へ", "(KMMZ1J)");
		Device.enter(1, "16");
		// 16 thousand would make 21,000, which is past the 20,000 limit.
		assertRefused("次へ", "(KMMZ1I)");
		Device.enter(1, "15");
		Device.tap("次へ");
		// 15 thousand reaches the limit exactly and is accepted.
		assertShows("ﾁｬｰｼﾞ後WAON残高\n20,000円");
	}

	@Test
	public void creditChargeRefusedNearTheBalanceLimit() throws Exception {
		// A limit of 5,500 leaves only 500 of room, less than one 1,000 unit, so the menu refuses
		// before any amount is entered.
		start().balanceLimit = 5500;
		login();
		assertRefused("クレジットチャージ", "(KMMZ6Y)");
	}

	@Test
	public void pointAndValueEntriesBeyondWhatIsThereAreRefused() throws Exception {
		start();
		login();
		Device.tap("ポイントチャージ");
		Device.enter(1, "200");
		// 200 is more than the card's 155 points.
		assertRefused("次へ", "(KMMZ39)");
		Device.tap("戻る");
		Device.tap("バリューダウンロード");
		Device.tap("金額を指定してダウンロード");
		Device.enter(1, "6");
		// 6 units make 600, more than the 500 that this card, with no premium added, can download.
		assertRefused("次へ", "(KMMZ67)");
	}

	@Test
	public void registrationInputChecks() throws Exception {
		start();
		login();
		Device.tap("クレジットカードを登録");
		Device.tap("クレジットカードを登録する");
		Device.tap("同意する");
		Device.enter(1, "41111111111");
		Device.enter(2, "123");
		Device.tap("次へ");
		// An 11-digit card number is refused.
		assertShows("(KMMZ0X)");
		Device.tap("OK");
		// The security code is cleared whenever the entries are checked.
		assertShows("{41111111111}\n有効期限");
		assertShows("桁の数字です。\n{}");
		Device.enter(1, "4111111111111111");
		Device.enter(2, "123");
		Device.tap("次へ");
		Device.tap("電話番号1で認証");
		// A two-digit authentication number is refused, and the card is never registered.
		Device.enter(1, "12");
		assertRefused("認証番号を送る", "(KMMZ76)");
		assertNull(record().creditNo);
	}

	/** The centre refuses a charge (no card registered): its message, then the retry prompt. */
	@Test
	public void refusedChargeOffersRetryAndDeclineReturnsToMenu() throws Exception {
		start();
		login();
		Device.tap("クレジットチャージ");
		// No card is set on the record, so the centre refuses the charge.
		Device.tap("次へ");
		Device.tap("チャージする");
		assertShows("クレジットカードが登録されていません。(KZMZ04)");
		Device.tap("いいえ");
		Device.tap("OK");
		assertShows("[cell 1]");
		// Declining the retry leaves no trade on the record.
		assertTrue(record().trades.isEmpty());
	}

	/** Rule links are drawn as keys from 4: link n opens WEB_CREDIT_RULE_URLn. */
	@Test
	public void ruleLinksOpenTheirPages() throws Exception {
		start();
		login();
		// Read before the tap, so the comparison does not depend on the flow; Device.opened then
		// takes the next activity started.
		String url = AreaDataStore.getItemString("WEB_CREDIT_RULE_URL2");
		Device.tap("クレジットカードを登録");
		Device.tap("クレジットカードを登録する");
		Device.tap("オートチャージ利用規約");
		assertEquals(url, Device.opened());
		Device.tap("同意しない");
		assertShows("[クレジットカードを登録する]");
	}
}
