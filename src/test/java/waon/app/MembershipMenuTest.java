/*
 * Each test drives the membership menu through Device under Robolectric, tapping labels and typing
 * into numbered fields as a user would, then checks the screen text and the sample card's record
 * on Device.server. The helpers build on each other: start() loads the sample card image, menu()
 * adds opening main-menu cell 2 and logging in, and card() reads the server record fresh each
 * time. Because Device and its server are static, stopWorker runs after every test so that a
 * worker left blocked does not hold up the next start.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static waon.app.Device.assertShows;
import static waon.app.Device.back;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.SecureFileStore;
import centre.CentreServer;

/** The membership menu (WaonMembershipScreen, KMGZ05, main-menu cell 2) and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MembershipMenuTest {
	/** Ends a worker left waiting (e.g. on a message inside a request), so the next start runs. */
	@After
	public void stopWorker() throws Exception {
		// Device.worker() may be null when nothing is running; the interrupt wakes a worker
		// blocked waiting for input, and the join gives up after five seconds without failing the
		// test.
		Thread w = Device.worker();
		if (w != null) {
			w.interrupt();
			w.join(5000);
		}
	}

	/**
	 * Looked up on every call rather than cached, so it sees each change the app made on the
	 * server; after leaving it returns null, which both leaving tests assert.
	 */
	static CentreServer.Card card() {
		return Device.server.card(Device.SAMPLE_CARD);
	}

	static void start() throws Exception {
		Device.start("stubs/card/sample.card");
	}

	/** Starts, opens the membership menu and logs in. */
	static void menu() throws Exception {
		start();
		Device.tap("cell 2");
		// pass1234 is the sample member's password, and the two labels checked here appear only on
		// the logged-in menu.
		login("pass1234");
		assertShows("パスワード変更", "退会");
	}

	static void login(String password) throws Exception {
		Device.enter(1, password);
		Device.tap("ﾛｸﾞｲﾝ");
	}

	static void assertNotShown(String text) {
		// The failure message carries the whole screen, so a failing check shows what was shown
		// instead.
		assertFalse(text + " on:\n" + Device.screen(), Device.screen().contains(text));
	}

	@Test
	public void passwordChange() throws Exception {
		menu();
		Device.tap("パスワード変更");
		Device.enter(1, "pass1234");
		Device.enter(2, "newpass1");
		Device.enter(3, "newpass1");
		Device.tap("変更する");
		assertShows("パスワードを変更しました。");
		// The server keeps only the SHA-1 hex of the password, so the check hashes the new one the
		// same way.
		assertEquals(InputValidator.sha1Hex("newpass1"), card().pwdHash);
		Device.tap("OK");
		assertShows("cell 2");
	}

	@Test
	public void passwordChangeRefusalsStayOnTheForm() throws Exception {
		menu();
		Device.tap("パスワード変更");
		Device.enter(1, "wrongpw1");
		Device.enter(2, "newpass1");
		Device.enter(3, "newpass1");
		Device.tap("変更する");
		assertShows("現在のパスワードが正しくありません。(KZMZ02)");
		Device.tap("OK");
		// Device.screen shows input fields in braces, as the checks in personalDataChange show, so
		// {} is an input field left empty after the refusal.
		assertShows("新しいﾊﾟｽﾜｰﾄﾞ（確認用）", "{}");
		Device.enter(1, "pass1234");
		Device.enter(2, "newpass1");
		Device.enter(3, "newpass2");
		Device.tap("変更する");
		assertShows("(KMMZ29)");
		Device.tap("OK");
		assertShows("変更する");
		// Both refusals leave the stored hash unchanged at the old password's.
		assertEquals(InputValidator.sha1Hex("pass1234"), card().pwdHash);
	}

	@Test
	public void personalDataChange() throws Exception {
		menu();
		Device.tap("登録情報の変更");
		assertShows("{和音}", "{19800101}", "{taro@example.com}");
		Device.enter(6, "09011112222");
		// Choosing item 1 of the first spinner is what appears as 受け取らない on the confirmation
		// screen and is stored as mailPermit 00.
		Device.choose(1, 1);
		Device.tap("次へ");
		assertShows("変更する内容を確認してください。", "1980/01/01", "09011112222", "受け取らない");
		Device.tap("変更する");
		assertShows("登録情報を変更しました。");
		assertEquals("09011112222", card().tel);
		assertEquals("00", card().mailPermit);
		Device.tap("OK");
		// The reply's user_inf is what the form shows next time.
		Device.tap("cell 2");
		Device.tap("登録情報の変更");
		assertShows("{09011112222}", "受け取らない");
	}

	@Test
	public void personalDataBirthdayChecks() throws Exception {
		menu();
		Device.tap("登録情報の変更");
		// A bare year is refused with KMMZ0C, and the form keeps the text that was typed.
		Device.enter(5, "1980");
		Device.tap("次へ");
		assertShows("(KMMZ0C)");
		Device.tap("OK");
		assertShows("変更する登録情報を入力してください。", "{1980}");
		// A minor needs a guardian (KMG008), then goes on to the confirmation.
		Device.enter(5, "20150101");
		Device.tap("次へ");
		assertShows("保護者の情報を入力してください。");
		Device.enter(1, "和音");
		Device.enter(2, "花子");
		Device.enter(3, "ワオン");
		Device.enter(4, "ハナコ");
		Device.choose(1, 2);
		Device.tap("保護者の情報を登録");
		assertShows("変更する内容を確認してください。", "2015/01/01");
		Device.tap("変更する");
		assertShows("登録情報を変更しました。");
		assertEquals("20150101", card().birthday);
	}

	@Test
	public void balanceLimitRaise() throws Exception {
		menu();
		Device.tap("残高上限の変更");
		Device.tap("残高上限変更の規約");
		// Device.opened gives the URL the terms link sent to the browser.
		assertEquals("http://127.0.0.1:18080/limit_rule1.html", Device.opened());
		Device.tap("同意する");
		assertShows("現在WAON上限額", "50,000円", "変更後WAON上限額", "100,000円");
		Device.tap("申し込む");
		assertShows("残高上限の変更を受け付けました。");
		// Only the balance limit rises, from 50,000 to 100,000; the charge limit stays at 50,000.
		assertEquals(100000, card().balanceLimit);
		assertEquals(50000, card().chargeLimit);
		// already raised: refused
		Device.tap("OK");
		Device.tap("cell 2");
		Device.tap("残高上限の変更");
		assertShows("上限額は既に引き上げられています。(KZMZ04)");
	}

	@Test
	public void modelChangePassword() throws Exception {
		menu();
		Device.tap("機種変更の準備");
		Device.tap("機種変更の説明を見る");
		assertShows("機種変更について");
		back();
		Device.tap("登録情報を確認する＞");
		assertShows("■ご本人さま情報の確認", "ワオン　タロウ", "1980/01/01", "09000000000");
		Device.tap("確認して戻る");
		Device.tap("機種変更の手続きへ");
		assertShows("機種変更用パスワードを発行しますか。", "5,000");
		Device.tap("パスワードを発行");
		String pwd = card().modelChngPwd;
		assertNotNull(pwd);
		// The password is shown in groups of three, three and the rest, e.g. ABCDEFGHI as
		// ABC-DEF-GHI.
		assertShows(pwd.substring(0, 3) + "-" + pwd.substring(3, 6) + "-" + pwd.substring(6));
		// Kept encrypted with the card's keys, not as plain text.
		byte[] stored = SecureFileStore.loadData();
		// ISO-8859-1 maps every byte to one character, so this scans the raw stored bytes for the
		// plain password.
		assertFalse(new String(stored, "ISO-8859-1").contains(pwd));
		assertEquals(pwd, SecureFileStore.decrypt(stored, FelicaCard.containerIssueInfo, FelicaCard.idm));
		Device.tap("データを消して終了");
		// This exit deletes the stored data, while アプリを終了 in the next test ends the app and keeps
		// it.
		assertFalse(SecureFileStore.hasData());
		assertTrue(Device.controller.get().isFinishing());
	}

	@Test
	public void modelChangeFromMainMenuLinkKeepsPasswordOnExit() throws Exception {
		start();
		Device.tap("こちら");
		login("pass1234");
		Device.tap("機種変更の手続きへ");
		Device.tap("パスワードを発行");
		assertShows("機種変更反映用ﾊﾟｽﾜｰﾄﾞ");
		Device.tap("アプリを終了");
		assertTrue(SecureFileStore.hasData());
		assertTrue(Device.controller.get().isFinishing());
	}

	@Test
	public void cardReissue() throws Exception {
		// the card the sample member lost: 3,000 yen and 300 points on the centre
		menu();
		Device.tap("カードの再発行");
		Device.tap("再発行の説明を見る");
		assertShows("WAONの再発行について");
		back();
		Device.tap("旧カードから再発行");
		// a card in use, not reported lost, is refused even with its owner's data
		reissueForm(CentreServer.JMB_CARD, "和音", "花子", "ワオン", "ハナコ", "19850505");
		Device.tap("再発行を申し込む");
		assertShows("紛失の届けがないWAONは再発行できません。(KZMZ04)");
		Device.tap("OK");
		back();
		// LOST_CARD with the sample member's own name and birthday is accepted, and its number and
		// owner are repeated on the confirmation.
		reissueForm(CentreServer.LOST_CARD, "和音", "太郎", "ワオン", "タロウ", "19800101");
		assertShows("旧WAON番号:", CentreServer.LOST_CARD, "和音　太郎", "1980/01/01");
		Device.tap("再発行を申し込む");
		assertShows("カードの再発行を受け付けました。");
		assertEquals(CentreServer.LOST_CARD, card().reissueFrom);
		Device.tap("OK");
		Device.tap("cell 2");
		Device.tap("カードの再発行");
		Device.tap("残高を移行する");
		assertShows("移行する残高を確認してください。", "3,000");
		Device.tap("実行する");
		assertShows("残高を移行しました。");
		// After the transfer the lost card's record is gone from the server, while the refused JMB
		// card's record remains.
		assertNull(Device.server.card(CentreServer.LOST_CARD));
		assertNotNull(Device.server.card(CentreServer.JMB_CARD));
		assertEquals(1500, card().points);
	}

	/** Fills the reissue form (KMG710) with the old card's number and owner data, and goes on. */
	private static void reissueForm(String... fields) throws Exception {
		// Values go into fields 1, 2, … in order: card number, family and given name, their kana,
		// then birth date.
		for (int i = 0; i < fields.length; i++) {
			Device.enter(i + 1, fields[i]);
		}
		Device.tap("次へ");
	}

	@Test
	public void reissueBeyondBalanceLimitStays() throws Exception {
		menu();
		// The lost card is given an image holding 46,000 and is marked as the reissue source
		// directly, so the test skips the application step.
		Device.server.card(CentreServer.LOST_CARD).icInfo = CentreServer.lastImage(46000, 0, 0);
		card().reissueFrom = CentreServer.LOST_CARD;
		Device.tap("カードの再発行");
		Device.tap("残高を移行する");
		assertShows("46,000");
		// The card holds 5,000 yen; with 46,000 more it would pass the 50,000 limit.
		Device.tap("実行する");
		// 5,000 on the card plus 46,000 makes 51,000, above the 50,000 limit, so the transfer is
		// refused and the lost card's record stays.
		assertShows("(KMMZ40)");
		Device.tap("OK");
		assertShows("移行する残高を確認してください。");
		assertNotNull(Device.server.card(CentreServer.LOST_CARD));
	}

	@Test
	public void leaving() throws Exception {
		menu();
		Device.tap("退会");
		assertShows("退会の手続きについての説明です。");
		Device.tap("次へ");
		assertShows("退会すると残高とポイントは使えなくなります。");
		Device.tap("退会する");
		assertShows("退会の手続きが終わりました。");
		assertNull(card());
	}

	@Test
	public void leavingFromLeaveScreen() throws Exception {
		// This card image starts the app on the screen for a card that can't be used now, not on
		// the main menu.
		Device.start("stubs/card/incomplete.card");
		assertShows("このカードは今は使えない状態です。");
		Device.tap("退会の手続きへ");
		assertShows("このカードは退会の手続きが必要です。");
		Device.tap("次へ");
		assertShows("退会すると元に戻せません。");
		Device.tap("退会する");
		assertShows("退会の手続きが終わりました。");
		assertNull(card());
		// start-up's LEAVE screen has returned: the app ends
		Device.tap("OK");
		assertTrue(Device.controller.get().isFinishing());
	}

	@Test
	public void campaigns() throws Exception {
		menu();
		Device.tap("キャンペーン情報");
		assertShows("開催中のキャンペーンです。", "WAONチャージキャンペーン", "WAONポイント2倍デー");
		// The JMB campaign is left out of this list.
		assertNotShown("JMBマイル積算キャンペーン");
		Device.tap("詳しく見る");
		assertEquals("http://127.0.0.1:18080/campaign/waon.html", Device.opened());
		Device.tap("戻る");
		assertShows("パスワード変更");
	}

	@Test
	public void campaignsFromMainMenuTelop() throws Exception {
		start();
		// The main-menu telop joins the campaign names with a full-width slash and opens the same
		// campaign screen as the menu button.
		Device.tap("WAONチャージキャンペーン　／　WAONポイント2倍デー");
		assertShows("開催中のキャンペーンです。", "WAONポイント2倍デー", "詳しく見る");
	}

	@Test
	public void versionInfo() throws Exception {
		menu();
		Device.tap("アプリのバージョン");
		assertShows("ﾓﾊﾞｲﾙWAONﾊﾞｰｼﾞｮﾝ", "x02.26.00");
		Device.tap("メニューへ戻る");
		assertShows("cell 2");
	}

	@Test
	public void passwordResetFromLogin() throws Exception {
		start();
		Device.tap("cell 2");
		Device.tap("ﾊﾟｽﾜｰﾄﾞをお忘れの方");
		Device.enter(1, "19800101");
		Device.enter(2, "09099999999");
		Device.tap("次へ");
		// A phone number that doesn't match the member is refused; only field 2 is typed again, so
		// the birth date entered earlier stays in field 1.
		assertShows("(KZMZ03)");
		Device.tap("OK");
		assertShows("本人確認のため生年月日と電話番号を入力してください。");
		Device.enter(2, "09000000000");
		Device.tap("次へ");
		Device.enter(1, "newpass1");
		Device.enter(2, "newpass1");
		Device.tap("パスワードを設定");
		assertShows("新しいパスワードを設定しました。");
		Device.tap("OK");
		Device.tap("cell 2");
		login("newpass1");
		assertShows("パスワード変更");
	}

	@Test
	public void passwordResetFromHelpMenu() throws Exception {
		start();
		Device.tap("cell 5");
		Device.tap("パスワードを忘れた方");
		Device.enter(1, "19800101");
		Device.enter(2, "09000000000");
		Device.tap("次へ");
		Device.enter(1, "newpass1");
		Device.enter(2, "newpass2");
		Device.tap("パスワードを設定");
		// Two different new passwords are refused with KMMZ0Q before anything is sent.
		assertShows("(KMMZ0Q)");
		Device.tap("OK");
		Device.enter(1, "newpass1");
		Device.enter(2, "newpass1");
		Device.tap("パスワードを設定");
		assertShows("パスワードを再設定しました。");
		assertEquals(InputValidator.sha1Hex("newpass1"), card().pwdHash);
	}
}
