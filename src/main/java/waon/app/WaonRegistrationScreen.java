/*
 * Runs a chain of card registration screens on one Display subclass. The constructor maps a screen
 * name to a builder that lays out widgets, and onFocusIdle sends each selected widget id to the
 * handler for the current screenName. Handlers check input with InputValidator, send numbered
 * requests through IcCardClient with a SettingsHolder, read the reply from getLastResponse, and
 * open the next screen by constructing a new instance and calling execute. Static fields carry
 * entered values, securityCode, jmbNo, the hidden-button flags and modelChangeDone from one
 * instance to the next, so later screens depend on earlier ones having filled them. The
 * model-change path instead hands its values to the KMG401 instance through the Map constructor.
 */
package waon.app;

import app.felica.AreaDataStore;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.SettingsHolder;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * ＷＡＯＮカード情報登録モジュール
 */
public class WaonRegistrationScreen extends Display {
	// 機種変更引き継ぎ完了フラグ(trueの場合、待受画面へ戻す)
	private static boolean modelChangeDone = false;
	
	// セキュリティコード(01120,01150,01160レスポンスから設定)
	private static String securityCode;
	
	// JMB番号(01160レスポンスから設定)
	private static String jmbNo;
	
	// 画面間で保持する入力値
	private static String[] inputFields;
	
	// 7桁のJMB番号に付加する先頭文字列
	private static String jmbPrefix = "00";

	// サービス登録状態([0]:機種変更ボタン非表示 [1]:新規登録ボタン非表示)
	private static boolean[] buttonsHidden = new boolean[2];
	
	// 画面遷移時のパラメータを保持
	private Map<String, String> paramMap = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param sName 画面ＩＤ
	 */
	public WaonRegistrationScreen(String sName) {
		// super receives the raw name, while screenName below turns START into KMGZ00 so that
		// onFocusIdle sends this screen's selections to handleTopMenuKey.
		super(sName);
		// プログラムによる画面遷移時の画面名を設定
		if(sName == "START") {
			screenName = "KMGZ00";
		}
		else {
			screenName = sName;
		}
		// These are separate if statements, but screenName holds one value, so at most one builder
		// or action runs per construction.
		if(screenName == "KMG000") {
			// サービス説明画面
			showServiceIntro();
		}
		if(screenName == "KMG001") {
			// 登録情報入力画面
			showInputForm();
		}
		// inputFields must already hold 11 entries at this point, created by showInputForm or
		// lookupJmbInfo and filled by onInputConfirm; showConfirmation reads indexes 0 to 8, and
		// 10 for type 03.
		if(screenName == "KMG002") {
			// 入力情報確認画面
			showConfirmation(inputFields);
		}
		if(screenName == "KMG003") {
			// 登録完了画面
			showRegistrationComplete(securityCode);
		}
		if(screenName == "KMG004") {
			// JMB番号入力画面
			showJmbScreen(securityCode);
		}
		if(screenName == "KMG008") {
			// 保護者情報入力画面
			showGuardianForm();
		}
		if(screenName == "KMG400") {
			// 機種変更情報入力画面
			showModelChangeForm();
		}
		if(screenName == "KMG402") {
			// 機種変更引き継ぎ完了メッセージ表示
			modelChangeDone = true;
			// modelChangeDone stays true after this message. The next selection on the top screen,
			// other than id 4, then checks the card and exits to standby.
			new MessageDialog(100, screenName).execute();
			// Refreshes server data and reloads the point balance once the transfer request has
			// succeeded and the message has been run.
			App.updateFromServer(false, true);
			InputValidator.loadPointBalance(true);
		}
		if(screenName == "KMGZ00") {
			showTopMenu();
		}
		// JMBNO_REGIST builds no widgets: registerJmbLink sends its requests from inside the
		// constructor and opens the completion screen itself, which is why submitRegistration
		// creates this instance without calling execute.
		if(screenName == "JMBNO_REGIST") {
			// JMB連携登録
			registerJmbLink();
		}
	}
	
	/**
	 * Only KMG401 builds a layout through this constructor. The map from submitModelChange holds
	 * the five values sent in 18110 plus waon_bl, waon_point_bl and ap_type from its reply, and
	 * submitModelTransfer resends the first five.
	 */
	public WaonRegistrationScreen(String sName, Map<String, String> sMap) {
		super(sName);
		// 画面遷移時に取得したパラメータを保持
		paramMap = sMap;
		
		if(sName == "KMG401") {
			showOldBalance();
		}
	}

	/**
	 * 情報確認画面処理
	 * 
	 * @param infoData 情報配列
	 */
	private void showConfirmation(String[] infoData) {
		// Stores the array back into the static field; when called from the constructor it is the
		// same array.
		inputFields = infoData;

		int cx = 0;
		String tmp = "";
		// max is the label width plus 20 and serves as the x position of every value column;
		// textWidth is what remains, less an 8 margin. If the label measures 80, values start at x
		// 100 and get the content width minus 108.
		int max = measureText("\u6f22\u5b57\u6c0f\u540d:") + 20;
		int textWidth = getContentWidthDp() - max - 8;

		// 漢字氏名
		addText("\u6f22\u5b57\u6c0f\u540d:", cx, 0);
		// addScrollingText and addText return the height they used, so ly keeps the y position of
		// the next row. Family and given names are joined by the U+3000 ideographic space.
		int ly = addScrollingText(
				inputFields[0].concat("\u3000" + inputFields[1]),
				max,
				0,
				textWidth);
		
		// カナ氏名
		addText("\u30ab\u30ca\u6c0f\u540d:", cx, ly);
		ly += addScrollingText(
				inputFields[2].concat("\u3000" + inputFields[3]),
				max,
				ly,
				textWidth);
		
		// 生年月日
		tmp = inputFields[4].substring(0, 4) + '/' + inputFields[4].substring(4, 6) + '/' + inputFields[4].substring(6, 8);
		addText("\u751f\u5e74\u6708\u65e5:", cx, ly);
		ly += addText(tmp, max, ly);

		// 電話番号
		addText("\u96fb\u8a71\u756a\u53f7:", cx, ly);
		ly += addText(inputFields[5], max, ly);

		// メールアドレス
		ly += addText("\uff92\uff70\uff99\uff71\uff84\uff9e\uff9a\uff7d:", cx, ly);
		
		tmp = " " + inputFields[6];
		ly += addScrollingText(
				tmp,
				cx, ly,
				getContentWidthDp()-8
		);
		
		// お得な情報の配信設定
		String permitKey = "";
		// inputFields[7] holds the value picked in showInputForm's spinner. Only 1 or 0 pick a
		// label from AreaDataStore; any other value shows an empty row.
		if (inputFields[7].equalsIgnoreCase("1")) {
			permitKey = "MAIL_PERMITOK_STR";
			tmp = AreaDataStore.getItemString(permitKey);
		}
		else if (inputFields[7].equalsIgnoreCase("0")) {
			permitKey = "MAIL_PERMITNG_STR";
			tmp = AreaDataStore.getItemString(permitKey);
		}
		else {
			tmp = "";
		}
		addText("\u304a\u5f97\u306a\u60c5\u5831:", cx, ly);
		// This row measures its own label for its x position instead of using max.
		ly += addText(tmp, measureText("\u304a\u5f97\u306a\u60c5\u5831:") + 20, ly);
		
		// 暗証番号は伏字で表示
		tmp = "";
		// One asterisk per character, so a 4-character PIN shows as four asterisks and its length
		// is the only thing revealed.
		for (int i = 0; i < inputFields[8].length(); i++) {
			tmp += "*";
		}
		addText("\uff8a\uff9f\uff7d\uff9c\uff70\uff84\uff9e :", cx, ly);
		ly += addText(tmp, max, ly);
		
		// JMBサービス時はJMB番号表示
		if (InputValidator.registType == "03") {
			// inputFields[10] is filled by lookupJmbInfo from the 01140 reply; onInputConfirm
			// never overwrites it.
			addText("JMB\u756a\u53f7:", cx, ly);
			ly += addText(inputFields[10], max , ly);
		}

		// サービス注意事項
		ly += 25;
		// The notes image depends on registType, set by handleTopMenuKey; a type other than 02 or
		// 03 shows none.
		if (InputValidator.registType == "02") {
			ly += addImageOrResource("KDFS02", cx, ly);
		}
		else if (InputValidator.registType == "03") {
			ly += addImageOrResource("KDFSZ6", cx, ly);
		}
		ly += 25;
		
		// 登録確定ボタン
		addHalfButton(1, "KDFC00", "KDFC01", "", getContentWidthDp() / 2, ly);
		
		// 登録中止ボタン
		addBottomButton(0, "KDFM0I", "KDFM0J", "");
		
		// Initial focus goes to the confirm button, id 1; submitRegistration treats id 1 as send
		// and id 0 as cancel.
		focusId = 1;
		// ソフトキーを設定する。
		setSoftKeys("\u623b\u308b", "");

	}

	/**
	 * 登録完了画面(WAON番号、JMB番号表示)
	 */
	private void showRegistrationComplete(String securityCode) {
		// ly and cx lay out rows top to bottom, as in the other builders.
		int ly = 0;
		int cx = 0;
		// カードチェック
		if (FelicaCard.checkCard() == 8001) {
			// When FelicaCard.checkCard returns 8001, the fatal error message is shown and the
			// method returns before adding any widget.
			InputValidator.showFatalError("\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)");
			return;
		}
		
		// Type 02 focuses the back button, id 0. Type 03 focuses id 1, the download button, which
		// is only added further down when the download URL item is set.
		if (InputValidator.registType == "02") {
			// ＷＡＯＮ説明
			ly = addImageOrResource("KDFS03", cx, 0);
			focusId = 0;
		}
		else if (InputValidator.registType == "03") {
			// ＪＭＢ説明
			ly = addImageOrResource("KDFSZ3", cx, 0);
			focusId = 1;
		}
		
		ly += 25;
		addText("WAON\u756a\u53f7", cx, ly);
		ly += 25;
		// The card id is indented to x 10 under its label, and ly moves down a fixed 25 per row.
		addText(FelicaCard.cardId, 10, ly);
		ly += 25;
		
		// JALの場合、JMB番号表示
		if (InputValidator.registType == "03") {
			// jmbNo comes from the 01160 reply handled in registerJmbLink.
			ly += addText("JMB\u756a\u53f7", cx, ly);
			addText(jmbNo, 10, ly);
			
			String appDownloadUrl = AreaDataStore.getItemString("JAL_APL_DL_URL");
			if (appDownloadUrl != null && !"".equals(appDownloadUrl)) {
				// ＪＡＬアプリダウンロード
				addBottomButton(1, "KDFMaE", "KDFMaF", "");
			}
		}
		
		// 戻るボタン
		addBottomButton(0, "KDFM00", "KDFM01", "");
		
		// ソフトキーを設定する。
		setSoftKeys("\uff92\uff86\uff6d\uff70", "");
	}
	
	/**
	 * サービス説明画面の選択処理
	 *
	 * @param id  id
	 */
	private void handleServiceIntroKey(int id) {
		// Ids 0 and 2 both return. Id 1 opens KMG001 for type 02 or KMG004 for type 03. Ids from 3
		// up are the rule links added by showServiceIntro.
		if(id == 0
		|| id == 2) {
			// メイン画面に戻る
			requestContinue();
		}
		else if(id == 1) {
			Display display = null;
			if (InputValidator.registType == "02") {
				display = new WaonRegistrationScreen("KMG001");
			}
			else if (InputValidator.registType == "03") {
				display = new WaonRegistrationScreen("KMG004");
			}
			if (display != null) {
				display.execute();
			}
		}
		else {
			// 各サービスリンク
			String target = null;
			if (InputValidator.registType == "02") {
				target = "WEB_ACS_SERVICE_RULE_URL";
			}
			else if (InputValidator.registType == "03") {
				target = "WEB_JAL_SERVICE_RULE_URL";
			}
			// The link id is turned back into the item key number, so id 3 with type 02 reads
			// WEB_ACS_SERVICE_RULE_URL1 and id 4 reads the key ending in 2.
			InputValidator.tryActivateApp(
					AreaDataStore.getItemString(
							target + (id - 2)
					)
			);
		}
	}
	
	/**
	 * 登録情報入力画面の選択処理
	 *
	 * @param id  id
	 */
	private void onInputConfirm(int id) {
		// Id 0 blanks every stored value, including index 10, before returning.
		if(id == 0) {
			// 入力値保持情報を初期化して戻る
			for(int i = 0; i < inputFields.length; i++){
				inputFields[i] = "";
			}
			requestContinue();
		}
		if(id == 1) {
			// 入力内容の取得
			for(int i = 0; i < 10; i++){
				inputFields[i] = getEditText(i + 2);
			}
			// パスワード欄をクリア
			setEditText(10, "");
			setEditText(11, "");
			
			// 入力チェック
			if (!InputValidator.isValidKanjiFamilyName(inputFields[0])) {
				return;
			}
			if (!InputValidator.isValidKanjiFirstName(inputFields[1])) {
				return;
			}
			if (!InputValidator.isValidKanaFamilyName(inputFields[2])) {
				return;
			}
			if (!InputValidator.isValidKanaFirstName(inputFields[3])) {
				return;
			}
			if (!InputValidator.isValidBirthday(inputFields[4])) {
				return;
			}
			if (!InputValidator.isValidShortPhoneNumber(inputFields[5])) {
				return;
			}
			if (!InputValidator.isValidMailAddress(inputFields[6])) {
				return;
			}
			if (!InputValidator.isValidNewPassword(inputFields[8], inputFields[9])) {
				return;
			}
			
			Display display;
			// An applicant under the minimum age goes to the guardian screen. That screen is built
			// in its constructor, which reads Display.message before setMessage runs on the next
			// line; handleGuardianInputKey reads it again later when choosing the next screen.
			if (!InputValidator.isOverMinimumAge(inputFields[4])) {
				// 保護者情報入力画面へ
				display = new WaonRegistrationScreen("KMG008");
				setMessage(screenName);
			}
			else {
				// 入力情報確認画面へ
				display = new WaonRegistrationScreen("KMG002");
			}
			display.execute();
			// Asks the runtime to collect garbage after the next screen's execute call returns.
			System.gc();
		}
	}
	
	/**
	 * JMB番号入力
	 *
	 * @param securityCode セキュリティコード
	 */
	private void showJmbScreen(String securityCode) {
		int ly = 0;
		int lx = 0;
		// Edit fields start at x 125 and fill the content width minus 133, leaving an 8 margin on
		// the right.
		int fieldWidth = getContentWidthDp() - 133;
		
		// ＪＭＢ番号
		ly = addImageOrResource("KDFS09", 0, 0);
		addText("JMB\u756a\u53f7", lx, ly);
		// Edit id 2 takes the number and edit id 3 the password; lookupJmbInfo reads them with
		// getEditText(2) and getEditText(3). Maximum lengths come from AreaDataStore.
		addEditText(2, "", 0, 1, 125, ly, fieldWidth, AreaDataStore.readIntItem("INCHK_JMB_NO_DIGIT_MAX"));
		ly += 25;
		
		// ＪＭＢパスワード
		addText("JMB\uff8a\uff9f\uff7d\uff9c\uff70\uff84\uff9e", lx, ly);
		ly += addEditText(3, "", 1, 1, 125, ly, fieldWidth, AreaDataStore.readIntItem("INCHK_JMB_PWD_DIGIT_MAX2"));
		
		// Spinner id 4 offers hide and show for the password, with values 0 and 1.
		addEditSpinner(4,
				new String[] {
				App.getAppContext().getString(R.string.hide_password),
				App.getAppContext().getString(R.string.show_password)
				},
				new String[] {
				"0",
				"1"
				},
				null, 1, 125, ly, fieldWidth, new boolean[] {true}, 1);
		
		// 登録実行ボタン
		addBottomButton(1, "KDFM0O", "KDFM0P", "");
		// 戻るボタン
		addBottomButton(0, "KDFM0I", "KDFM0J", "");
		
		// Initial focus goes to the number field, edit id 2.
		focusId = 2;
		// ソフトキーを設定する。
		setSoftKeys("\u623b\u308b", "");
	}
	
	/**
	 * ＷＡＯＮ情報登録
	 *
	 * @param id  id
	 */
	private void submitRegistration(int id) {
		
		// Only ids 1 and 0 act; the request is built from inputFields as filled by onInputConfirm
		// and, for type 03, lookupJmbInfo.
		if (id == 1) {
			// 登録実行ボタン
			SettingsHolder sendSettings = new SettingsHolder();
			sendSettings.putValue("knj_sname", inputFields[0]);
			sendSettings.putValue("knj_name", inputFields[1]);
			sendSettings.putValue("kana_sname", inputFields[2]);
			sendSettings.putValue("kana_name", inputFields[3]);
			sendSettings.putValue("birthday", inputFields[4]);
			sendSettings.putValue("tel_no", inputFields[5]);
			sendSettings.putValue("mail_add_mobile", inputFields[6]);
			// The spinner code gets a leading 0, so 1 is sent as 01 and 0 as 00.
			sendSettings.putValue("mail_permit", "0" + inputFields[7]);
			// Only the SHA-1 hex of the PIN is sent; the confirmation copy at index 9 is used for
			// validation only.
			sendSettings.putValue("pwd", InputValidator.sha1Hex(inputFields[8]));
			// The number from lookupJmbInfo is added only for type 03.
			if(InputValidator.registType == "03"){
			sendSettings.putValue("jmb_no", inputFields[10]);
			}

			// 設定
			int ret;
			sendSettings.setLockMessageKind(0);
			sendSettings.setRegistrationRequired(false);
			Hashtable<String, String> returns;
			// Type 02 sends 01120 and type 03 sends 01150, both through sendNoRetry.
			if(InputValidator.registType == "02"){
				// ＷＡＯＮ新規登録(01120)
				ret = IcCardClient.sendNoRetry("01120", sendSettings);
			}
			else if(InputValidator.registType == "03"){
				// ＷＡＯＮ新規登録(01150)
				ret = IcCardClient.sendNoRetry("01150", sendSettings);
			}
			else {
				ret = 0;
			}
	
			// Result 0 moves on, -1 ends the app, -2 clears modelChangeDone and exits. Any other
			// value matches no branch, so this screen stays open.
			if(ret == 0) {
				returns = IcCardClient.getLastResponse();
				// A reply without w_security_cd keeps the securityCode already stored.
				if(returns.get("w_security_cd") != null) {
					securityCode = returns.get("w_security_cd").toString();
				}
				if(InputValidator.registType == "02"){
					// 登録完了画面へ遷移
					new WaonRegistrationScreen("KMG003").execute();
				}
				else if(InputValidator.registType == "03"){
					// JMB連携登録はコンストラクタ内で行う
					new WaonRegistrationScreen("JMBNO_REGIST");
				}
			}
			else if(ret == -1) {
				// フェリカエラー処理
				App.finishApp();
			}
			else if(ret == -2) {
				// サービス落しメッセージ表示
				modelChangeDone = false;
				requestExit();
			}
		}
		else if (id == 0) {
			// 登録中止ボタン
			// メイン画面に戻る
			requestContinue();
		}
	}

	/**
	 * 登録完了画面の選択処理
	 *
	 * @param id  id
	 */
	private void handleCompletionKey(int id) {
		// Id 0 refreshes server data, sets the centre point text to a dash, runs the card check
		// and exits to standby. Id 1 opens the download URL item.
		if(id == 0) {
			App.updateFromServer(false, true);
			// テキスト初期化
			MainScreen.setCentrePointText("-");
			// カードチェック
			FelicaCard.checkCard();
			// 待受画面を表示する。
			requestExit();
		}
		else if(id == 1) {
			// ＪＡＬアプリダウンロード
			InputValidator.tryActivateApp(
					AreaDataStore.getItemString("JAL_APL_DL_URL")
			);
		}
	}
	
	/**
	 * JMB会員情報照会処理
	 *
	 * @param id  id
	 */
	private void lookupJmbInfo(int id) {
		
		// 入力値保持情報を初期化
		inputFields = new String[11];
		// inputFields is recreated as 11 blanks on every key, the back key included, so this
		// lookup always starts from empty values.
		int i = 0;
		for(i = 0;i < inputFields.length;i++){
			inputFields[i] = "";
		}
		
		if(id == 0) {
			// 戻るボタン クリック時
			// メイン画面に戻る
			requestContinue();
		}
		if(id == 1) {
			// 登録処理ボタンクリック時
			String[] value = new String[2];
			
			// 入力内容の取得
			for(i = 0;i < value.length;i++){
				// Edit ids 2 and 3 give the number and password; the password field is cleared
				// right after, so a failed check makes the user type it again.
				value[i] = getEditText(i + 2);
			}
			setEditText(3, "");
			
			// 入力チェック
			if (InputValidator.isValidJmbNo(value[0]) == false) {
				return;
			}
			
			if (InputValidator.isValidJmbPassword(value[1]) == false) {
				return;
			}
			
			// 7桁のJMB番号には先頭文字列を付加
			if (value[0].length() == 7) {
				// The prefix is added only after the number passes isValidJmbNo. A 7-digit entry
				// such as "1234567" is sent as "001234567"; other lengths go unchanged.
				value[0] = jmbPrefix + value[0];
			}
			
			// ＪＭＢ会員情報照会(01140)
			
			// 送信パラメータの作成
			SettingsHolder sendSettings = new SettingsHolder();
			sendSettings.putValue("jmb_no", value[0]);
			sendSettings.putValue("jmb_pwd", value[1]);

			// 設定
			int ret;
			sendSettings.setLockMessageKind(0);
			sendSettings.setRegistrationRequired(false);
			// Sends the member lookup request 01140 with the number and password.
			ret = IcCardClient.sendNoRetry("01140", sendSettings);
			Hashtable<String, String> returns;
			// On success each reply key goes to the same index onInputConfirm uses, so KMG001
			// opens prefilled. Keys missing from the reply leave that entry blank.
			if(ret == 0) {
				returns = IcCardClient.getLastResponse();
				if(returns.get("jmb_kanji_sei") != null) {
					inputFields[0] = returns.get("jmb_kanji_sei").toString();
				}
				if(returns.get("jmb_kanji_mei") != null) {
					inputFields[1] = returns.get("jmb_kanji_mei").toString();
				}
				if(returns.get("jmb_kana_sei") != null) {
					inputFields[2] = returns.get("jmb_kana_sei").toString();
				}
				if(returns.get("jmb_kana_mei") != null) {
					inputFields[3] = returns.get("jmb_kana_mei").toString();
				}
				if(returns.get("jmb_bdt") != null) {
					inputFields[4] = returns.get("jmb_bdt").toString();
				}
				if(returns.get("jmb_tel_no") != null) {
					inputFields[5] = returns.get("jmb_tel_no").toString();
				}
				StringBuilder sb = new StringBuilder();
				if(returns.get("jmb_mob_add_local_part") != null) {
					sb.append(returns.get("jmb_mob_add_local_part").toString());
				}
				if(returns.get("jmb_mob_add_domain_part") != null) {
					sb.append("@");
					sb.append(returns.get("jmb_mob_add_domain_part").toString());
				}
				inputFields[6] = sb.toString();
				// Index 10 takes the number echoed in the reply, which showConfirmation and
				// submitRegistration use later.
				if(returns.get("jmb_no") != null) {
					inputFields[10] = returns.get("jmb_no").toString();
				}

				// 画面遷移
				// ＷＡＯＮカード情報登録
				new WaonRegistrationScreen("KMG001").execute();
			}
			else if(ret == -1) {
				// フェリカエラー処理
				App.finishApp();
			}
			else if(ret == -2) {
				// サービス落しメッセージ表示
				modelChangeDone = false;
				requestExit();
			}
			System.gc();
		}
	}
	

	/**
	 * 保護者情報入力処理
	 *
	 * @param id  id
	 */
	private void handleGuardianInputKey(int id) {
		
		// Id 0 returns but does not leave the method; the id 1 block below is skipped for it.
		if(id == 0) {
			// 戻るボタン クリック時
			// メイン画面に戻る
			requestContinue();
		}
		String[] value = new String[6];
		int i = 0;
		
		if(id == 1) {
			// 登録処理ボタンクリック時
			
			// 入力内容の取得
			for(i = 0;i < value.length;i++){
				// Edit ids 2 to 7 go to value[0] to value[5]; value[4] is the relationship
				// spinner, id 6.
				value[i] = getEditText(i + 2);
			}
			
			// 漢字氏名(姓)
			if (InputValidator.isValidKanjiFamilyName(value[0]) == false) {
				return;
			}
			// 漢字氏名(名)
			if (InputValidator.isValidKanjiFirstName(value[1]) == false) {
				return;
			}

			// カナ氏名(姓)
			if (InputValidator.isValidKanaFamilyName(value[2]) == false){
				return;
			}

			// カナ氏名(名)
			if (InputValidator.isValidKanaFirstName(value[3]) == false){
				return;
			}
			// 保護者続柄
			if (InputValidator.checkNotEmpty(value[4]) == false){
				return;
			}
			
			//"KMGB10"が呼び出し画面ID
			if("KMGB10".equals(Display.message)){
				new WaonMembershipScreen("KMGB11").execute();
			}
			else{
				// 入力情報確認画面へ遷移する。
				new WaonRegistrationScreen("KMG002").execute();
			}
			System.gc();
		}
	}
	
	/**
	 * 機種変更情報入力画面の選択処理
	 *
	 * @param id  id
	 */
	private void submitModelChange(int id) {
		
		if(id == 1) {
			// 連携開始ボタンクリック時
			String[] value = new String[7];
			
			// 入力内容の取得
			for(int i = 0;i < value.length;i++){
				// Edit ids 3 to 9 go to value[0] to value[6]: 3 to 5 are the three password parts,
				// 6 and 7 kana names, 8 birthday, 9 phone.
				value[i] = getEditText(3 + i);
			}
			
			// 入力情報チェック
			// 機種変更用パスワード
			if(!InputValidator.isValidKshPassword(value[0],value[1],value[2])){
				return;
			}

			// カナ氏名(姓)
			if(!InputValidator.isValidKanaFamilyName(value[3])){
				return;
			}
			// カナ氏名(名)
			if(!InputValidator.isValidKanaFirstName(value[4])){
				return;
			}
			// 生年月日
			if(!InputValidator.isValidBirthday(value[5])){
				return;
			}
			// 電話番号
			if (!InputValidator.isValidShortPhoneNumber(value[6])) {
				return;
			}
			// 移行用情報の作成
			Map<String, String> params = new HashMap<String, String>();
			// The three parts are joined with no separator, so 123, 456 and 789 become 123456789.
			params.put("model_chng_pwd", value[0] + value[1] + value[2]);
			params.put("kana_sname", value[3]);
			params.put("kana_name", value[4]);
			params.put("birthday", value[5]);
			params.put("tel_no", value[6]);
			
			// 移行用情報の送信(18110)
			SettingsHolder sendSettings = new SettingsHolder();
			sendSettings.putValue("model_chng_pwd", params.get("model_chng_pwd"));
			sendSettings.putValue("kana_sname", params.get("kana_sname"));
			sendSettings.putValue("kana_name", params.get("kana_name"));
			sendSettings.putValue("birthday", params.get("birthday"));
			sendSettings.putValue("tel_no", params.get("tel_no"));

			sendSettings.setLockMessageKind(0);
			sendSettings.setRegistrationRequired(false);
			// 18110 goes through sendPlain; a non-zero result matches no branch and this screen
			// stays open.
			int result = IcCardClient.sendPlain("18110", sendSettings);
			Hashtable<String, String> returns;
			// Balances and ap_type are copied into params; a key missing from the reply puts null,
			// which HashMap accepts and showOldBalance then reads.
			if(result == 0) {
				returns = IcCardClient.getLastResponse();
				
				// waon残高
				params.put("waon_bl", returns.get("waon_bl"));

				// waonポイント残高
				params.put("waon_point_bl", returns.get("waon_point_bl"));
				
				// waonアプリ種別
				params.put("ap_type", returns.get("ap_type"));
				
				// 旧WAON残高表示画面へ遷移
				new WaonRegistrationScreen("KMG401", params).execute();
			}
		}
		// Id 2 opens the inquiry link item; id 0 returns to the previous screen.
		if(id == 2) {
			// 問い合わせ先リンクボタン
			InputValidator.tryActivateApp(
	       AreaDataStore.getItemString("INQUIRY_TEL_URL")
			);
		}
		else if(id == 0) {
			// 戻るボタン
			requestContinue();
		}
	}
	
	/**
	 * 機種変更データ引き継ぎ処理
	 *
	 * @param id  id
	 */
	private void submitModelTransfer(int id) {
		
		// Resends the five values kept from submitModelChange, this time as request 18120 through
		// sendNoRetry.
		if(id == 1) {
			// WAONサーバ連携コード確認(18120)パラメータ作成
			SettingsHolder sendSettings = new SettingsHolder();
			sendSettings.putValue("model_chng_pwd", paramMap.get("model_chng_pwd"));
			sendSettings.putValue("kana_sname", paramMap.get("kana_sname"));
			sendSettings.putValue("kana_name", paramMap.get("kana_name"));
			sendSettings.putValue("birthday", paramMap.get("birthday"));
			sendSettings.putValue("tel_no", paramMap.get("tel_no"));
			
			// WAONサーバ連携コード確認(18120)
			sendSettings.setLockMessageKind(0);
			sendSettings.setRegistrationRequired(false);
			int ret = IcCardClient.sendNoRetry("18120", sendSettings);
			// Success opens KMG402, which sets modelChangeDone and shows the transfer message.
			if (ret == 0) {
				// 機種変更引継完了メッセージ表示(KMG402)へ遷移
				new WaonRegistrationScreen("KMG402").execute();
			} else if (ret == -1) {
				// Here a card error (-1) ends the app with the fatal message, instead of calling
				// App.finishApp.
				InputValidator.showFatalError("\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)");
			} else if (ret == -2) {
				// サービス落しメッセージを表示する。待受画面を表示する。
				modelChangeDone = false;
				requestExit();
			}
		}
		if(id == 0) {
			// 戻るボタン
			requestContinue();
		}
	}
	
	/**
	 * トップ画面の選択処理
	 * サービスの登録状態に応じてボタンを表示する
	 *
	 * @param id  id
	 */
	private void handleTopMenuKey(int id) {
		
		// 新規登録
		if((buttonsHidden[1] == false)
		&& (id == 1 || id == 2)) {
			// Ids 1 and 2 act only while buttonsHidden[1] is false. They set registType to 02 or
			// 03, which every later screen and request in this flow reads.
			if (id == 1) {
				InputValidator.registType = "02";
			}
			if (id == 2) {
				InputValidator.registType = "03";
			}
			// サービス説明画面へ遷移
			new WaonRegistrationScreen("KMG000").execute();
		}
		
		// 機種変更
		if((buttonsHidden[0] == false)
		&& (id == 3)) {
			// 機種変更情報入力画面へ遷移
			new WaonRegistrationScreen("KMG400").execute();
		}
		
		// ハンドリング説明
		if(id == 4) {
			// Id 4 only opens the handling guide URL and skips the checks below.
			InputValidator.tryActivateApp(AreaDataStore.getItemString("HANDLING_URL_ANDROID_STR"));
		}
		else if(modelChangeDone) {
			// カードチェック
			FelicaCard.checkCard();
			// 待受画面を表示する。
			requestExit();
		}
		else {
			// This block runs for every id other than 4 while modelChangeDone is false, after any
			// navigation above in the same call, so button visibility is worked out again from the
			// card.
			try {
				// App.finishApp is called when FelicaCard.checkCard returns 8001, but the
				// visibility update below still runs.
				if (FelicaCard.checkCard() == 8001) {
					App.finishApp();
				}
				// サービス登録状態に応じてボタンを非表示にする
				buttonsHidden[0] = InputValidator.checkCardKind(1);
				if (buttonsHidden[0] == true) {
					setViewVisible(3, false);
					if(focusId == 3) {
						focusId = 1;
					}
				}
				buttonsHidden[1] = InputValidator.checkCardKind(2);
				if (buttonsHidden[1] == true) {
					setViewVisible(1, false);
					setViewVisible(2, false);

					if(focusId == 1) {
						focusId = 3;
					}
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * 待機中のスレッドを再開する
	 */
	private void resumeWaitingThread() {
		// Resets focus to 0, then wakes one thread waiting on this instance's monitor; notify has
		// to be called while holding that monitor.
		focusId = 0;
		
		synchronized(this){
			notify();
		}
	}

	/**
	 * サービス説明画面
	 */
	private void showServiceIntro() {

		String stt = "";
		int ly = 0;
		int cx = 0;
		int i = 0;
		// registType picks the heading image: KDFS00 for 02, KDFSZ1 for 03.
		if (InputValidator.registType == "02") {
			// ＷＡＯＮ説明
			stt = "KDFS00";
			ly = addImageOrResource(stt, cx, 0);
		}
		else if (InputValidator.registType == "03") {
			// ＪＭＢ説明
			stt = "KDFSZ1";
			ly = addImageOrResource(stt, cx, 0);
		}
		ly += 25;
		String svcl = null;
		String sv_item_cnt = null;
		// registType picks the config keys for the rule link labels and their count.
		if (InputValidator.registType == "02") {
			svcl = "WEB_ACS_SERVICE_RULE_ITEM";
			sv_item_cnt = "WEB_ACS_SERVICE_RULE_NUM";
		}
		else if (InputValidator.registType == "03") {
			svcl = "WEB_JAL_SERVICE_RULE_ITEM";
			sv_item_cnt = "WEB_JAL_SERVICE_RULE_NUM";
		}
		// 規約リンクの個数
		int cnt = Integer.parseInt(AreaDataStore.getItemString(sv_item_cnt));
		for (i = 0; i < cnt; i++) {
			// View id i+3 pairs with item key i+1; handleServiceIntroKey undoes this with id - 2.
			// cnt comes from a config string, and a non-numeric value throws NumberFormatException
			// here.
			ly += addLeftButton(i + 3, AreaDataStore.getItemString(svcl + (i+1)), cx, ly);
		}
		
		// The register button, id 1, and the second half button, id 2, sit side by side on the
		// half-width column; id 2 is placed 5 below the first button's returned height.
		ly += 50;
		// 登録ボタン
		ly += addHalfButton(1, "KDFC06", "KDFC07", "", getContentWidthDp() / 2, ly);

		addHalfButton(2, "KDFC09", "KDFC0A", "", getContentWidthDp() / 2, ly + 5);
		
		// 戻るボタン
		addBottomButton(0, "KDFM0I", "KDFM0J", "");
		// Initial focus goes to the register button.
		focusId = 1;
		
		// ソフトキーを設定する。
		setSoftKeys("\u623b\u308b", "");
	}
	
	/**
	 * 登録情報入力画面
	 */
	private void showInputForm() {

		String stt = "";
		int ed = 0;
		int cx = 0;
		// 入力値保持情報を初期化
		if (InputValidator.registType == "02") {
			inputFields = new String[11];
			int i = 0;
			for (i = 0; i < inputFields.length; i++) {
				inputFields[i] = "";
			}
		}
		
		if (InputValidator.registType == "02") {
			// ＷＡＯＮ説明
			stt = "KDFS95";
			ed = addImageOrResource(stt, cx, 0);
		}
		else if (InputValidator.registType == "03") {
			// ＪＭＢ説明
			stt = "KDFSZZ";
			ed = addImageOrResource(stt, cx, 0);
		}
		
		// 漢字氏名
		addText("\u6f22\u5b57\u6c0f\u540d", cx, ed);
		
		// 姓
		addText("\u59d3", 105, ed);
		// Each field is prefilled from inputFields; the kanji limits are halved as well, the same
		// way the kana limits are.
		addEditText(2, inputFields[0], 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KNJSNAME_DIGIT_MAX") / 2);
		ed += 25;
		
		// 名
		addText("\u540d", 105, ed);
		addEditText(3, inputFields[1], 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KNJNAME_DIGIT_MAX") / 2);
		ed += 25;
		
		// カナ氏名
		addText("\u30ab\u30ca\u6c0f\u540d", cx, ed);
		addText("\u59d3", 105, ed);
		///////////////////////////////////////////////////
		// カナ姓入力可能最大(定数設定管理値:半角で設定されている為、
		// 1/2にしたところで全角の入力可能最大桁数になる)
		///////////////////////////////////////////////////
		addEditText(4, inputFields[2], 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KANASNAME_DIGIT_MAX") / 2);
		ed += 25;
		
		// 名
		addText("\u540d", 105, ed);
		
		///////////////////////////////////////////////////
		// カナ名入力可能最大(定数設定管理値:半角で設定されている為、
		// 1/2にしたところで全角の入力可能最大桁数になる)
		///////////////////////////////////////////////////
		addEditText(5, inputFields[3], 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KANANAME_DIGIT_MAX") / 2);
		ed += 25;
	
		// 生年月日
		addText("\u751f\u5e74\u6708\u65e5", cx, ed);
		addEditText(6, inputFields[4], 0, 1, 105, ed, 205, AreaDataStore.readIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));
		ed += 25;
		
		ed += addImageOrResource("KDFS04", cx, ed);
		//電話番号
		addText("\u96fb\u8a71\u756a\u53f7", cx, ed);
		addEditText(7, inputFields[5], 0, 1, 105, ed, 205,
				AreaDataStore.readIntItem("INCHK_TELNO_DIGIT_MAX"));
		ed += 25;
	
		// メールアドレス
		ed += addImageOrResource("KDFS05", cx, ed);
		ed += 25;
		ed += addText("\uff92\uff70\uff99\uff71\uff84\uff9e\uff9a\uff7d", cx, ed);
		// The mail field starts at x 0 on its own row, 310 wide, below its label.
		ed += addEditText(8, inputFields[6], 0, 2, 0, ed, 310, AreaDataStore.readIntItem("INCHK_MAILADR_DIGIT_MAX"));
	
		// お得な情報の配信設定
		ed += addImageOrResource("KDFS07", cx, ed);
		// Spinner id 9 takes its labels and values from AreaDataStore; onInputConfirm reads its
		// value as edit id 9 into index 7.
		String[] items = {"", ""};
		String[] values = {"", ""};
		boolean[] enabled = {false, true};
		items[0] = AreaDataStore.getItemString("MAIL_PERMITOK_STR");
		items[1] = AreaDataStore.getItemString("MAIL_PERMITNG_STR");
		values[0] = "" + AreaDataStore.readIntItem("MAIL_PERMITOK_CODE");
		values[1] = "" + AreaDataStore.readIntItem("MAIL_PERMITNG_CODE");
		ed += addSpinner(9, items, values, 1, 137, ed, 173,
				enabled, 0);
		
		// サービス説明
		ed += 25;
		if (InputValidator.registType == "02") {
			ed += addImageOrResource("KDFS0A", cx, ed);
		}
		else if (InputValidator.registType == "03") {
			ed += addImageOrResource("KDFSZ9", cx, ed);
		}
		
		// 暗証番号
		addText("\uff8a\uff9f\uff7d\uff9c\uff70\uff84\uff9e", cx, ed);
		// The PIN and confirmation fields, ids 10 and 11, always start empty, even when other
		// fields are prefilled.
		addEditText(10, "", 1, 2, 137, ed, 173,
				AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
		
		// 確認用パスワード
		ed = ed + 25;
		addText("\uff8a\uff9f\uff7d\uff9c\uff70\uff84\uff9e\u78ba\u8a8d", cx, ed);
		ed += addEditText(11, "", 1, 2, 137, ed, 173,
				AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
	
		ed = ed + 25;
		
		// Spinner id 12 offers hide and show for the PIN fields, with values 0 and 1.
		addEditSpinner(12,
				new String[] {
				App.getAppContext().getString(R.string.hide_password),
				App.getAppContext().getString(R.string.show_password)
				},
				new String[] {
				"0",
				"1"
				},
				null,1, 137, ed, 173, new boolean[] {true, true},
				2);
		// 登録実行ボタン
		addBottomButton(1, "KDFM0O", "KDFM0P", "");
		
		// 登録中止ボタン
		addBottomButton(0, "KDFM0I", "KDFM0J", "");

		// Initial focus goes to the first kanji name field, edit id 2.
		focusId = 2;

		// ソフトキーを設定する。
		setSoftKeys("\u623b\u308b", "");
	}
	
	/**
	 * JMB連携登録(01160)
	 * 連携状態に応じて再送または20150を送信する
	 */
	private void registerJmbLink() {
			
			// The first 01160 goes through sendWithConfirm; the loop then reads each reply and
			// decides whether to send again.
			SettingsHolder sendSettings = new SettingsHolder();
			sendSettings.setLockMessageKind(0);
			sendSettings.setRegistrationRequired(false);
			int ret = IcCardClient.sendWithConfirm("01160", sendSettings);
			Hashtable<String, String> returns = null;
			String link_status = null;
			// The loop repeats only while a reply returns -5 with link status 0, 1, 2 or 3; every
			// other outcome reaches a break.
			while(true){
				returns = IcCardClient.getLastResponse();
				if(ret == 0) {
					// link_status is 3 only after a -5 reply led to sending 20150, so a 0 result
					// then shows the cancel message instead of the completion screen.
					if("3".equals(link_status)) {
						// 連携取消のメッセージを表示する。
						new MessageDialog(100, "KMG101_CANCEL").execute();
					}
					else {
						// securityCode and jmbNo are updated only from keys present in the reply,
						// before KMG003 is built to show them.
						if(returns.get("w_security_cd") != null){
							securityCode = returns.get("w_security_cd").toString();
						}
						if(returns.get("jmb_no") != null){
							jmbNo = returns.get("jmb_no").toString();
						}
						// 登録完了画面を表示する。
						new WaonRegistrationScreen("KMG003").execute();
					}
					break;
				}
				else if(ret == -1) {
					// フェリカエラー処理
					App.finishApp();
					break;
				}
				else if(ret == -2) {
					// サービス落しメッセージを表示する。待受画面を表示する。
					modelChangeDone = false;
					requestExit();
					break;
				}
				else if(ret == -3){
					InputValidator.showFatalError("\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)");
					break;
				}
				else if(ret == -5){
					// 連携状態を取得
					if (returns != null 
					&& returns.get("jmb_lnk_st") != null) {
						link_status = returns.get("jmb_lnk_st").toString();
					}
					else {
						link_status = "2";
					}
					if ("0".equals(link_status) 
					|| "1".equals(link_status)
					|| "2".equals(link_status)) {
						// 01160を再送
						SettingsHolder resendSettings = new SettingsHolder();
						resendSettings.setLockMessageKind(0);
						resendSettings.setRegistrationRequired(false);
						ret = IcCardClient.sendWithConfirm("01160", resendSettings);
					}
					else if ("3".equals(link_status)) {
						// 20150
						SettingsHolder cancelSettings = new SettingsHolder();
						cancelSettings.setLockMessageKind(0);
						cancelSettings.setRegistrationRequired(false);
						ret = IcCardClient.sendWithId("20150", cancelSettings);
					}
					else {
						InputValidator.showFatalError("\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)");
						break;
					}
				}
				else {
					InputValidator.showFatalError("\u4e88\u671f\u3057\u306a\u3044\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002(KMMZZZ)");
					break;
				}
			}
	}
	
	/**
	 * 保護者情報入力画面
	 */
	private void showGuardianForm() {
		String stt = "";
		int cx = 0;
		int ed;
		// タイトル
		if("KMGB10".equals(Display.message)){
			stt = "KDFBZ4";
			ed = addImage(stt, cx, 0);
		}
		else{
			ed = 0;
		}
		// タイトル
		stt = "KDFS94";
		ed += addImageOrResource(stt, cx, ed);
		ed += 25;
		// 漢字氏名
		addText("\u6f22\u5b57\u6c0f\u540d", cx, ed);
	
		// 姓
		addText("\u59d3", 105, ed);
		addEditText(2, "", 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KNJSNAME_DIGIT_MAX") / 2);
		ed += 25;
		
		// 名
		addText("\u540d", 105, ed);
		addEditText(3, "", 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KNJNAME_DIGIT_MAX") / 2);
		ed += 25;

		// カナ氏名
		addText("\u30ab\u30ca\u6c0f\u540d", cx, ed);
		addText("\u59d3", 105, ed);
		addEditText(4, "", 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KANASNAME_DIGIT_MAX") / 2);
		ed += 25;
		
		// 名
		addText("\u540d", 105, ed);
		addEditText(5, "", 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KANANAME_DIGIT_MAX") / 2);
		ed += 25;

		// 保護者続柄
		addText("\u4fdd\u8b77\u8005\u7d9a\u67c4", cx, ed);
		// Entry 0 is empty in both arrays so the spinner starts with no choice; each value equals
		// its label, so the chosen label itself is what is checked.
		String[] items = {"", "", "", "", "", ""};
		String[] values = {"", "", "", "", "", ""};
		
		items[1] = AreaDataStore.getItemString("RELATIONSHIP_FATHER_STR");
		items[2] = AreaDataStore.getItemString("RELATIONSHIP_MOTHER_STR");
		items[3] = AreaDataStore.getItemString("RELATIONSHIP_GRANDFATHER_STR");
		items[4] = AreaDataStore.getItemString("RELATIONSHIP_GRANDMOTHER_STR");
		items[5] = AreaDataStore.getItemString("RELATIONSHIP_OTHER_STR");
		values[1] = AreaDataStore.getItemString("RELATIONSHIP_FATHER_STR");
		values[2] = AreaDataStore.getItemString("RELATIONSHIP_MOTHER_STR");
		values[3] = AreaDataStore.getItemString("RELATIONSHIP_GRANDFATHER_STR");
		values[4] = AreaDataStore.getItemString("RELATIONSHIP_GRANDMOTHER_STR");
		values[5] = AreaDataStore.getItemString("RELATIONSHIP_OTHER_STR");
		// Spinner id 6 is read by handleGuardianInputKey as value[4].
		addSpinner(6, items, values, 1, 128, ed, 182);
		
		// 登録実行ボタン
		addBottomButton(1, "KDFM0Q", "", "");
		
		// 登録中止ボタン
		addBottomButton(0, "KDFM0I", "", "");

		focusId = 2;
		
		// ソフトキーを設定する。
		setSoftKeys("\u623b\u308b", "");
		
	}
	
	/**
	 * 機種変更情報入力画面
	 */
	private void showModelChangeForm() {
		String stt = "";
		int ed, t;
		int cx = 0;
		ed = 0;
		t = 25;
		
		stt = "KDFS40";
		ed += addImageOrResource(stt, cx, 0);
		ed += t;
		/////////////////////////////////////////////////////////////////////
		// 機種変更反映用パスワード
		/////////////////////////////////////////////////////////////////////
		addText("\u6a5f\u7a2e\u5909\u66f4\u53cd\u6620\u7528\uff8a\uff9f\uff7d\uff9c\uff70\uff84\uff9e", cx, ed);
		ed += t;
		// The password is three 3-character fields, ids 3, 4 and 5, at x 0, 110 and 220, each 90
		// wide, with dash labels at 95 and 205 between them.
		addEditText(3, "", 0, 2, 0, ed, 90, 3);
		
		addText("-", 95, ed);
		addEditText(4, "", 0, 2, 110, ed, 90, 3);
		
		addText("-", 205, ed);
		addEditText(5, "", 0, 2, 220, ed, 90, 3);
		ed += t;
		
		stt = "KDFS43";
		ed += addImageOrResource(stt, cx, ed);
		ed += t;
		ed += t;
		
		/////////////////////////////////////////////////////////////////////
		// 本人認証
		/////////////////////////////////////////////////////////////////////
		ed += addText("\u25a0\u672c\u4eba\u8a8d\u8a3c", cx, ed);
		ed += t;
		stt = "KDFS46";
		ed += addImageOrResource(stt, cx, ed);
		ed += t;
		
		// カナ氏名（姓）
		addText("\u30ab\u30ca\u6c0f\u540d", cx, ed);
		addText("\u59d3", 105, ed);
		///////////////////////////////////////////////////
		// カナ姓入力可能最大(定数設定管理値:半角で設定されている為、
		// 1/2にしたところで全角の入力可能最大桁数になる)
		///////////////////////////////////////////////////
		addEditText(6, "", 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KANASNAME_DIGIT_MAX") / 2);
		ed += t;
	
		// カナ氏名（名）
		addText("\u540d", 105, ed);
		///////////////////////////////////////////////////
		// カナ名入力可能最大(定数設定管理値:半角で設定されている為、
		// 1/2にしたところで全角の入力可能最大桁数になる)
		///////////////////////////////////////////////////
		addEditText(7, "", 0, 4, 128, ed, 182,
				AreaDataStore.readIntItem("INCHK_KANANAME_DIGIT_MAX") / 2);
		ed += t;
	
		// 生年月日
		addText("\u751f\u5e74\u6708\u65e5", cx, ed);
		addEditText(8, "", 0, 1, 105, ed, 205,
				AreaDataStore.readIntItem("INCHK_BIRTHDAY_DIGIT_CONST"));
		ed += t;
		
		// 電話番号
		ed += addImageOrResource("KDFS04", cx, ed);
		addText("\u96fb\u8a71\u756a\u53f7", cx, ed);
		addEditText(9, "", 0, 1, 105, ed, 205,
				AreaDataStore.readIntItem("INCHK_TELNO_DIGIT_MAX"));
		// The note image is placed one row below the phone field, but ed is not advanced past it.
		addImageOrResource("KDFS47", cx, ed + t);
		
		// 連携開始ボタン
		addBottomButton(1, "KDFM0O", "KDFM0P", "");
		// 問い合わせ先ボタン
		addBottomButton(2, "KDFMi6", "KDFMi7", "");
		// 戻るボタン
		addBottomButton(0, "KDFM0I", "KDFM0J", "");
		
		// Initial focus goes to the first password part, edit id 3.
		focusId = 3;
		
		// ソフトキーを設定する。
		setSoftKeys("\u623b\u308b", "");
	}
	
	/**
	 * 旧WAON残高表示画面
	 */
	private void showOldBalance() {
		int ly;
		int cx = 0;
		// ap_type 02 shows KDFS41, 03 shows KDFS44, and any other value, null included, shows no
		// image and starts at y 0.
		if ("02".equals(paramMap.get("ap_type"))) {
			ly = addImageOrResource("KDFS41", cx, 0);
		}
		else if (!"03".equals(paramMap.get("ap_type"))) {
			ly = 0;
		}
		else {
			ly = addImageOrResource("KDFS44", cx, 0);
		}
		ly += 25;
		
		// WAON残高
		ly += addText("WAON\u6b8b\u9ad8", cx, ly);
		// The balance from the 18110 reply is shown through addThousandsSeparators under its
		// label.
		addText(InputValidator.addThousandsSeparators(paramMap.get("waon_bl")), cx, ly);
		ly += 25;
		
		// WAONポイント残高
		if ("02".equals(paramMap.get("ap_type"))) {
			// The point balance row appears only for ap_type 02.
			ly += addText("WAON\uff8e\uff9f\uff72\uff9d\uff84\u6b8b\u9ad8", cx, ly);
			addText(InputValidator.addThousandsSeparators(paramMap.get("waon_point_bl")).concat("\uff8e\uff9f\uff72\uff9d\uff84"), cx, ly);
		}
		
		// データ引き継ぎボタン
		addHalfButton(1, "KDFC43", "KDFC44", "", getContentWidthDp() / 2, ly + 25);
		// 戻るボタン
		addBottomButton(0, "KDFM0I", "KDFM0J", "");
		
		focusId = 1;
		
		// ソフトキーを設定する。
		setSoftKeys("\u623b\u308b", "");
	}
	
	/**
	 * トップ画面
	 */
	private void showTopMenu() {
		// App.finishApp is called when FelicaCard.checkCard returns 8001, yet the screen is still
		// built below.
		if (FelicaCard.checkCard() == 8001) {
			App.finishApp();
		}
		// サービス登録状態の取得
		try {
			// If either check throws, both flags fall back to false and all buttons stay visible.
			buttonsHidden[0] = InputValidator.checkCardKind(1);
			buttonsHidden[1] = InputValidator.checkCardKind(2);
		}
		catch (Exception e) {
			buttonsHidden[0] = false;
			buttonsHidden[1] = false;
		}
		
		addImageOrResource("KDFSZ0", 0, 0);
		// Ids 1 and 2 start new registration as type 02 or 03, id 3 is model change and id 4 is
		// the guide, matching the branches in handleTopMenuKey.
		addBottomButton(1, "KDFMa0", "KDFMa1", "");
		addBottomButton(2, "KDFMaC", "KDFMaD", "");
		addBottomButton(3, "KDFMa3", "KDFMa4", "");
		focusId = 1;
		if (buttonsHidden[0]) {
			setViewVisible(3, false);
		}
		if (buttonsHidden[1]) {
			setViewVisible(1, false);
			setViewVisible(2, false);
			// Focus moves to model change when the new registration buttons are hidden.
			focusId = 3;
		}
		addBottomButton(4, "KDFMa9", "KDFMaA", "");
		
		// ソフトキーを設定する。
		setSoftKeys("", "\u7d42\u4e86");
	}
	
	/**
	 * 画面ごとの選択処理へ振り分ける
	 *
	 * @param id  id
	 */
	@Override
	public void onFocusIdle(int id) {
		// Screens built but not listed here, such as JMBNO_REGIST and KMG402, have no selection
		// handler.
		if(screenName == "KMG000") {
			handleServiceIntroKey(id);
		}
		if(screenName == "KMG001") {
			onInputConfirm(id);
		}
		if(screenName == "KMG002") {
			submitRegistration(id);
		}
		if(screenName == "KMG003") {
			handleCompletionKey(id);
		}
		if(screenName == "KMG004") {
			lookupJmbInfo(id);
		}
		if(screenName == "KMG008") {
			handleGuardianInputKey(id);
		}
		if(screenName == "KMG400") {
			submitModelChange(id);
		}
		if(screenName == "KMG401") {
			submitModelTransfer(id);
		}
		if(screenName == "KMGZ00") {
			handleTopMenuKey(id);
		}
	}
	
	/**
	 * 戻る処理
	 */
	@Override
	public void onBackPressed() {
		String name = this.screenName;
		// On the input form, back blanks the stored values the same way id 0 does in
		// onInputConfirm.
		if(name == "KMG001") {
			// 入力値保持情報を初期化
			for(int i = 0; i < inputFields.length; i++){
				inputFields[i] = "";
			}
			requestContinue();
			return;
		}
		// On the completion screen, back wakes the waiting thread through resumeWaitingThread
		// instead of the default back handling.
		if(name == "KMG003") {
			resumeWaitingThread();
		}
		else {
			super.onBackPressed();
		}
	}
}
