package app.felica;

import java.util.Hashtable;

import waon.app.WaonMembershipScreen;

/**
 * Member login, shown on entry to each menu, trade and model change with that screen's id
 * (KMGZ04, KMGZ05, KMGZ07, KMGZ12, KMG410, KNG001, KNG002). It sends the password as request
 * 10110 and keeps client_auth_str (as CLIENT_AUTH_STR) and the user_inf entries until
 * resetConfig. While a login holds the screen is skipped.
 */
public class ConfigStore extends Display {
	private static boolean loggedIn = false;
	private static Hashtable<String, String> values = new Hashtable<String, String>();

	public ConfigStore(String screenName) {
		super(screenName);
		if (loggedIn) {
			requestContinue();
			return;
		}
		int y = 0;
		if (!"".equals(MessageDialog.headerImageId)) {
			y += addImage(MessageDialog.headerImageId, 0, y);
		}
		y += addText("ﾊﾟｽﾜｰﾄﾞを入力してください。", 0, y);
		y += 25;
		addText("ﾊﾟｽﾜｰﾄﾞ", 0, y);
		y += 30;
		y += addEditText(1, "", 1, 2, 40, y, 200, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"));
		y += 25;
		y += addWideButton(2, "ﾛｸﾞｲﾝ", y);
		y += 25;
		addLinkText(3, "ﾊﾟｽﾜｰﾄﾞをお忘れの方", 0, y);
		addBottomButton(0, "KDFM0I", "KDFM0J", "");
		focusId = 1;
		setSoftKeys("戻る", "");
	}

	public static boolean getIsLoggedIn() {
		return loggedIn;
	}

	/**
	 * "" for a key not held.
	 */
	public static String getValue(String key) {
		String value = values.get(key);
		return value != null ? value : "";
	}

	/**
	 * Reads user_inf, KEY=VALUE entries separated by ";" with the quotes stripped, into the
	 * table; keys not in it keep their values. False when it is missing or an entry has no key.
	 */
	public static boolean loadUserInfo(String userInf) {
		if (userInf == null) {
			return false;
		}
		for (String entry : userInf.replaceAll("\"", "").split(";")) {
			int eq = entry.indexOf('=');
			if (eq <= 0) {
				return false;
			}
			values.put(entry.substring(0, eq), entry.substring(eq + 1));
		}
		return true;
	}

	public static void resetConfig() {
		loggedIn = false;
		values.clear();
	}

	@Override
	protected void onFocusIdle(int focusedId) {
		if (focusedId == 0) {
			requestContinue();
		} else if (focusedId == 2) {
			String password = getEditText(1);
			setEditText(1, "");
			if (!InputValidator.isValidPassword(password)) {
				return;
			}
			SettingsHolder settings = new SettingsHolder();
			settings.putValue("pwd", InputValidator.sha1Hex(password));
			settings.setLockMessageKind(0);
			settings.setRegistrationRequired(true);
			// A refused password comes back as an error code whose message sendPlain shows.
			int result = IcCardClient.sendPlain("10110", settings);
			if (result == 0) {
				Hashtable<String, String> response = IcCardClient.getLastResponse();
				String authStr = response.get("client_auth_str");
				values.clear();
				if (authStr == null || !loadUserInfo(response.get("user_inf"))) {
					InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
				}
				values.put("CLIENT_AUTH_STR", authStr);
				loggedIn = true;
				requestContinue();
			} else if (result == -1) {
				requestExit();
			}
		} else if (focusedId == 3) {
			// Password reset; it picks its header by this screen's id.
			setMessage(screenName);
			new WaonMembershipScreen("KMGC10").execute();
		}
	}
}
