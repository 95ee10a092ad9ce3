package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static waon.app.Device.assertShows;

import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

import centre.CentreServer;

/**
 * Registration (jobs 1, 4, 5, 6): the start screen of a card not yet registered, a new card, a
 * JMB card, the takeover after a phone change, the stored model-change password, the LEAVE screen
 * and the JMB link prompt of start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private static final String NEW_CARD = "0000000000000000";
	private static final String SAMPLE = "stubs/card/sample.card";
	private static final String UNREGISTERED = "stubs/card/unregistered.card";

	/** A card file made from another with one text replaced. */
	private static String card(String base, String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(base)), StandardCharsets.UTF_8);
		assertTrue(text.contains(from));
		Path f = Files.createTempFile("card", ".card");
		f.toFile().deleteOnExit();
		Files.write(f, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return f.toString();
	}

	/** The sample card with FelicaCard.cardKind (block 67CB:1 byte 12) set to the given hex. */
	private static String kind(String hex) throws Exception {
		return card(SAMPLE, "00 00 00 00 44 51  # bytes3-5", "00 00 " + hex + " 00 44 51  # bytes3-5");
	}

	/**
	 * The sample card without its key line and number: the WAON area of a new phone, not issued
	 * (key version 8002).
	 */
	private static String noKey() throws Exception {
		String blank = card(SAMPLE, "69 00 12 34", "00 00 00 00");
		return card(card(blank, "67CF:1:cyclic:56 78 90 12", "67CF:1:cyclic:00 00 00 00"), "key=67C1:0001", "");
	}

	private static void notSee(String text) {
		String s = Device.screen();
		assertFalse("unexpected " + text + " on:\n" + s, s.contains(text));
	}

	/** Shows the message and taps OK, which must lead back to a screen showing back. */
	private static void message(String text, String back) throws Exception {
		assertShows(text);
		Device.tap("OK");
		assertShows(back);
	}

	/** Fills the input form KMG001 (or its JMB form) in field order. */
	private static void form(String... values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				Device.enter(i + 1, values[i]);
			}
		}
	}

	/** Taps the link and returns the address of the page it opened. */
	private static String opened(String link) throws Exception {
		Device.tap(link);
		return Device.opened();
	}

	private static void toNewCardForm() throws Exception {
		Device.start(UNREGISTERED);
		Device.tap("WAONを新規登録");
		// Rule link n opens WEB_ACS_SERVICE_RULE_URLn.
		assertEquals(app.felica.AreaDataStore.getItemString("WEB_ACS_SERVICE_RULE_URL2"), opened("個人情報の取り扱い"));
		Device.tap("同意する");
		assertShows("WAONの登録情報を入力してください。");
	}

	@Test
	public void newCardIsRegisteredAndStartupGoesOnToTheMainMenu() throws Exception {
		toNewCardForm();
		form("和音", "花子", "ワオン", "ハナコ", "19800102", "09011112222", "hana@example.com", "abcd1234",
				"abcd1234");
		Device.tap("次へ");
		assertShows("1980/01/02");
		assertShows("********");
		Device.tap("この内容で確定");
		assertShows("WAONの登録が終わりました。");
		assertShows(NEW_CARD);
		CentreServer.Card c = Device.server.card(NEW_CARD);
		assertEquals("花子", c.knjName);
		assertEquals("ハナコ", c.kanaName);
		assertEquals("01", c.mailPermit);
		assertNotNull(c.securityCd);
		assertEquals(app.felica.InputValidator.sha1Hex("abcd1234"), c.pwdHash);
		Device.tap("メニューへ戻る");
		assertShows("機種変更をお考えの方は");
	}

	@Test
	public void inputFormChecksStayOnTheFormAndAMinorNeedsAGuardian() throws Exception {
		toNewCardForm();
		Device.tap("次へ");
		message("漢字の姓を入力してください。(KMMZ01)", "WAONの登録情報を入力してください。");
		form("和音", "花子", "ﾜｵﾝ", "ハナコ", "19800102", "09011112222", "hana@example.com", "abcd1234", "abcd1234");
		Device.tap("次へ");
		message("(KMMZ0T)", "{和音}");
		form(null, null, "ワオン", null, "19801302", null, null, "abcd1234", "abcd1234");
		Device.tap("次へ");
		message("(KMMZ0F)", "{19801302}");
		form(null, null, null, null, "19800102", null, null, "abcd1234", "abcd9999");
		Device.tap("次へ");
		message("パスワードと確認用のパスワードが一致しません。(KMMZ0Q)", "{19800102}");
		// The password boxes are emptied after each try.
		assertEquals("", ((EditText) Device.nth(EditText.class, 8)).getText().toString());
		// Show/hide password switches both password boxes.
		EditText pwd = (EditText) Device.nth(EditText.class, 8);
		assertTrue((pwd.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		Device.choose(2, "パスワードを表示する");
		assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				((EditText) Device.nth(EditText.class, 9)).getInputType() & InputType.TYPE_MASK_VARIATION);
		// Mail permit "受け取らない" is sent as "00".
		Device.choose(1, 1);
		String minor = (Calendar.getInstance().get(Calendar.YEAR) - 10) + "0101";
		form(null, null, null, null, minor, null, null, "abcd1234", "abcd1234");
		Device.tap("次へ");
		assertShows("保護者の情報を入力してください。");
		form("和音", "太郎", "ワオン", "タロウ");
		Device.tap("保護者の情報を登録");
		message("続柄を選んでください。(KMMZ6U)", "保護者の情報を入力してください。");
		Device.choose(1, 1);
		Device.tap("保護者の情報を登録");
		assertShows(minor.substring(0, 4) + "/01/01");
		assertShows("受け取らない");
		Device.tap("この内容で確定");
		assertShows("WAONの登録が終わりました。");
		assertEquals("00", Device.server.card(NEW_CARD).mailPermit);
	}

	@Test
	public void jmbCardIsPrefilledRegisteredAndLinked() throws Exception {
		Device.start(UNREGISTERED);
		Device.tap("JMB WAONを新規登録");
		assertShows("JMB WAON会員規約");
		Device.tap("同意する");
		assertShows("JMB番号とJMBのパスワードを入力してください。");
		form("12345", "abcd");
		Device.tap("次へ");
		message("JMB番号の桁数が正しくありません。(KMMZ6C)", "JMB番号とJMBのパスワードを入力してください。");
		// 01140 refuses a wrong password and a number no JMB member has.
		for (String[] refused : new String[][] { { "1234567", "wxyz" }, { "1234568", "abcd" } }) {
			form(refused);
			Device.tap("次へ");
			message("JMB番号またはJMBのパスワードが正しくありません。(KZMZ03)", "JMB番号とJMBのパスワードを入力してください。");
		}
		form("1234567", CentreServer.JMB_PASSWORD);
		Device.tap("次へ");
		// 01140 prefills the form from the JMB member; the 7-digit number got its "00".
		assertShows("JMB WAONの登録情報を入力してください。");
		assertShows("{ワオン}");
		assertShows("{taro@example.com}");
		form(null, null, null, null, null, null, null, "abcd1234", "abcd1234");
		Device.tap("次へ");
		assertShows("001234567");
		Device.tap("この内容で確定");
		assertShows("JMB WAONの登録が終わりました。");
		assertShows("001234567");
		CentreServer.Card c = Device.server.card(NEW_CARD);
		assertEquals("03", c.type);
		assertEquals("001234567", c.jmbNo);
		Device.tap("メニューへ戻る");
		assertShows("機種変更をお考えの方は");
	}

	@Test
	public void refusedJmbLinkCancelsTheRegistrationWith20150() throws Exception {
		// the JMB number of the JMB WAON member, linked to that member's card
		Device.start(UNREGISTERED);
		Device.tap("JMB WAONを新規登録");
		Device.tap("同意する");
		form(CentreServer.JMB_NO_LINKED, CentreServer.JMB_PASSWORD);
		Device.tap("次へ");
		assertShows("{ハナコ}");
		form(null, null, null, null, null, null, null, "abcd1234", "abcd1234");
		Device.tap("次へ");
		Device.tap("この内容で確定");
		// 01160 answers link state 3; going on sends 20150, which removes the new record.
		assertShows("このJMB番号は他のWAONと連携しています。(KZMZ04)");
		Device.tap("はい");
		assertShows("JMBとの連携を取り消しました。");
		assertNull(Device.server.card(NEW_CARD));
		// still no member: the start screen again
		Device.tap("OK");
		assertShows("モバイルWAONへようこそ。");
	}

	// The registration's FeliCa session must leave the card as the centre expects: the stand-in,
	// which writes nothing, expects an area not issued yet. On a card already issued it fails.
	@Test
	public void registrationSessionThatLeavesTheCardUnexpectedEndsTheApp() throws Exception {
		Device.start(card(UNREGISTERED, "issue=00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F",
				"issue=00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\nkey=67C1:0001"));
		Device.tap("WAONを新規登録");
		Device.tap("同意する");
		form("和音", "花子", "ワオン", "ハナコ", "19800102", "09011112222", "hana@example.com", "abcd1234", "abcd1234");
		Device.tap("次へ");
		Device.tap("この内容で確定");
		assertShows("(KMMZ2X)");
		Device.tap("OK");
		assertTrue(Device.controller.get().isFinishing());
	}

	@Test
	public void takeoverMovesTheOldRecordToThisCard() throws Exception {
		// A new phone whose WAON area is not issued yet: key version 8002 and no stored password
		// lead to the start screen.
		// The old phone's record: the sample member issued the model-change password ABC123XYZ.
		Device.start(noKey());
		CentreServer.Card old = Device.server.card(Device.SAMPLE_CARD);
		Device.tap("機種変更の引き継ぎ");
		assertShows("機種変更前の情報を入力してください。");
		form("abc", "123", "xy", "ワオン", "タロウ", "19800101", "09000000000");
		Device.tap("次へ");
		message("機種変更用パスワードの桁数が正しくありません。(KMMZ2I)", "機種変更前の情報を入力してください。");
		form(null, null, "xyz", null, null, "19800102");
		Device.tap("次へ");
		message("(KZMZ03)", "機種変更前の情報を入力してください。");
		form(null, null, null, null, null, "19800101");
		Device.tap("次へ");
		assertShows("引き継ぐWAONの残高とポイントです。");
		assertShows("5,000");
		assertShows("155ﾎﾟｲﾝﾄ");
		Device.tap("データを引き継ぐ");
		assertShows("機種変更前のデータを引き継ぎました。");
		assertEquals(old, Device.server.card(NEW_CARD));
		assertNull(Device.server.card(Device.SAMPLE_CARD));
		assertNull(old.modelChngPwd);
		Device.tap("OK");
		assertShows("機種変更をお考えの方は");
		// the centre's points were fetched for the main menu (32110)
		assertEquals("¥5,000 P1,200 P155", Device.figures());
	}

	@Test
	public void storedModelChangePasswordIsShownAtStartup() throws Exception {
		Device.start(SAMPLE);
		Device.tap("こちら");
		Device.enter(1, CentreServer.SAMPLE_PASSWORD);
		Device.tap("ﾛｸﾞｲﾝ");
		Device.tap("機種変更の手続きへ");
		Device.tap("パスワードを発行");
		String pwd = Device.server.card(Device.SAMPLE_CARD).modelChngPwd;
		String shown = pwd.substring(0, 3) + "-" + pwd.substring(3, 6) + "-" + pwd.substring(6);
		assertShows(shown);
		// The WAON area is gone after the change (key version 8002): start-up shows KMG412.
		Device.start(noKey());
		assertShows("機種変更用パスワードを発行しました。");
		assertShows(shown);
		Device.tap("データを消して終了");
		assertTrue(Device.controller.get().isFinishing());
		Device.start(noKey());
		assertShows("モバイルWAONへようこそ。");
	}

	@Test
	public void incompleteCardShowsTheLeaveScreen() throws Exception {
		Device.start("stubs/card/incomplete.card");
		assertShows("このカードは今は使えない状態です。");
		assertShows("[退会の手続きへ]");
	}

	@Test
	public void startScreenHidesButtonsByCardStateAndOpensTheHandlingLink() throws Exception {
		// cardKind mode 00100: new registration hidden.
		Device.start(kind("84"));
		assertShows("[機種変更の引き継ぎ]");
		notSee("WAONを新規登録");
		// cardKind mode 00001: takeover hidden.
		Device.start(kind("81"));
		assertShows("[WAONを新規登録]");
		assertShows("[JMB WAONを新規登録]");
		notSee("機種変更の引き継ぎ");
		assertEquals(app.felica.AreaDataStore.getItemString("HANDLING_URL_ANDROID_STR"), opened("ご利用方法"));
		assertShows("[ご利用方法]");
	}

	@Test
	public void linkPromptRunsTheOnlineSessionAndLinksTheJmbNumber() throws Exception {
		// cardKind mode 10011 (JMB link waiting): yes runs JMBNO_REGIST (01160).
		Device.start(kind("93"));
		Device.server.card(Device.SAMPLE_CARD).jmbNo = "007654321";
		assertShows("(KMMZ2S)");
		Device.tap("はい");
		assertShows("JMB WAONの登録が終わりました。");
		assertShows("007654321");
		Device.tap("メニューへ戻る");
		assertShows("機種変更をお考えの方は");
		// No mode: yes sends 99130, whose FeliCa session leaves the card as expect_ic_info says.
		Device.start(kind("80"));
		Device.tap("はい");
		message("カード情報を更新しました。", "機種変更をお考えの方は");
		// Declining ends the app only in mode 10011.
		Device.start(kind("80"));
		Device.tap("いいえ");
		assertShows("機種変更をお考えの方は");
		// Mode 10011 with no JMB number on the record: 01160 is refused until the user gives up.
		Device.start(kind("93"));
		Device.tap("はい");
		assertShows("連携を待っているJMB番号がありません。(KZMZ04)");
		Device.tap("いいえ");
		assertTrue(Device.controller.get().isFinishing());
		Device.start(kind("93"));
		Device.tap("いいえ");
		assertTrue(Device.controller.get().isFinishing());
	}
}
