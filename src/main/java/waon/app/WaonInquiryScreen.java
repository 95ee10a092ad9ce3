/*
 * Drives the balance and trade-history screens for a contactless card, with one instance per
 * screen. The constructor builds the layout named by the screen ID, and onFocusIdle and onSoftKey1
 * route input to that screen's handler. Handlers open the next screen by constructing another
 * instance and calling execute. Once execute returns, they act on exitRequested, stopped and
 * errorCode, and the paging loops repeat while the static pageIndex is not -1. Static fields carry
 * state between instances: tradeData holds the history table built from the card, from an
 * IcCardClient response or from the reader, and lastScreenId records the caller read from
 * Display.message. Card reading runs on a worker thread, and the reader result screen closes
 * itself after a configured timeout.
 */
package waon.app;

import app.felica.AreaDataStore;
import app.felica.ConfigStore;
import app.felica.DateValue;
import app.felica.Display;
import app.felica.FelicaCard;
import app.felica.IcCardClient;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.SettingsHolder;
import app.felica.WaonCardReader;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @fileoverview 残高/利用履歴 画面
 */
public class WaonInquiryScreen extends Display {

	/** 直前の画面ID */
	public static String lastScreenId = "";
	/** FeliCaカードリーダーのイベント終了フラグ */
	private static boolean stopped = false;
	/** エラー画面コード */
	private static String errorCode = "";
	/** 利用履歴情報 */
	private static Hashtable<String, String> tradeData;
	/** ページ番号 */
	private static int pageIndex;
	/** 次ページ判定 */
	private static boolean hasNextPage;// 次のページがあるフラグ
	/** 結果表示タイムアウト用タイマー */
	private Timer timer = null;
	/** カード読み取り用スレッド */
	private Thread worker = null;

	/**
	 * Sets screenName from the ID, mapping "START" to the main menu with its dialog header, then
	 * builds the matching screen; KMG300, KMG310 and KMGX12 draw from the static tradeData and
	 * pageIndex, so callers set those before constructing.
	 */
	public WaonInquiryScreen(String screenId) {
		super(screenId);
		if (screenId == "START") {
			MessageDialog.headerImageId = "KDFBZ6";
			screenName = "KMGZ10";
		} else {
			screenName = screenId;
		}
		// メインメニュー
		if (screenName == "KMGZ10") {
			buildStartScreen();
		}
		// 残高/利用履歴照会画面
		if (screenName == "KMGZ12") {
			MessageDialog.headerImageId = "KDFBZ7";
			buildInquiryScreen();
		}
		// 利用履歴表示画面
		if (screenName == "KMG300") {
			showResultScreen(tradeData, pageIndex);
		}
		// 利用履歴表示(センター)
		if (screenName == "KMG310") {
			showTradePage(tradeData, pageIndex);
		}
		// 読取操作画面
		if (screenName == "KMGX10") {
			buildReadOperationScreen();
		}
		// カード読み取り処理
		if (screenName == "KMGX11") {
			startCardReading();
		}
		// 残高/利用履歴表示画面
		if (screenName == "KMGX12") {
			showBalanceScreen(tradeData);
		}
		// カード情報表示画面
		if (screenName == "KMGD00") {
			buildCardInfoScreen();
		}
	}

	/**
	 * カード読み取り待ち
	 */
	private void startCardReading() {
		// Frames of the waiting animation passed to addAnimation.
		String[] img = {
			"KDFEA000", "KDFEA001", "KDFEA002", "KDFEA003",
			"KDFEA004", "KDFEA005", "KDFEA006", "KDFEA007", "KDFEA008", "KDFEA009"
		};
		int y = 0;
		// 前画面記憶
		lastScreenId = Display.message;
		// ヘッダー
		y += addImage("KDFBZ7", 0, 0);
		y += addAnimation(img, 200, y);
		addHalfButton(1, "KDFCX6", "", "", getContentWidthDp() / 2, y + 25);
		addBottomButton(0, "KDFM0I", "", "");
		focusId = 1;
		setSoftKeys("戻る", "");
		// The read runs off the UI thread; after the pause every path sets tradeData or errorCode
		// and then calls requestContinue before returning, and onConfirmAction inspects those
		// statics afterwards.
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A short pause before reading. An interrupt from stopReading during the pause
					// ends the thread without setting errorCode.
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
				// カード読み取り
				int ret = WaonCardReader.readCard();
				// 読取結果に応じた処理
				if (ret != 0) {
					// Any nonzero result not listed below keeps the general code; for example 5
					// gives KMMZ3U, while 3 stays KMMZ72.
					errorCode = "KMMZ72";
					switch (ret) {
						case 5:
							errorCode = "KMMZ3U";
							break;
						case 6:
							errorCode = "KMMZ3V";
							break;
					}
					requestContinue();// 後続処理の引き受け
					return;
				}
				// 発行者コードチェック
				if (!"01".equals(WaonCardReader.issuerCode)) {
					errorCode = "KMMZ73";
					requestContinue();
					return;
				}
				// カードロックチェック
				if (WaonCardReader.isNotLocked()) {
					WaonCardReader.startReaderMode();
					tradeData = WaonCardReader.getTradeHistory();
					// 正しく取得できました。
					requestContinue();// 後続処理の引き受け
					return;
				} else {
					errorCode = "KMMZ74";
					requestContinue();// 後続処理の引き受け
					return;
				}
			}
		});
		worker.start();
	}

	/**
	 * メインメニュー画面
	 */
	private void buildStartScreen() {
		int y = 0;
		// ヘッダー
		y += addImage("KDFBZ6", 0, 0);
		y += addImageOrResource("KDFSZA", 0, y);
		addBottomButton(1, "KDFMZA", "KDFMZB", "");
		addBottomButton(2, "KDFMZ3", "KDFMZ4", "");
		addBottomButton(3, "KDFMZG", "KDFMZH", "");
		// Buttons 4 to 6 appear only when the area data holds their image, so onMenuAction may
		// never receive those IDs.
		if (AreaDataStore.hasImage("KDFMZQ")) {
			addBottomButton(4, "KDFMZQ", "", "");
		}
		if (AreaDataStore.hasImage("KDFMZS")) {
			addBottomButton(5, "KDFMZS", "", "");
		}
		if (AreaDataStore.hasImage("KDFMZU")) {
			addBottomButton(6, "KDFMZU", "", "");
		}
		addBottomButton(0, "KDFM0I", "KDFM0J", "");

		focusId = 1;
		setSoftKeys("戻る", "");
	}

	/**
	 * 残高/利用履歴照会画面
	 */
	private void buildInquiryScreen() {
		// When startJmbRegistration returns true, or the config check below reports no login, the
		// screen ends without building its layout.
		if (InputValidator.startJmbRegistration()) {
			requestContinue();
			return;
		}
		// 設定ファイルが有効かどうかをチェック
		new ConfigStore("KMGZ12").execute();
		if (!ConfigStore.getIsLoggedIn()) {
			requestContinue();
			return;
		}

		int y = 0;
		// ヘッダ
		y += addImage("KDFBZ7", 0, 0);
		y += addImageOrResource("KDFSX5", 0, y);
		addBottomButton(1, "KDFMZ6", "KDFMZ7", "");
		addBottomButton(2, "KDFMZJ", "KDFMZK", "");
		addBottomButton(3, "KDFMZO", "", "");
		addBottomButton(4, "KDFMZP", "", "");
		// 戻る
		addBottomButton(0, "KDFM00", "KDFM01", "");

		focusId = 1;
		setSoftKeys("ﾒﾆｭｰ", "");
	}

	/**
	 * ポイント情報の表示提示
	 * @param history
	 * @param cardKind
	 * @param x
	 * @param y
	 * @return 位置
	 */
	private int drawPointLines(Hashtable<String, String> history, String cardKind, int x, int y) {
		// Only card kind "01" shows the total; the value is placed at the content width minus its
		// text width and an 8dp margin on the label's row, so only the value's height advances y.
		if ("01".equals(cardKind)) {
			addText("ポイント数", x, y);
			String totalText = history.get("pointtatal") + "ﾎﾟｲﾝﾄ";
			y += addText(totalText, getContentWidthDp() - (measureText(totalText) + 8), y);
		}
		// Expiry rows list point2 before point1, and a value that is missing or "0" draws no row.
		if ("1".equals(history.get("pointused"))) {
			String point2 = history.get("point2");
			if ((point2 != null) && !"0".equals(point2)) {
				addWrappedText(history.get("point2date") + "まで有効", 1, x, y);
				point2 += "ﾎﾟｲﾝﾄ";
				y += addWrappedText(point2, 1, getContentWidthDp() - (measureTextDp(point2, 1) + 8), y);
			}
			String point1 = history.get("point1");
			if ((point1 != null) && !"0".equals(point1)) {
				addWrappedText(history.get("point1date") + "まで有効", 1, x, y);
				point1 += "ﾎﾟｲﾝﾄ";
				y += addWrappedText(point1, 1, getContentWidthDp() - (measureTextDp(point1, 1) + 8), y);
			}
		}
		return y;
	}

	/**
	 * 利用履歴リストを描画する。
	 * @param screen
	 * @param history
	 * @param y
	 */
	private void drawTradeList(String screen, Hashtable<String, String> history, int y) {
		int listCount = 0;
		int leftW = 5;
		// rightW works out to the content width (5 + width - 5), and amounts end 8dp left of it.
		int rightW = leftW + getContentWidthDp() - 5;
		// 画面に応じた表示件数を取得
		if (screen.equals("KMG300")) {
			// The card history shows twice TRADE_DISP_NUM rows per page, because buildCardHistory
			// may emit two rows for one trade.
			listCount = AreaDataStore.readIntItem("TRADE_DISP_NUM") * 2;
		} else if (screen.equals("KMG310")) {
			// Center pages show CENTER_TRADE_DISP_NUM rows; any other screen gets 0 and draws
			// nothing.
			listCount = AreaDataStore.readIntItem("CENTER_TRADE_DISP_NUM");
		}
		// 表示件数
		if (listCount == 0) {
			return;
		}
		String[] trade_date = new String[listCount];
		String[] charge_means = new String[listCount];
		String[] use_val = new String[listCount];
		// 各項目に該当するデータ
		String[] item;
		String[] unit;
		String data_item;
		String data_unit;
		int idx;

		// Any exception while reading or drawing stops the list, leaving the rows already added on
		// screen.
		try {
			if (screen.equals("KMG300")) {
				// Card history keeps every page in one table, so the page's first key is pageIndex
				// times listCount; with TRADE_DISP_NUM 3, page 1 reads keys 6 to 11. A center
				// response holds only the requested page, so it starts at key 0.
				idx = pageIndex * listCount;
			} else {
				idx = 0;
			}
			int count = 0;
			int i = 0;
			// 利用日時、入金方法、金額をセットする
			for (; i < listCount; i++) {
				int parseIdx = idx + i;
				// 利用日時
				trade_date[i] = history.get("trade_date_" + parseIdx);
				// 入金方法
				charge_means[i] = history.get("charge_means_" + parseIdx);
				// 利用金額
				use_val[i] = InputValidator.addThousandsSeparators(history.get("use_val_" + parseIdx));
				count += 1;
				// count ends as the number of leading rows that have all three keys; the first gap
				// ends the list even if later keys exist.
				if ((trade_date[i] == null) || (charge_means[i] == null) || (use_val[i] == null)) {
					count -= 1;
					break;
				}
			}
			i = 0;
			for (; i < count; i++) {
				// 入金方法
				item = AreaDataStore.splitItem("TRADE" + charge_means[i], ",");
				data_item = item[1];
				// 単位
				unit = AreaDataStore.splitItem("TRADE_UNIT" + item[2], ",");
				data_unit = unit[0];
				// 利用金額
				String val = data_unit + use_val[i];
				// The amount is right-aligned; the date takes its own wrapped row, then label and
				// amount share the next row.
				int dx = rightW - 8 - measureText(val);
				// 利用日時
				y += addWrappedText(trade_date[i], 1, leftW, y);
				// 入金方法
				addText(data_item, leftW, y);
				// 利用金額
				y += addText(data_unit + use_val[i], dx, y);
				y += addImageOrResource("KDFBZ1", 0, y);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 利用履歴表示画面
	 * @param history
	 * @param pageNo
	 */
	private void showResultScreen(Hashtable<String, String> history, int pageNo) {
		// ヘッダ
		int y = 0;
		y += addImage("KDFBZ7", 0, 0);
		// Without history only the back button is added, and it takes focus.
		if (history != null) {
			// ポイント情報
			y = drawPointLines(history, FelicaCard.registrationFlag, 0, y);
			// 利用履歴
			y += addText("利用履歴", 0, y + 25);
			y += addImageOrResource("KDFBZ1", 0, y);
			// 利用履歴リスト
			drawTradeList(screenName, history, y);
			// data_cnt from buildCardHistory is the highest row index, so a second page exists
			// once it passes the first page's last index; with TRADE_DISP_NUM 3, page 0 holds keys
			// 0 to 5 and data_cnt 6 adds the page button. Page 0 and page 1 get different button
			// images, matching the 0/1 toggle in onCardHistoryAction.
			if (Integer.parseInt(history.get("data_cnt")) > ((AreaDataStore.readIntItem("TRADE_DISP_NUM") * 2) - 1)) {
				String button = "";
				String label = "";
				focusId = 1;
				if (pageIndex == 0) {
					button = "KDFM0O";
					label = "KDFM0P";
				} else {
					button = "KDFM0F";
					label = "KDFM0G";
				}
				addBottomButton(1, button, label, "");
			} else {
				focusId = 0;
			}
		} else {
			focusId = 0;
		}
		// 戻る
		addBottomButton(0, "KDFM00", "KDFM01", "");
		setSoftKeys("ﾒﾆｭｰ", "");
	}

	/**
	 * 利用履歴を描画する。
	 * @param screen
	 * @param history
	 * @param y
	 */
	private void drawTradeRows(String screen, Hashtable<String, String> history, int y) {
		int leftW = 5;
		int rightW = leftW + getContentWidthDp() - 5;
		int i = 0;
		// Rows 0 to data_cnt minus 1 of the reader result are drawn as given, with no TRADE label
		// or unit lookup; a missing or non-numeric data_cnt makes parseInt throw.
		int count = Integer.parseInt(history.get("data_cnt"));
		for (; i < count; i++) {
			String date = history.get("trade_date_" + i);
			String means = history.get("charge_means_" + i);
			String value = history.get("use_val_" + i);
			int dx = rightW - 8 - measureText(value);
			y += addWrappedText(date, 1, leftW, y);
			addText(means, leftW, y);
			y += addText(value, dx, y);
			y += addImageOrResource("KDFBZ1", 0, y);
		}
	}

	/**
	 * 残高/利用履歴表示画面
	 * @param response
	 */
	private void showBalanceScreen(Hashtable<String, String> response) {
		int y = 0;
		lastScreenId = Display.message;
		y += addImage("KDFBZ7", 0, 0);
		addText("WAON残高", 0, y);
		// The balance is right-aligned on the label's row.
		String balance = response.get("moneyzandaka") + "WAON";
		y += addText(balance, getContentWidthDp() - (measureText(balance) + 8), y);
		// Points use the reader's card state code as card kind, so the total row appears only when
		// it is "01".
		y = drawPointLines(response, WaonCardReader.cardStateCode, 0, y);
		y += addText("利用履歴", 0, y + 25);
		y += addImageOrResource("KDFBZ1", 0, y);
		drawTradeRows(screenName, response, y);
		addBottomButton(0, "KDFM00", "", "");
		setSoftKeys("ﾒﾆｭｰ", "");
		focusId = 0;
		// The setting is in seconds; 30 gives a 30000 ms delay.
		int timeoutSeconds = AreaDataStore.readIntItem("WAON_CARD_RESULT_TIMEOUT");
		// The task keeps its own reference because onTimeoutCancel sets the field to null;
		// cancelling resultTimer ends the timer whether or not the screen was still waiting.
		final Timer resultTimer = timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Only while this screen still waits: exitRequested is static, and a run started
				// meanwhile (a browser return) has screens of its own.
				if (waitingDisplay == WaonInquiryScreen.this) {
					WaonCardReader.stopReaderMode();
					requestExit();
				}
				resultTimer.cancel();
			}
		}, timeoutSeconds * 1000);
	}

	/**
	 * 利用履歴表示(センター)
	 * @param history
	 * @param pageNo
	 */
	private void showTradePage(Hashtable<String, String> history, int pageNo) {
		pageIndex = pageNo;
		// String.valueOf turns a missing next_flg into "null", which counts as having a next page;
		// only "0" marks the last page.
		if (String.valueOf(history.get("next_flg")).equals("0")) {
			hasNextPage = false;
		} else {
			hasNextPage = true;
		}
		// ヘッダ
		int y = 0;
		y += addImage("KDFBZ7", 0, 0);
		// 利用履歴
		y += addImageOrResource("KDFS3A", 0, y);
		y += 25;
		y += addImageOrResource("KDFBZ1", 0, y);

		drawTradeList(screenName, history, y);
		// Focus goes to the next button when present, else to previous, else to back; page 0 never
		// gets a previous button.
		if (!hasNextPage) {
			if (pageIndex == 0) {
				focusId = 0;
			} else {
				addBottomButton(2, "KDFM0C", "KDFM0D", "");
				focusId = 2;
			}
		} else {
			addBottomButton(1, "KDFM09", "KDFM0A", "");
			focusId = 1;
			if (pageIndex != 0) {
				addBottomButton(2, "KDFM0C", "KDFM0D", "");
			}
		}
		// 戻る
		addBottomButton(0, "KDFM00", "KDFM01", "");
		setSoftKeys("ﾒﾆｭｰ", "");
	}

	/**
	 * ボタンイベントリスナー　for 利用履歴表示(カード)画面
	 * @param button
	 */
	private void onCardHistoryAction(int button) {
		if (button == 0) {// 戻る
			// -1 ends the paging loop in onSelectHistory.
			pageIndex = -1;
			requestExit();
		}
		if (button == 1) {// ページ切替
			// Card history has only pages 0 and 1; the button toggles between them, and the loop
			// in onSelectHistory then shows KMG300 again with the new index.
			if (pageIndex == 0) {
				pageIndex = 1;
			} else if (pageIndex == 1) {
				pageIndex = 0;
			}
			requestContinue();
		}
	}

	/**
	 * ボタンイベントリスナー　for 利用履歴表示(センター)画面
	 * @param button
	 */
	private void onCenterHistoryAction(int button) {
		if (button == 0) {// 戻る
			pageIndex = -1;
			requestExit();
		}
		if (button == 1) {// 次頁
			// Next and previous move pageIndex only when allowed; the loop in onSelectHistory then
			// requests the new page number.
			if (!hasNextPage) {
				return;
			}
			pageIndex++;
			requestContinue();
		}
		if (button == 2) {// 前頁
			if (pageIndex == 0) {
				return;
			}
			pageIndex--;
			requestContinue();
		}
	}

	/**
	 * ボタンイベントリスナー　for カード情報表示画面
	 * @param button
	 */
	private void onCardInfoAction(int button) {
		if (button == 0) {// 戻る
			requestExit();
		}
	}

	/**
	 * ボタンイベントリスナー　for 読取操作画面
	 * @param button
	 */
	private void onConfirmAction(int button) {
		if (button == 1) {// 照会
			// 前画面記憶
			setMessage(screenName);
			// Both are static and keep the last attempt's values, so they are reset before each
			// read.
			errorCode = null;
			stopped = false;
			// 残高/利用履歴読取処理
			new WaonInquiryScreen("KMGX11").execute();
			if (exitRequested) {
				// 終了要求時は読み取りを停止する
				stopReading();
				return;
			}
			// stopped is set by stopReading when the user cancels, so no result or error screen
			// follows.
			if (stopped) {
				// 読み取りが中断された場合は次画面へ遷移しない
				return;
			}
			// A null errorCode means the worker reached its success path, so the reader result
			// screen follows; any code is shown as a message instead.
			if (errorCode == null) {
				new WaonInquiryScreen("KMGX12").execute();
			} else {
				InputValidator.showMessage(errorCode);
			}
		}
		if (button == 0) {// 戻る
			requestContinue();
		}
	}

	/**
	 * ボタンイベントリスナー　for カード読取画面
	 * @param button
	 */
	private void onFinishAction(int button) {
		if (button == 1) {// 中止
			// Both buttons cancel the read in the same way and hand control back.
			stopReading();
			// 呼び出し元に処理を移す
			requestContinue();
		}
		if (button == 0) {// 戻る
			stopReading();
			// 呼び出し元に処理を移す
			requestContinue();
		}
	}

	/**
	 * ボタンイベントリスナー　for 残高／利用履歴表示画面
	 * @param button
	 */
	private void onTimeoutCancel(int button) {
		if (button == 0) {// 戻る
			// Stops the reader mode started by the worker, then cancels and drops the timeout
			// timer so its task does not fire later.
			WaonCardReader.stopReaderMode();
			// タイムアウト用タイマーを停止する
			timer.cancel();
			timer.purge();
			timer = null;
			requestExit();
		}
	}

	/**
	 * ボタンイベントリスナー　for 残高／利用履歴照会画面
	 * @param button
	 */
	private void onSelectHistory(int button) {
		if (button == 1) {// カード内の利用履歴
			// ファイル存在チェック
			if (FelicaCard.checkCard() == 8001) {
				requestExit();
				return;
			}
			// カード識別確認
			int historyStatus = Integer.parseInt(FelicaCard.historyStatus, 2);
			if (historyStatus == 0) {
				new MessageDialog(10, AreaDataStore.formatItemLabel("MSG_KMMZ34")).execute();
				return;
			}
			tradeData = buildCardHistory();
			pageIndex = 0;
			// The table is built once and reused; each pass shows the page in pageIndex until a
			// handler sets -1 or an exit is requested.
			while (pageIndex != -1) {
				new WaonInquiryScreen("KMG300").execute();
				if (exitRequested) {
					break;
				}
				System.gc();
			}
		}
		if (button == 2) {// センターの利用履歴
			SettingsHolder request = new SettingsHolder();
			request.markFlagged(true);
			request.setLockMessageKind(0);
			request.setRegistrationRequired(true);
			pageIndex = 0;
			int lastShownPage = -1;
			while (true) {
				if (pageIndex == -1) {
					break;
				}
				// The page number goes with each request, so each response holds only that page.
				request.putValue("page_no", String.valueOf(pageIndex));
				int ret = IcCardClient.sendPlain("12110", request);
				// On success the response replaces tradeData and this page is remembered. -1
				// leaves the screen. -3 returns to the last page shown, and if none was shown
				// lastShownPage is -1, which ends the loop. Other codes send the same page again.
				if (ret == 0) {
					tradeData = IcCardClient.getLastResponse();
					lastShownPage = pageIndex;
					new WaonInquiryScreen("KMG310").execute();
					if (exitRequested) {
						break;
					}
					System.gc();
				} else if (ret == -1) {
					pageIndex = -1;
					requestExit();
				} else if (ret == -3) {
					// 直前に表示できたページに戻す
					pageIndex = lastShownPage;
				}
			}
		}
		if (button == 3) {// カード読み取り
			// setMessage records this screen's name before the next screen opens; the opened
			// screens copy Display.message into lastScreenId.
			setMessage(screenName);
			new WaonInquiryScreen("KMGX10").execute();
		}
		if (button == 4) {// カード情報
			setMessage(screenName);
			new WaonInquiryScreen("KMGD00").execute();
		}
		if (button == 0) {// 戻る
			requestExit();
		}
	}

	/**
	 * ソフトキーリスナー　for 利用履歴表示（カード）
	 */
	private void onCardHistorySoftKey() {
		// Leaves the same way as the back button: -1 stops the paging loop.
		pageIndex = -1;
		requestExit();
	}

	/**
	 * ソフトキーリスナー　for 利用履歴表示(センター)画面
	 */
	private void onCenterHistorySoftKey() {
		pageIndex = -1;
		requestExit();
	}

	/**
	 * ソフトキーリスナー　for カード読取画面
	 */
	private void onReadingSoftKey() {
		stopReading();
		// 呼び出し元に処理を移す
		requestContinue();
	}

	/**
	 * ソフトキーリスナー　for 残高／利用履歴表示画面
	 */
	private void onBalanceSoftKey() {
		// The soft key reuses the back-button path, including stopping the timer.
		onTimeoutCancel(0);
	}

	/**
	 * カード情報表示画面
	 */
	private void buildCardInfoScreen() {
		String img;
		int y = 0;
		if (FelicaCard.checkCard() == 8001) {
			requestExit();
			return;
		}
		// 前画面記憶
		lastScreenId = Display.message;
		// The header depends on the caller: KMGZ12 and KMGZ05 each get their own image, and any
		// other caller gets none.
		if (lastScreenId.equals("KMGZ12")) {
			img = "KDFBZ7";
			y += addImage(img, 0, 0);
		} else {
			if (lastScreenId.equals("KMGZ05")) {
				img = "KDFBZ4";
				y += addImage(img, 0, 0);
			}
		}
		// State "02" and "03" pick the description image; any other state shows the fatal error.
		if (!"02".equals(InputValidator.state)) {
			if (!"03".equals(InputValidator.state)) {
				InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			} else {
				img = "KDFSD1";
				y += addImageOrResource(img, 0, y);
			}
		} else {
			img = "KDFSD0";
			y += addImageOrResource(img, 0, y);
		}
		y += 25;
		// The limit comes from config value REM_VAL_LMT, with thousands separators.
		String text1 = "入金額の上限は"
				+ InputValidator.addThousandsSeparators(ConfigStore.getValue("REM_VAL_LMT")).concat("円です。");
		y += addText(text1, 0, y);
		y += 25;
		y += addText("WAON番号", 0, y);
		y += addText(FelicaCard.cardId, 0, y);
		y += 25;
		y += addText("ｺｰﾄﾞ", 0, y);
		y += addText(ConfigStore.getValue("SCRTY_CD"), 0, y);
		y += 25;
		// The registered number from JMB_NO is shown only in state "03".
		if ("03".equals(InputValidator.state)) {
			y += addText("ご登録のJMBお得意様番号", 0, y);
			y += addText(ConfigStore.getValue("JMB_NO"), 0, y);
			y += 25;
		}
		// The issuer lines follow the same state split as the image above.
		if (!"02".equals(InputValidator.state)) {
			if (!"03".equals(InputValidator.state)) {
				InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			} else {
				String text3 = "ﾓﾊﾞｲﾙJMB WAON発行者";
				String text4 = "ｿﾗﾐﾈ株式会社";
				y += addText(text3, 0, y);
				y += addText(text4, 0, y);
			}
		} else {
			String text3 = "ﾓﾊﾞｲﾙWAON発行者";
			String text4 = "ｷｬﾅﾃｰｷ株式会社";
			y += addText(text3, 0, y);
			y += addText(text4, 0, y);
		}
		y += 25;
		String text2 = "ｵｵｻｶｻﾞﾇ株式会社";
		String text3 = "ﾊﾞﾘｭｰ発行者";
		y += addText(text3, 0, y);
		y += addText(text2, 0, y);
		addBottomButton(0, "KDFM00", "KDFM01", "");
		focusId = 0;
		setSoftKeys("ﾒﾆｭｰ", "");
	}

	/**
	 * 読取操作画面
	 */
	private void buildReadOperationScreen() {
		lastScreenId = Display.message;
		int y = 0;
		y += addImage("KDFBZ7", 0, 0);
		y += addImageOrResource("KDFSX6", 0, y);
		y += 30;
		addHalfButton(1, "KDFCX5", "", "", getContentWidthDp() / 2, y + 25);
		addBottomButton(0, "KDFM0I", "", "");
		focusId = 1;
		setSoftKeys("戻る", "");
	}

	/**
	 * ボタンイベントリスナー
	 * @param button
	 */
	@Override
	public void onFocusIdle(int button) {
		// メインメニュー
		if (this.screenName == "KMGZ10") {
			// Routing is by screenName, so one button number means different actions on different
			// screens; screen IDs without a handler ignore the button.
			onMenuAction(button);
		}
		// 利用履歴照会画面
		if (this.screenName == "KMGZ12") {
			onSelectHistory(button);
		}
		// 利用履歴表示画面
		if (this.screenName == "KMG300") {
			onCardHistoryAction(button);
		}
		// 利用履歴表示(センター)
		if (this.screenName == "KMG310") {
			onCenterHistoryAction(button);
		}
		// 読取操作画面
		if (this.screenName == "KMGX10") {
			onConfirmAction(button);
		}
		// 残高/利用履歴読取待ち画面
		if (this.screenName == "KMGX11") {
			onFinishAction(button);
		}
		// 残高/利用履歴表示画面
		if (this.screenName == "KMGX12") {
			onTimeoutCancel(button);
		}
		// カード情報表示画面
		if (this.screenName == "KMGD00") {
			onCardInfoAction(button);
		}
	}

	/**
	 * ソフトキー１押下時
	 */
	@Override
	public void onSoftKey1() {
		// 利用履歴表示画面
		if (this.screenName == "KMG300") {
			onCardHistorySoftKey();
		// 利用履歴表示(センター)画面
		} else if (this.screenName == "KMG310") {
			onCenterHistorySoftKey();
		// 残高/利用履歴読取待ち画面
		} else if (this.screenName == "KMGX11") {
			onReadingSoftKey();
		// 残高/利用履歴表示画面
		} else if (this.screenName == "KMGX12") {
			onBalanceSoftKey();
		// その他の画面
		} else {
			// Screens not listed keep the Display default soft key.
			super.onSoftKey1();
		}
	}

	/**
	 * 読取を止める
	 */
	public void stopReading() {
		// The flag is set even when there is no worker, as on the KMGX10 instance in
		// onConfirmAction, so that caller skips the result and error screens.
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		stopped = true;
	}

	/**
	 * ボタンイベントリスナー　for 残高／利用履歴のメインメニュー画面
	 * @param button
	 */
	private void onMenuAction(int button) {
		String url;
		if (button == 1) {// お問い合わせ
			InputValidator.tryActivateApp(AreaDataStore.getItemString("INQUIRY_TEL_URL"));
		}
		if (button == 2) {
			// Button 2 records a fixed caller ID rather than this screen's name.
			setMessage("KMGZ11");
			new WaonMembershipScreen("KMGC00").execute();
		}
		if (button == 3) {
			setMessage(screenName);
			new WaonMembershipScreen("KMGE00").execute();
		}
		if (button == 4) {// ご利用条件
			// States "03" and "02" open different rule pages; any other state is fatal.
			if ("03".equals(InputValidator.state)) {
				url = "SERVICE_RULE_JAL_SITE_URL";
				InputValidator.tryActivateApp(AreaDataStore.getItemString(url));
			} else if (!"02".equals(InputValidator.state)) {
				InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
			} else {
				url = "SERVICE_RULE_SITE_URL";
				InputValidator.tryActivateApp(AreaDataStore.getItemString(url));
			}
		}
		if (button == 5) {
			// The dialog header is switched for the membership screen and restored to the
			// main-menu header after it returns.
			MessageDialog.headerImageId = "KDFBZ4";
			new WaonMembershipScreen("KMG410").execute();
			MessageDialog.headerImageId = "KDFBZ6";
		}
		if (button == 6) {// よくある質問
			InputValidator.tryActivateApp(AreaDataStore.getItemString("FAQ_SITE_URL"));
		}
		if (button == 0) {
			requestContinue();
		}
	}

	/**
	 * カード内の利用履歴とポイント情報を生成する。
	 * @return 利用履歴情報（カード未タッチ時はnull）
	 */
	private Hashtable<String, String> buildCardHistory() {
		// Arrays hold one slot per TRADE_DISP_NUM; tradeVal row 0 holds amounts and row 1 holds
		// balances.
		int listNum = AreaDataStore.readIntItem("TRADE_DISP_NUM");
		int lastSlot = listNum - 1;
		int[][] tradeVal = new int[2][listNum];
		String[] tradeDate = new String[listNum];
		String[] chargeMeans = new String[listNum];
		String[] item;
		int slot = Integer.parseInt(FelicaCard.historyStatus, 2);
		// The history status is read as a binary string, so "11" gives 3. Zero means no card was
		// touched, and the caller then gets null instead of a table.
		if (slot == 0) {// 0の場合カードはタッチされてない
			return null;
		}
		// The first slot is one below the card's binary history status, and each older trade moves
		// one slot back, wrapping from 0 to TRADE_DISP_NUM-1. With TRADE_DISP_NUM 5 and history
		// status "01", trades 1 to 3 land in slots 0, 4 and 3.
		slot = (slot == 0 ? lastSlot : slot - 1);
		// 利用日時
		tradeDate[slot] = String.valueOf(FelicaCard.history1Year + 2005) + "/"
				+ InputValidator.padLeft(FelicaCard.history1Month, 2)
				+ "/"
				+ InputValidator.padLeft(FelicaCard.history1Day, 2)
				+ " "
				+ InputValidator.padLeft(FelicaCard.history1Hour, 2)
				+ ":"
				+ InputValidator.padLeft(FelicaCard.history1Minute, 2);
		// 入金方法
		chargeMeans[slot] = InputValidator.padLeft(FelicaCard.history1Type, 2)
				+ Integer.parseInt(FelicaCard.history1Flags, 2);
		// Each trade fills date, means code and both values at one slot; the year field has 2005
		// added, and the means code is the type padded to two characters followed by the flags
		// read as binary, so flags "10" append 2.
		tradeVal[0][slot] = FelicaCard.history1Amount;
		tradeVal[1][slot] = FelicaCard.history1Balance;
		// Steps back one slot for the second trade; the third trade repeats this.
		slot = (slot == 0 ? lastSlot : slot - 1);
		tradeDate[slot] = String.valueOf(FelicaCard.history2Year + 2005) + "/"
				+ InputValidator.padLeft(FelicaCard.history2Month, 2)
				+ "/"
				+ InputValidator.padLeft(FelicaCard.history2Day, 2)
				+ " "
				+ InputValidator.padLeft(FelicaCard.history2Hour, 2)
				+ ":"
				+ InputValidator.padLeft(FelicaCard.history2Minute, 2);
		chargeMeans[slot] = InputValidator.padLeft(FelicaCard.history2Type, 2)
				+ Integer.parseInt(FelicaCard.history2Flags, 2);
		tradeVal[0][slot] = FelicaCard.history2Amount;
		tradeVal[1][slot] = FelicaCard.history2Balance;
		slot = (slot == 0 ? lastSlot : slot - 1);
		tradeDate[slot] = String.valueOf(FelicaCard.history3Year + 2005) + "/"
				+ InputValidator.padLeft(FelicaCard.history3Month, 2)
				+ "/"
				+ InputValidator.padLeft(FelicaCard.history3Day, 2)
				+ " "
				+ InputValidator.padLeft(FelicaCard.history3Hour, 2)
				+ ":"
				+ InputValidator.padLeft(FelicaCard.history3Minute, 2);
		chargeMeans[slot] = InputValidator.padLeft(FelicaCard.history3Type, 2)
				+ Integer.parseInt(FelicaCard.history3Flags, 2);
		tradeVal[0][slot] = FelicaCard.history3Amount;
		tradeVal[1][slot] = FelicaCard.history3Balance;
		// Rows go into pointsInfo in slot order 0 to TRADE_DISP_NUM-1, not in trade order.
		Hashtable<String, String> pointsInfo = new Hashtable<String, String>();
		int i = 0;
		int cnt = 0;
		// With no row, data_cnt stays 0.
		pointsInfo.put("data_cnt", "0");
		while (i < listNum) {
			item = AreaDataStore.splitItem("TRADE" + chargeMeans[i], ",");
			// Slots that were never filled, or hold the code "000", add no row, and cnt advances
			// only past a row, so the row keys have no gaps.
			if (chargeMeans[i] != null && !chargeMeans[i].equals("000")) {
				// A TRADE entry whose field 0 is "1" splits into two rows: field 2's code at the
				// lower key and field 1's code just above it. Each code's own TRADE entry field 3
				// picks amount (0) or balance (1). With cnt 0, field 2's row lands at key 0 and
				// field 1's at key 1, and cnt ends at 2.
				if (item[0].equals("1")) {
					// 1件の取引を2件の履歴として登録する
					cnt++;
					int valueIndex = Integer.parseInt(AreaDataStore.splitItem("TRADE" + item[1], ",")[3]);
					// 利用日時
					pointsInfo.put("trade_date_" + String.valueOf(cnt), tradeDate[i]);
					// 入金方法
					pointsInfo.put("charge_means_" + String.valueOf(cnt), item[1]);
					// 利用金額
					pointsInfo.put("use_val_" + String.valueOf(cnt), String.valueOf(tradeVal[valueIndex][i]));
					int prev = cnt - 1;
					valueIndex = Integer.parseInt(AreaDataStore.splitItem("TRADE" + item[2], ",")[3]);
					// 利用日時
					pointsInfo.put("trade_date_" + String.valueOf(prev), tradeDate[i]);
					// 入金方法
					pointsInfo.put("charge_means_" + String.valueOf(prev), item[2]);
					// 利用金額
					pointsInfo.put("use_val_" + String.valueOf(prev), String.valueOf(tradeVal[valueIndex][i]));
					cnt = prev + 1;
				} else {
					int valueIndex = Integer.parseInt(AreaDataStore.splitItem("TRADE" + chargeMeans[i], ",")[3]);
					pointsInfo.put("trade_date_" + String.valueOf(cnt), tradeDate[i]);
					pointsInfo.put("charge_means_" + String.valueOf(cnt), chargeMeans[i]);
					pointsInfo.put("use_val_" + String.valueOf(cnt), String.valueOf(tradeVal[valueIndex][i]));
				}
				// data_cnt is the key of the last row written, not a row count; three single rows
				// leave it at 2.
				pointsInfo.put("data_cnt", new Integer(cnt).toString());
				cnt++;
			}
			i++;
		}
		String key = "pointtatal";
		String value;
		// With valid data, point1, point2 and their sum come from calcPeriodSplit with separators
		// added, and the two dates come from splitMonthRange between the issue date and now,
		// formatted with the month-end pattern.
		if (FelicaCard.isDataValid()) {
			pointsInfo.put("pointused", "1");
			int[] data = InputValidator.calcPeriodSplit(FelicaCard.issueDate, FelicaCard.purseDate,
					FelicaCard.purseBalance, FelicaCard.purseCashBack);
			pointsInfo.put("point1", InputValidator.addThousandsSeparators(String.valueOf(data[0])));
			pointsInfo.put("point2", InputValidator.addThousandsSeparators(String.valueOf(data[1])));
			pointsInfo.put("pointtatal", InputValidator.addThousandsSeparators(String.valueOf(data[0] + data[1])));
			DateValue[] dataList = InputValidator.splitMonthRange(new DateValue(FelicaCard.issueDate),
					new DateValue(InputValidator.getTimestamp(0)));
			String data1 = dataList[0].format("yyyy年M月末日");
			value = dataList[1].format("yyyy年M月末日");
			pointsInfo.put("point1date", data1);
			key = "point2date";
		} else {
			value = "0";
			pointsInfo.put("pointused", "0");
		}
		// On the valid path this writes point2date with the second date; otherwise it writes
		// pointtatal as "0", so drawPointLines finds a total on either path.
		pointsInfo.put(key, value);
		return pointsInfo;
	}
}
