/*
 * Sends form-encoded requests about a contactless card to a web service, runs the card sessions
 * that replies point to through a "surl", and separately reads RSS items. Each public send entry
 * point locks syncLock, sets busy, and calls runSequence with a five-element step array. That
 * array chooses which stages run and how each handles failure: registration check, generic
 * request, card init, surl session and a follow-up request named by next_id. All stages share
 * static state: responseData holds the latest parsed reply, errorMessage holds the text later
 * shown in dialogs, pendingLock holds the card lock, and tidState with acquiredNumber tracks a
 * number the server hands out. Stages return CONTINUE_FLOW to go on, RETRY_CARD_READ to restart
 * the card loop, or a final status.
 */
package app.felica;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import waon.app.App;
import waon.app.R;

public class IcCardClient extends AreaDataStore {
	/**
	 * Result of the last HttpHelper call; 0 means success, and setErrorByCode turns nonzero values
	 * into messages.
	 */
	public static int    resultCode   = 0;
	/**
	 * Written by checkResponse, setErrorByCode and setErrorFromCode, shown by showLastError and
	 * put before the question in showConfirmDialog.
	 */
	public static String errorMessage = "";

	/**
	 * Read once when the class loads, so later changes to App.isTestMode have no effect here.
	 */
	private static boolean debugMode   = App.isTestMode;
	/**
	 * Null until initRequest or sendInit loads it from the string resource; sendRequest and
	 * sendCheckRequest post to it.
	 */
	private static String  webservUrl  = null;

	/**
	 * Replaced by every sendRequest and set to null on a transport failure; the stages read
	 * next_id, surl, return_msg and return_cd from it.
	 */
	private static Hashtable<String,String> responseData = null;
	/**
	 * Updated only by requests that pass saveResponse as true, which are the register and generic
	 * requests, so lock and card requests leave it unchanged.
	 */
	private static Hashtable<String,String> lastResponse = null;
	/**
	 * Held while runSequence runs when settings ask for it; showConfirmDialog may release and
	 * re-take it or create one.
	 */
	private static CardLock pendingLock = null;
	/**
	 * Kept so that showConfirmDialog can create a new lock with the same message kind.
	 */
	private static int      lockMessageKind = 0;
	// RSS
	public static int parseStatus = 0;
	/**
	 * Set to "1.0" or "2.0" for each accepted RSS item and read by getDateFormat.
	 */
	public static String rssVersion = "";

	/**
	 * Returns the helper's response bytes whatever the status; callers must check resultCode to
	 * tell a failed GET apart.
	 */
	public static byte[] fetchBytes(String urlString) {
		HttpHelper h = new HttpHelper();
		resultCode = h.get(urlString);
		return h.response;
	}

	public static String fetchString(String url) {
		byte[] b = fetchBytes(url);
		return b != null ? decodeBytes(b) : "";
	}

	/**
	 * Returns null when the GET fails, so callers test for null instead of catching an exception.
	 */
	public static InputStream openStream(String urlString) {
		HttpHelper h = new HttpHelper();
		resultCode = h.get(urlString);
		return resultCode != 0 ? null : new ByteArrayInputStream(h.response);
	}

	public static byte[] encodeMs932(String str) {
		try { return str.getBytes("MS932"); }
		catch (UnsupportedEncodingException e) {
			return str.getBytes();
		}
	}

	public static String decodeBytes(byte[] data) {
		try { return new String(data, "MS932"); }
		catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	/**
	 * Splits on '&' and keeps everything after the first '=' as the value, so "a=b=c" gives a ->
	 * "b=c". A token with no '=' or with an empty value, such as "a=", splits to one part and is
	 * dropped. A later duplicate key overwrites an earlier one. Values are not URL-decoded here,
	 * which is why requestSurl decodes surl itself.
	 */
	public static Hashtable<String,String> parseQuery(String data) {
		Hashtable<String,String> result =
			new Hashtable<String,String>();

		for (String token : data.split("\\&")) {
			String[] pair = token.split("=");
			if (pair.length > 1)
				result.put(pair[0], token.substring(pair[0].length()+1));
		}
		return result;
	}

	/**
	 * Outside debug mode the card blocks are joined into one array. In debug mode a zero-filled
	 * 640-byte array is returned whatever the input.
	 */
	public static byte[] combineBytes(byte[][] items) {
		return !debugMode ? InputValidator.concatAll(items) : new byte[640];
	}

	/**
	 * rssVersion is only ever assigned these literals. While it is neither of them, for example
	 * before any item is accepted, the pattern is null and the SimpleDateFormat constructor throws
	 * NullPointerException.
	 */
	public static SimpleDateFormat getDateFormat() {
    	String format =
    			rssVersion == "1.0" ? "yyyy-MM-dd'T'HH:mm:ss" :
    			rssVersion == "2.0" ? "EEE, dd MMM yyyy HH:mm:ss 'GMT'" : null;
    	return new SimpleDateFormat(format, Locale.US);
	}

	/**
	 * toString gives key=value with no URL encoding; toLogString uses it to build log lines.
	 */
	static class ParamPair extends Pair<String,String> {
		ParamPair(String first, String second) {
			super(first, second);
		}
		// パラメータをクエリ文字列で返す
		@Override
		public String toString() {
			return first + "=" + second;
		}
	}

	private static ParamPair pair(String key, String value) {
		return new ParamPair(key, value);
	}

	/**
	 * Steps {0,0,2,6,4} skip the registration check and the generic request. They run card init,
	 * surl handling in mode 6 and next_id mode 4, with an empty request id. If checkResponse asked
	 * for a reset during the run, a -3 result is reported as -1.
	 */
	public static int send(SettingsHolder settings) {
		synchronized (syncLock) {
			try {
				busy = true;
				int status = runSequence("", settings,
					new int[]{ 0, 0, 2, 6, 4 }, false);
				if (needsReset) {
					if (status == -3)
						status = -1;
					needsReset = false;
				}
				return status;
			} finally {
				busy = false;
			}
		}
	}
	/**
	 * Set by checkResponse after ConfigStore.resetConfig. send, sendWithId and sendPlain turn -3
	 * into -1 and clear it; sendNoRetry and sendWithConfirm only clear it.
	 */
	private static boolean needsReset = false;

	/**
	 * Working state for one runSequence call, created there and passed to every stage.
	 */
	static class RequestState {
		public class CardStatus {
			/**
			 * Written by the session callbacks in requestSurl. checkRegistration and
			 * handleCardError reuse the same instance within one sequence.
			 */
			public boolean success = false;
			public boolean expired = false;
			public int     errorCode;
		}
		public class CardInfo {
			// IDm
			public String idm = null;
			// カード識別番号
			public String waonNo = null;
			// カードバージョン
			public String cardVersion = null;
			// カードコード
			public String icCode = null;
			public String containerIssue = null;
			// サービスブロック全データ
			public byte[][] icInfo = null;
		}
		/**
		 * Set only by initCard and read by retryWithNextId.
		 */
		boolean cardInitRan = false;
		/**
		 * Returned by runSequence when every stage continues. It starts at 0; initCard sets it to
		 * -1, and only retryWithNextId sets it back to 0, when the key version is 8002.
		 */
		int status = 0;
		/**
		 * Shown after the stages: either return_msg from the register reply or the item text set
		 * by retryWithNextId.
		 */
		String message = null;
		CardStatus cardState = new CardStatus();
		CardInfo cardInfo = new CardInfo();
	}

	/**
	 * Bypasses runSequence, so no lock is taken, responseData and errorMessage are not cleared
	 * first, and there is no reset handling. Returns 0 when the generic request succeeds and -3
	 * otherwise, including when the card read returns nonzero.
	 */
	public static int sendInit(String requestId, SettingsHolder settings) {
		synchronized (syncLock) {
			int status = -3;
			try {
				busy = true;
				if (FelicaCard.readCardInfoSync(false) == 0) {
					RequestState state = new RequestState();
					if (!debugMode) {
						state.cardInfo.waonNo = FelicaCard.cardId;
						state.cardInfo.idm = FelicaCard.idmHex;
						state.cardInfo.cardVersion = FelicaCard.icCode;
						state.cardInfo.icCode = FelicaCard.icCodeReversed;
						state.cardInfo.containerIssue = FelicaCard.containerIssueInfoHex;
					} else {
						// for test
						state.cardInfo.waonNo = "3456789012345678";
						state.cardInfo.idm = "1234567890123456";
						state.cardInfo.cardVersion = "0000";
						state.cardInfo.icCode = App.appCode;
						state.cardInfo.containerIssue = "00000000000000000000000000000000";
					}
					// sendRequest posts to webservUrl, so it must be loaded before
					// sendGenericRequest.
					webservUrl = App.getAppContext().getString(R.string.acs_webserv_url);
					status = sendGenericRequest(requestId, settings.getValues(), false, 0, state.cardInfo) ? 0: -3;
				}
			} finally {
				busy = false;
			}
			return status;
		}
	}

	/**
	 * Indices of flowSteps: [0] turns on checkRegistration, [1] is the handleRetry mode, [2] turns
	 * on initCard, [3] is the handleCardError mode, [4] is the retryWithNextId mode. Stages may
	 * set flowSteps[2] to 2 to turn card init on for the rest of the run. Each caller builds a
	 * fresh array, so this change does not carry into later calls.
	 */
	private static int runSequence(String requestId,
			SettingsHolder settings, final int[] flowSteps, boolean needsCardInfo) {
		pendingLock = null;
		try {
			lockMessageKind = settings.getLockMessageKind();
			if (settings.isCardLockShown()) {
				pendingLock = new CardLock();
				pendingLock.acquire(lockMessageKind);
			}
			RequestState workingState = new RequestState();
			// initRequest has already shown its own dialog. Mode 3 callers get -2 and the others
			// get -1.
			if (!initRequest(settings, workingState.cardInfo))
				return flowSteps[3] == 3 ? -2 : -1;
			int status = 0;
			if (flowSteps[0] != 0 &&
				(status = checkRegistration(requestId, flowSteps, workingState)) != CONTINUE_FLOW) {
				return status;
			}
			// When handleRetry in mode 6 gets a confirmed retry, it sets flowSteps[2] and
			// continues, so the loop below then runs initCard.
			if (flowSteps[1] != 0 &&
				(status = handleRetry(requestId, settings, flowSteps, needsCardInfo,
						workingState)) != CONTINUE_FLOW) {
				return status;
			}
			// The loop restarts from card init whenever initCard or handleCardError returns
			// RETRY_CARD_READ; retryWithNextId never returns it.
			while (true) {
				if (flowSteps[2] != 0) {
					status = initCard(settings, flowSteps, workingState);
					if (status == RETRY_CARD_READ) continue;
					if (status != CONTINUE_FLOW) return status;
				}
				if (flowSteps[3] != 0) {
					status = handleCardError(flowSteps, workingState);
					if (status == RETRY_CARD_READ) continue;
					if (status != CONTINUE_FLOW) return status;
				}
				if (flowSteps[4] != 0) {
					status = retryWithNextId(flowSteps, needsCardInfo, workingState);
					if (status != CONTINUE_FLOW) return status;
				}
				break;
			}
			// The card info is read again before the message is shown.
			if (workingState.message != null) {
				FelicaCard.readCardInfoSync(false);
				new MessageDialog(1, workingState.message).show();
			}
			return workingState.status;
		} finally {
			// いずれの場合もロックを解除する
			if (pendingLock != null) {
				pendingLock.release();
				pendingLock = null;
			}
		}
	}

	// 各処理の戻り値: やり直し / 次の処理へ
	private static final int RETRY_CARD_READ = 1;
	/**
	 * Both values are positive, so they cannot collide with the statuses the stages return: 0, -1,
	 * -2, -3 and -5.
	 */
	private static final int CONTINUE_FLOW   = 2;

	/**
	 * Repeats the follow-up request until it succeeds. Only a declined dialog ends the loop early.
	 * Callers pass mode 4 or 7 in flowSteps[4].
	 */
	private static int retryWithNextId(int[] flowSteps,
			boolean needsCardInfo, RequestState state) {
		// next_id is taken once from the reply of the earlier stage. Each failed attempt leaves
		// its error in errorMessage, which the confirm dialog then shows.
		if (responseData.get("next_id") != null) {
			String nextId = responseData.get("next_id");
			while (!sendCardRequest(nextId, state.cardState, state.cardInfo)) {
				// In mode 4, declining checks the key version: 0 shows a message and returns -1,
				// 8002 returns 0, and any other value returns -1.
				if (flowSteps[4] == 4 && !showConfirmDialog("MSG_KMMZ2W")) {
					int keyVersion = FelicaCard.checkKeyVersion();
					if (keyVersion == 0)
						showErrorMessage("MSG_KMMZ2V");
					else if (keyVersion == 8002)
						return 0;
					return -1;
				}
				if (flowSteps[4] == 7 && !showConfirmDialog("MSG_KMMZ2W"))
					return 0;
			}
			// cardInitRan is set only by initCard, so this message appears only when card init ran
			// in this sequence.
			if (state.cardInitRan) {
				// A key version of 8002 turns the -1 that initCard set back into a success status.
				if (FelicaCard.checkKeyVersion() == 8002)
					state.status = 0;
				state.message = formatItemLabel("MSG_KMMZ41");
			}
		}
		return CONTINUE_FLOW;
	}

	/**
	 * Skipped in debug mode or when the latest reply carries no surl. The card blocks are read
	 * only if an earlier stage has not read them.
	 */
	private static int handleCardError(int[] flowSteps, RequestState state) {
		if (debugMode)
			return CONTINUE_FLOW;
		if (responseData.get("surl") == null)
			return CONTINUE_FLOW;
		if (state.cardInfo.icInfo == null)
			state.cardInfo.icInfo = FelicaCard.readServiceBlocks();
		if (state.cardInfo.icInfo == null) {
			showErrorMessage("MSG_KMMZ2X");
			return flowSteps[3] == 3 ? -2 : -1;
		}
		// When the session fails, mode 3 and mode 6 with codes 9014 or 9015 fall through to the
		// error dialog and App.finishApp. Mode 8 returns -5, and other modes continue.
		if (!requestSurl(state.cardState)) {
			switch (flowSteps[3]) {
			case 3:
				break;
			case 6:
				if (state.cardState.errorCode == 9015 ||
					state.cardState.errorCode == 9014) {
					//予期しないエラー
					errorMessage = "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)";
				} else {
					if (!showConfirmDialog("MSG_KMMZ2S")) {
						showErrorMessage("MSG_KMMZ2V");
						return -1;
					}
					// Turning on card init makes the restarted loop read the card and register
					// again before it retries the session.
					flowSteps[2] = 2;
					return RETRY_CARD_READ;
				}
				break;
			case 8:
				if (!showConfirmDialog("MSG_KMMZ3B")) {
					App.finishApp();
				}
				return -5;
			default:
				return CONTINUE_FLOW;
			}
			showLastError();
			// After App.finishApp the method still returns CONTINUE_FLOW.
			App.finishApp();
		}
		return CONTINUE_FLOW;
	}

	/**
	 * Repeats the generic request until it succeeds or the mode in flowSteps[1] ends it. Mode 1
	 * tries once. Mode 6 offers a retry through card init. Mode 8 returns -5.
	 */
	private static int handleRetry(String requestId,
			SettingsHolder settings, int[] flowSteps,
			boolean needsCardInfo, RequestState state) {
		// With needsCardInfo, the blocks are read again on each attempt, so ic_info reflects the
		// card as it is at that moment. Modes other than 1, 6 and 8 keep retrying until a request
		// succeeds.
		while (true) {
			if (needsCardInfo && !debugMode) {
				state.cardInfo.icInfo = FelicaCard.readServiceBlocks();
				if (state.cardInfo.icInfo == null) {
					showErrorMessage("MSG_KMMZ2X");
					return -1;
				}
			}
			if (sendGenericRequest(requestId, settings.getValues(),
					needsCardInfo, flowSteps[0], state.cardInfo)) {
				Callback cb = settings.getCallback();
				if (cb != null)
					cb.onComplete();
				break;
			}
			if (flowSteps[1] == 1) {
				showLastError();
				// KZMZ1R, or a return_cd starting with KVM0, KVM1 or KVM2, yields -1; any other
				// failure, including a transport failure with no reply, yields -3.
				if (isRetryRequired() || isKvmError()) {
					return -1;
				}
				return -3;
			}
			if (flowSteps[1] == 6) {
				if (isRetryRequired()) {
					errorMessage += formatItemLabel("MSG_KMMZ2V");
					showLastError();
					return -1;
				}
				if (!showConfirmDialog("MSG_KMMZ2S")) {
					showErrorMessage("MSG_KMMZ2V");
					return -1;
				}
				// The retry is handed to runSequence's loop, which now runs initCard because
				// flowSteps[2] is nonzero.
				flowSteps[2] = 2;
				break;
			}
			if (flowSteps[1] == 8) {
				if (!showConfirmDialog("MSG_KMMZ3B")) {
					App.finishApp();
				}
				return -5;
			}
		}
		// In debug mode App.appCode changes by request id, and initRequest copies it into icCode
		// for later requests. For 18120 it toggles: "2000" becomes "3000", and any code not
		// starting with '2' becomes "2000".
		if (debugMode) {
			if ("01120".equals(requestId)) {
				App.appCode = "2000";
			} else if ("20110".equals(requestId) || "20150".equals(requestId) || "17110".equals(requestId)) {
				App.appCode = "1000";
			} else if ("01150".equals(requestId)) {
				App.appCode = "3000";
			} else if ("18120".equals(requestId)) {
				if ("2".equals(App.appCode.substring(0, 1)))
				{
					App.appCode = "3000";
				} else {
					App.appCode = "2000";
				}
			}
		}
		return CONTINUE_FLOW;
	}

	/**
	 * Sends the lock request with requestId as lock_id, then runs the surl session from that
	 * reply. A failed lock request returns -3. A failed session returns -1 with a specific message
	 * when checkCardKind(0) holds, and -3 otherwise.
	 */
	private static int checkRegistration(
			String requestId, int[] flowSteps, RequestState state) {
		if (!debugMode) {
			state.cardInfo.icInfo = FelicaCard.readServiceBlocks();
			if (state.cardInfo.icInfo == null) {
				showErrorMessage("MSG_KMMZ2X");
				return -1;
			}
		}
		if (!sendLockRequest(requestId, state.cardInfo)) {
			showLastError();
			return -3;
		}
		if (!requestSurl(state.cardState)) {
			FelicaCard.readCardInfoSync(false);
			if (InputValidator.checkCardKind(0)) {
				showErrorMessage("MSG_KMMZ4A");
				return -1;
			}
			showLastError();
			return -3;
		}
		return CONTINUE_FLOW;
	}

	/**
	 * Registers the card with request 99130. A declined retry returns -1. A confirmed retry
	 * returns RETRY_CARD_READ, so runSequence reads the card again. The do/while(false) lets break
	 * skip straight to the success path.
	 */
	private static int initCard(SettingsHolder settings, int[] flowSteps,
			RequestState state) {
		state.status = -1;
		if (!debugMode && (state.cardInfo.icInfo =
				FelicaCard.readServiceBlocks()) == null) {
			showErrorMessage("MSG_KMMZ2X");
			return -1;
		}
		do {
			state.cardInitRan = true;
			if (sendRegisterRequest(state.cardInfo))
				break;
			if (!showConfirmDialog("MSG_KMMZ2S")) {
				showErrorMessage("MSG_KMMZ2V");
				return -1;
			}
			flowSteps[2] = 2;
			return RETRY_CARD_READ;
		} while (false);
		Callback cb = settings.getCallback();
		if (cb != null)
			cb.onComplete();
		// When the reply names no follow-up request, its return_msg is kept for the dialog at the
		// end of runSequence.
		if (responseData.get("next_id") == null)
			state.message = responseData.get("return_msg");
		return CONTINUE_FLOW;
	}

	/**
	 * Clears the reply and error state from any earlier run, then fills the card number by key
	 * version. Version 0 reads the card and fails on 8001. Version 8002 uses the sixteen-zero
	 * number, which sendCardRequest treats like a missing one. Any other version fails. Returns
	 * false after showing a dialog.
	 */
	private static boolean initRequest(SettingsHolder settings, RequestState.CardInfo cardInfo) {

		// 通信データを初期化する
		responseData = lastResponse = null;
		errorMessage = null;
		int keyVersion = FelicaCard.checkKeyVersion();
		switch (keyVersion) {
		case 0:
			if (FelicaCard.readCardInfoSync(false) == 8001) {
				showErrorMessage("MSG_KMMZ32");
				return false;
			}
			cardInfo.waonNo = FelicaCard.cardId; break;
		case 8002:
			cardInfo.waonNo = "0000000000000000"; break;
		default:
			showErrorMessage("MSG_KMMZ32");
			return false;
		}
		if (!debugMode) {
			cardInfo.idm = FelicaCard.idmHex;
			cardInfo.cardVersion = FelicaCard.icCode;
			cardInfo.icCode = FelicaCard.icCodeReversed;
			cardInfo.containerIssue = FelicaCard.containerIssueInfoHex;
		} else { // for test
			cardInfo.idm = "1234567890123456";
			cardInfo.cardVersion = "0000";
			cardInfo.icCode = App.appCode;
			cardInfo.containerIssue = "00000000000000000000000000000000";
		}
		webservUrl = App.getAppContext().getString(R.string.acs_webserv_url);
		// A request that requires registration is refused until registration is complete.
		if (settings.isRegistrationRequired() && !InputValidator.isRegistrationComplete()) {
			showErrorMessage("MSG_KMMZ2P");
			return false;
		}
		return true;
	}

	/**
	 * The reply is saved into lastResponse, and initCard reads next_id and return_msg from it.
	 */
	private static boolean sendRegisterRequest(RequestState.CardInfo cardInfo) {
		byte[] icInfo = combineBytes(cardInfo.icInfo);
		List<ParamPair> params = new ArrayList<ParamPair>();
		params.add(pair("id", "99130"));
		params.add(pair("idm", cardInfo.idm));
		params.add(pair("waon_no", cardInfo.waonNo));
		params.add(pair("soft_ver", "x02.26.00"));
		params.add(pair("card_version", cardInfo.cardVersion));
		params.add(pair("ic_info", ByteCodec.encode(icInfo)));
		params.add(pair("ic_code", cardInfo.icCode));
		params.add(pair("container_issue_info", cardInfo.containerIssue));
		return sendRequest(webservUrl, params, "99130", cardInfo, true);
	}

	/**
	 * The caller's request id goes out as lock_id while the request id is fixed; the reply is not
	 * saved into lastResponse.
	 */
	private static boolean sendLockRequest(String lockId,
			RequestState.CardInfo cardInfo) {
		byte[] icInfo = combineBytes(cardInfo.icInfo);
		List<ParamPair> requestData = new ArrayList<ParamPair>();
		requestData.add(pair("id", "99140"));
		requestData.add(pair("idm", cardInfo.idm));
		requestData.add(pair("waon_no", cardInfo.waonNo));
		requestData.add(pair("soft_ver", "x02.26.00"));
		requestData.add(pair("card_version", cardInfo.cardVersion));
		requestData.add(pair("ic_info", ByteCodec.encode(icInfo)));
		requestData.add(pair("lock_id", lockId));
		requestData.add(pair("ic_code", cardInfo.icCode));
		requestData.add(pair("container_issue_info", cardInfo.containerIssue));
		return sendRequest(webservUrl, requestData,
				"99140", cardInfo, false);
	}

	/**
	 * Fills a missing or zero card number first. Key version 0 reads the card, and 8001 fails
	 * without a new message. ic_info is sent only under key version 0, from blocks read fresh;
	 * 8002 sends without it, and any other version fails with MSG_KMMZ32.
	 */
	private static boolean sendCardRequest(String requestId,
			RequestState.CardStatus cardState, RequestState.CardInfo cardInfo) {
		if (cardInfo.waonNo == null || cardInfo.waonNo.length() <= 0 ||
				"0000000000000000".equals(cardInfo.waonNo)) {
			switch (FelicaCard.checkKeyVersion()) {
			case 0:
				if (FelicaCard.readCardInfoSync(false) == 8001)
					return false;
				cardInfo.waonNo = FelicaCard.cardId;
				break;
			case 8001:
				return false;
			}
		}

		List<ParamPair> params = new ArrayList<ParamPair>();
		params.add(pair("id", requestId));
		params.add(pair("idm", cardInfo.idm));
		params.add(pair("waon_no", cardInfo.waonNo));
		params.add(pair("soft_ver", "x02.26.00"));
		params.add(pair("card_version", cardInfo.cardVersion));
		params.add(pair("ic_code", cardInfo.icCode));
		params.add(pair("container_issue_info", cardInfo.containerIssue));
		byte[] icInfo = null;
		switch (FelicaCard.checkKeyVersion()) {
		case 0: {
			byte[][] info = FelicaCard.readServiceBlocks();
			if (info == null) {
				errorMessage = formatItemLabel("MSG_KMMZ32");
				return false;
			}
			icInfo = combineBytes(info);
			} break;
		case 8002:
			break;
		default:
			errorMessage = formatItemLabel("MSG_KMMZ32");
			return false;
		}
		if (icInfo != null)
			params.add(pair("ic_info", ByteCodec.encode(icInfo)));
		return sendRequest(webservUrl, params, requestId, cardInfo, false);
	}

	/**
	 * For request 21110 with key version 0 and card kind 2 or 1, the card number in cardInfo is
	 * replaced by zeros. That change stays for the later stages of the same sequence. Caller
	 * values are added to a list, so a key equal to a fixed field is sent twice.
	 */
	private static boolean sendGenericRequest(String requestId,
			Hashtable<String,String> data, boolean needsCardInfo, int config, RequestState.CardInfo cardInfo)
	{
		if (FelicaCard.checkKeyVersion() == 0 &&
				(InputValidator.checkCardKind(2) ||
				InputValidator.checkCardKind(1)) &&
				"21110".equals(requestId)) {
			cardInfo.waonNo = "0000000000000000";
		}
		List<ParamPair> params = new ArrayList<ParamPair>();
		params.add(pair("id", requestId));
		params.add(pair("idm", cardInfo.idm));
		params.add(pair("waon_no", cardInfo.waonNo));
		params.add(pair("soft_ver", "x02.26.00"));
		params.add(pair("card_version", cardInfo.cardVersion));

		if (needsCardInfo) {
			byte[] icInfo = combineBytes(cardInfo.icInfo);
			if (icInfo == null)
				return false;
			params.add(pair("ic_info", ByteCodec.encode(icInfo)));
		}
		for (Map.Entry<String,String> entry : data.entrySet())
			params.add(pair(entry.getKey(), entry.getValue()));

		params.add(pair("ic_code", cardInfo.icCode));
		params.add(pair("container_issue_info", cardInfo.containerIssue));

		return sendRequest(webservUrl, params, requestId, cardInfo, true);
	}

	/**
	 * Unless the request is 32110, sendCheckRequest first makes sure a number is held and sends it
	 * as reserve2. tidState is then set to unknown, so the next request asks for a number again,
	 * unless checkResponse finds a new reserve3 in this reply and marks it acquired.
	 */
	private static boolean sendRequest(String url,
			List<ParamPair> params, String requestId,
			RequestState.CardInfo cardInfo, boolean saveResponse) {
		String authStr = ConfigStore.getValue("CLIENT_AUTH_STR");
		if (!"".equals(authStr))
			params.add(pair("reserve1", authStr));
		if (!"32110".equals(requestId)) {
			if (!sendCheckRequest(url, cardInfo))
				return false;
			params.add(pair("reserve2", acquiredNumber));
			tidState = TidState.TID_ST_UNKNOWN_NUMBER;
		}
		Trace.log("Connect.sendRequest paramList=" + toLogString(params));
		HttpHelper h = new HttpHelper();
		// Only request 32110 posts with the fixed 5 s timeout.
		resultCode = "32110".equals(requestId) ?
				h.postWithFixedTimeout(url, params) :
				h.post(url, params);
		// A transport failure clears responseData, so isKvmError and isRetryRequired then report
		// false.
		if (resultCode != 0) {
			responseData = null;
			setErrorByCode(resultCode);
			return false;
		}
		responseData = parseQuery(decodeBytes(h.response));
		if (saveResponse)
			lastResponse = responseData;
		Trace.log("Connect.sendRequest resultData=" + responseData);
		return checkResponse(responseData);
	}

	// 認証文字列はログに出さない
	private static String toLogString(List<ParamPair> params) {
		List<String> items = new ArrayList<String>();
		for (ParamPair param : params)
			items.add("reserve1".equals(param.first) ? "reserve1=***" : param.toString());
		return items.toString();
	}

	/**
	 * Only an acquired number is cleared; the unnumbered state stays, so the next check still uses
	 * 98110.
	 */
	public static void clearAcquiredNumber() {
		if (TidState.TID_ST_NUMBER_ACQUIRED == tidState) {
			tidState = TidState.TID_ST_UNKNOWN_NUMBER;
			acquiredNumber = null;
		}
	}

	private static boolean isKvmError() {
		return responseData != null && responseData.get("return_cd") != null && 
			(responseData.get("return_cd").startsWith("KVM0") ||
			responseData.get("return_cd").startsWith("KVM1") ||
			responseData.get("return_cd").startsWith("KVM2"));
	}

	private static boolean isRetryRequired() {
		return responseData != null && responseData.get("return_cd") != null && 
			responseData.get("return_cd").equals("KZMZ1R");
	}

	/**
	 * A usable reply needs id and return_cd; anything else sets the generic MSG_KMMZ2T message.
	 * reserve3 is recorded even on error replies. Four KWMZ codes use local item text, and KWMZ02
	 * and KWMZ04 also show a dialog and finish the app. Other codes use return_msg; without it,
	 * the reset and KZMZD5 checks are skipped and the generic message is set. Example: return_msg
	 * "X" with code KZMZD6 sets errorMessage to "X(KZMZD6)" and needsReset.
	 */
	private static boolean checkResponse(Hashtable<String,String> data) {
		if (data != null && !data.isEmpty() &&
				data.get("id") != null &&
				data.get("return_cd") != null) {
			if (data.get("reserve3") != null) {
				tidState = TidState.TID_ST_NUMBER_ACQUIRED;
				acquiredNumber = data.get("reserve3");
			}

			if (data.get("return_cd").equals("000000"))
				return true;

			String msgId = null;
			String returnCode = data.get("return_cd");
			String msg = data.get("return_msg");
			boolean exit = false;

			if ("KWMZ02".equals(returnCode)) {
				msgId = "MSG_KMMZ46";
				msg = getItemString(msgId);
				exit = true;
			} else if ("KWMZ04".equals(returnCode)) {
				msgId = "MSG_KMMZ48";
				msg = getItemString(msgId);
				exit = true;
			} else {
				if ("KWMZ01".equals(returnCode)) {
					msgId = "MSG_KMMZ45";
					msg = getItemString(msgId);
				} else if ("KWMZ03".equals(returnCode)) {
					msgId = "MSG_KMMZ47";
					msg = getItemString(msgId);
				}
			}

			if (msg != null) {
				errorMessage = msg + "(" + returnCode + ")";
				if (exit) {
					new MessageDialog(1, 
							errorMessage).show();
					App.finishApp();
				}
				if (returnCode.equals("KZMZD6") || returnCode.equals("KZMZD8") 
						|| returnCode.equals("KZMZD9") || returnCode.equals("KZMZDA") 
						|| returnCode.equals("KZM914")) {
					ConfigStore.resetConfig();
					needsReset = true;
				}
				if ("KZMZD5".equals(returnCode)) {
					tidState = TidState.TID_ST_UNKNOWN_NUMBER;
					acquiredNumber = null;
				}
				return false;
			}
		}
		errorMessage = formatItemLabel("MSG_KMMZ2T");
		return false;
	}

	public static Hashtable<String,String> getLastResponse() {
		return lastResponse;
	}

	/**
	 * Codes not listed, such as -1 or -3, leave errorMessage as it was.
	 */
	public static void setErrorByCode(int resultCodeArg) {
		String msgId;
		switch (resultCodeArg) {
		case -9:
			msgId = "MSG_KMMZ3N"; break;
		case -8:
			msgId = "MSG_KMMZ3L"; break;
		case -7:
			msgId = "MSG_KMMZ2Q"; break;
		case -6:
			msgId = "MSG_KMMZ4F"; break;
		case -2:
			msgId = "MSG_KMMZ2U"; break;
		default:
			return;
		}
		errorMessage = formatItemLabel(msgId);
	}

	/**
	 * Session error codes not listed fall back to MSG_KMMZ2Y.
	 */
	private static void setErrorFromCode(int errorCode) {
		String msgId = "MSG_KMMZ2Y";
		switch (errorCode) {
		case 9001:
		case 9007:
		case 9008:
		case 9014:
		case 9015:
			msgId = "MSG_KMMZ2X"; break;
		case 9003:
		case 9004:
			msgId = "MSG_KMMZ2Z"; break;
		case 9005:
			msgId = "MSG_KMMZ30"; break;
		case 9016:
			msgId = "MSG_KMMZ3C"; break;
		}
		errorMessage = formatItemLabel(msgId);
	}

	/**
	 * UNNUMBERING makes sendCheckRequest use request 98110, an acquired number skips the check,
	 * and every other state uses 98120. That includes null, the field's value before clearCaches
	 * first runs.
	 */
	static enum TidState {
		TID_ST_UNNUMBERING, TID_ST_NUMBER_ACQUIRED, TID_ST_UNKNOWN_NUMBER
	}
	private static TidState tidState;
	private static String acquiredNumber;

	/**
	 * True while a send entry point holds syncLock; other code may read it without taking the
	 * lock.
	 */
	public static boolean busy = false;

	/**
	 * Serializes every send entry point, since they all share the static reply, error and number
	 * state.
	 */
	static private Object syncLock = new Object();

	/**
	 * Steps {0,1,0,3,7} make one generic attempt, run surl mode 3 and use next_id mode 7, with no
	 * -3 to -1 conversion.
	 */
	public static int sendNoRetry(String requestId, SettingsHolder settings) {
		synchronized (syncLock) {
			try {
				busy = true;
				return runSequence(requestId, settings,
						new int[]{ 0, 1, 0, 3, 7 }, false);
			} finally {
				busy = false;
				needsReset = false;
			}
		}
	}

	/**
	 * Steps {0,8,0,8,7} send card blocks with the request, and both failure stages return -5.
	 */
	public static int sendWithConfirm(String requestId, SettingsHolder settings) {
		synchronized (syncLock) {
			try {
				busy = true;
				return runSequence(requestId, settings,
						new int[]{ 0, 8, 0, 8, 7 }, true);
			} finally {
				busy = false;
				needsReset = false;
			}
		}
	}

	/**
	 * Steps {1,6,0,6,4} start with checkRegistration, then a generic request that can fall back to
	 * card init.
	 */
	public static int sendWithId(String requestId, SettingsHolder settings) {
		synchronized (syncLock) {
			try {
				busy = true;
				int status = runSequence(requestId, settings,
					new int[]{ 1, 6, 0, 6, 4 }, true);
				if (needsReset) {
					if (status == -3)
						status = -1;
					needsReset = false;
				}
				return status;
			} finally {
				busy = false;
			}
		}
	}

	/**
	 * Steps {0,1,0,0,0} make one generic attempt only. Card blocks are sent only when the settings
	 * are both locked and flagged.
	 */
	public static int sendPlain(String requestId, SettingsHolder settings) {
		synchronized (syncLock) {
			try {
				busy = true;
				int status = runSequence(requestId, settings,
					new int[]{ 0, 1, 0, 0, 0 },
					settings.isLocked() ? settings.isFlagged() : false);
				if (needsReset) {
					if (status == -3)
						status = -1;
					needsReset = false;
				}
				return status;
			} finally {
				busy = false;
			}
		}
	}

	/**
	 * Its reply goes through checkResponse, which stores reserve3 as the acquired number, but it
	 * never replaces responseData.
	 */
	private static boolean sendCheckRequest(String url, RequestState.CardInfo cardInfo) {
		if (TidState.TID_ST_NUMBER_ACQUIRED != tidState) {
			List<ParamPair> requestData = new ArrayList<ParamPair>();
			requestData.add(pair("id",
				TidState.TID_ST_UNNUMBERING == tidState ? "98110" : "98120"));
			requestData.add(pair("idm", cardInfo.idm));
			requestData.add(pair("waon_no", cardInfo.waonNo));
			requestData.add(pair("soft_ver", "x02.26.00"));
			requestData.add(pair("card_version", cardInfo.cardVersion));
			requestData.add(pair("ic_code", cardInfo.icCode));
			requestData.add(pair("container_issue_info", cardInfo.containerIssue));

			Trace.log("Connect.sendRequest paramList=" + requestData);
			HttpHelper h = new HttpHelper();
			int httpStatus = h.post(url, requestData);
			if (httpStatus != 0) {
				setErrorByCode(httpStatus);
				return false;
			}
			Hashtable<String,String> resultData =
					parseQuery(decodeBytes(h.response));
			Trace.log("Connect.sendRequest resultData=" + resultData);
			return checkResponse(resultData);
		}
		return true;
	}

	/**
	 * Waits until the session callback reports a result. The lock is held across start(), so a
	 * callback on another thread cannot notify before wait begins. The wait is skipped if expiry
	 * is already set. An interrupt becomes App.ExitException.
	 */
	private static boolean requestSurl(RequestState.CardStatus state) {
		if (!debugMode)
		{
			String surl;
			byte[] expectedIcInfo = null;
			try {
				// surl arrives URL-encoded inside the reply; decoding falls back to the platform
				// charset if MS932 is unsupported.
				surl = URLDecoder.decode(responseData.get("surl"), "MS932");
			} catch (UnsupportedEncodingException e) {
				surl = URLDecoder.decode(responseData.get("surl"));
			}
			if (responseData.get("expect_ic_info") != null)
				expectedIcInfo = ByteCodec.decode(responseData.get("expect_ic_info"));
			// The flags are reset because the same CardStatus may be reused by a later stage of
			// the same sequence.
			state.success = false;
			state.expired = false;
			Object lock = new Object();
			synchronized (lock) {
				new FelicaSessionListener(
						new SessionCallback() {
					@Override
					public void onSuccess(String traceData, int resultCode) {
						state.success = true;
						synchronized (lock) {
							lock.notify();
						}
					}
					@Override
					public void onFailure(String traceData, int resultCode,
							String errorMessage, int errorCode) {
						state.errorCode = errorCode;
						IcCardClient.setErrorFromCode(errorCode);
						state.success = false;
						// expired is set only for this one result code; a set expired skips the
						// wait below.
						state.expired = resultCode == 35981373;
						synchronized (lock) {
							lock.notify();
						}
					}
					
				}).start(surl, expectedIcInfo);
				if (!state.expired) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						throw new App.ExitException();
					}
				}
			}
		}
		else
		{ 
			// for test
			state.success = true;
		}
		return state.success;
	}

	/**
	 * Used by fetchRssItems to decide whether a required field has text.
	 */
	private static boolean isNullOrEmpty(String text) {
		return (text == null ||  text == "");
	}

	/**
	 * The dialog text is the current errorMessage, a newline, then the question. On confirmation
	 * the lock is released and taken again, or created, so the retry runs under a freshly held
	 * lock.
	 */
	private static boolean showConfirmDialog(String itemKey) {
		Trace.log("showConfirmDialog msgId=" + itemKey);
		String message = errorMessage + "\n" + formatItemLabel(itemKey);
		MessageDialog dialog = new MessageDialog(2, message);
		dialog.show();
		if (dialog.confirmed) {
			// ロック解除と再取得
			if (pendingLock != null) {
				pendingLock.release();
				pendingLock.reacquire();
			} else {
				pendingLock = new CardLock();
				pendingLock.acquire(lockMessageKind);
			}
		}
		return dialog.confirmed;
	}

	private static void showLastError() {
		Trace.log("showErrorDialog msg=" + errorMessage);
		new MessageDialog(11, errorMessage).show();
	}

	private static void showErrorMessage(String itemKey) {
		Trace.log("showErrorDialog msgId=" + itemKey);
		new MessageDialog(11, formatItemLabel(itemKey)).show();
	}

	// 終了コード
	// 0:正常終了
	// 1:プログラム実行時エラー
	// 2:フォーマットエラー
	public static List<TextRecord> fetchRssItems(String url, int limit) {
		parseStatus = 0;
		List<TextRecord> records = new ArrayList<TextRecord>();
		// RSSサーバ接続失敗時は空を返す
		InputStream source = openStream(url);
		if (source == null)
			return records;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			TextRecord record = null;
			parser.setInput(source, null);

			int eventType = parser.getEventType();
			String name = "";
			// Text outside an item, such as the channel title, is ignored until the first item
			// opens.
			boolean skip = true;
			// 終了タグの後のテキストは読まない
			boolean tagClosed = false;

			// RSS詳細タグチェック後エラーチェック
			boolean hasDate = false; // 日付系
			boolean hasTitle = false; // タイトル
			boolean hasDescription = false; // 詳細
			boolean hasLink = false; // 記事URL
			boolean hasPubDate = false; // 更新日付

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if ("item".equals(name)) {
						record = new TextRecord();
						skip = false;
					}
					// A link counts once its start tag is seen, even if empty, unlike title, date,
					// pubDate and description, which need text.
					if (!skip && "link".equals(name)) {
						hasLink = true;
					}
					tagClosed = false;
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if ("item".equals(name)) {
						// Example: an item with title, pubDate, description and link gives rss2
						// true, so rssVersion becomes "2.0".
						boolean rss1 = hasTitle && hasDate && hasDescription && hasLink;
						boolean rss2 = hasTitle && hasPubDate && hasDescription && hasLink;
						if (!rss1 && !rss2) {
							Trace.log(" Message = RSSフォーマットチェックエラー");
							// XMLフォーマットエラーとする。
							parseStatus = 2;
							return records;
						}
						parseStatus = 0;
						rssVersion = (rss1 ? "1.0" : rss2 ? "2.0" : "");
						if((!"02".equals(InputValidator.state) || 
							"waon".equals(record.getCategory()) || 
							"common".equals(record.getCategory())) &&
							(!"03".equals(InputValidator.state) || 
							"jmb".equals(record.getCategory()) || 
							"common".equals(record.getCategory()))) {

							records.add(record);
							// The size is at least 1 after an add, so a limit of 0 or below never
							// stops early.
							if (records.size() == limit) {
								return records;
							}
						}
						skip = true;
						// フラグ初期化
						hasDate = hasTitle = hasDescription = hasPubDate = false;
						hasLink = false;
					}
					tagClosed = true;
					break;
				case XmlPullParser.TEXT:
					// name holds the last start or end tag; tagClosed stops whitespace after a
					// closing tag from being stored under that name.
					if (!skip && name != null && !tagClosed) {
						// タグ毎のバリデーション判断
						if ("cp".equals(name)) {
							record.setCategory(parser.getText());
						} else if ("title".equals(name)) {
							record.setTitle(parser.getText());
							hasTitle = !isNullOrEmpty(parser.getText());
						} else if ("date".equals(name)) {
							record.setDate(parser.getText());
							hasDate = !isNullOrEmpty(parser.getText());
						} else if ("pubDate".equals(name)) {
							record.setDate(parser.getText());
							hasPubDate = !isNullOrEmpty(parser.getText());
						} else if ("description".equals(name)) {
							record.setDescription(parser.getText());
							hasDescription = !isNullOrEmpty(parser.getText());
						} else if ("link".equals(name)) {
							record.setLink(parser.getText());
						}
					}
					break;
				}
				eventType = parser.next();
			}
			// An empty result also gives status 2 when every item was filtered out by category.
			if (records.isEmpty()) {
				Trace.log(" Message = 結果0件");
				parseStatus = 2;
			}
		} catch (Exception e) {
			Trace.log(" Message = " + e.getMessage());
			parseStatus = 1;
		}
		return records;
	}
	/**
	 * Sets tidState to UNNUMBERING, so the next check uses 98110. busy, needsReset, parseStatus
	 * and rssVersion keep their values, and the lock is dropped without release.
	 */
	public static void clearCaches() {
		resultCode = 0;
		errorMessage = "";

		webservUrl = null;
		responseData = null;
		lastResponse = null;
		pendingLock  = null;
		lockMessageKind = 0;
		tidState = TidState.TID_ST_UNNUMBERING;
		acquiredNumber = null;
	}
}
