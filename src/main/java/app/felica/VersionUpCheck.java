package app.felica;

import waon.app.App;
import waon.app.MainScreen;

/**
 * Screen with a half button (ID 1) that launches intent 2 and a bottom button (ID 0) that ends the
 * app.
 */
public class VersionUpCheck extends Display {
	private final static int[] CHECK_INDEXES = new int[] {
		1,2,3,4,5
	};
	private static final String ERROR_MSG_INVALID = AreaDataStore.formatItemLabel("MSG_KMMZ2T");
	private static final String ERROR_MSG_MISMATCH = AreaDataStore.formatItemLabel("MSG_KMMZ3M");

	private VersionUpCheck() {
		super("VerUp");

		// 画像エリア
		int y = 0;
		y += addImageOrResource("KDFSZV", 0, y);
		y += 50;

		// ボタン(ID:1)
		addHalfButton(1, "KDFCZ6", "KDFCZ7", "", getContentWidthDp() / 2, y);

		// 下部ボタン(ID:0)
		addBottomButton(0, "KDFM0L", "KDFM0M", "");

		focusId = 1;
		setSoftKeys("", "終了");
	}

	/**
	 * amazonUrls must hold exactly one entry per CHECK_INDEXES slot. Entry i is written to area
	 * CHECK_INDEXES[i].
	 */
	public static boolean downloadImages(String[] amazonUrls, boolean onlyWhenCardInput) {
		CardLock cardLock = null;
		try {
			if (CHECK_INDEXES.length != amazonUrls.length) {
				new MessageDialog(10, ERROR_MSG_INVALID).execute();
				return false;
			}

			// The card lock is taken only if some URL is non-empty, and finally releases it.
			if (onlyWhenCardInput) {
				for (int i = 0; i < CHECK_INDEXES.length; i++) {
					if (amazonUrls[i] != null && amazonUrls[i].length() > 0) {
						cardLock = new CardLock();
						cardLock.acquire(0);
						break;
					}
				}
			}

			for (int i = 0; i < CHECK_INDEXES.length; i++){
				String current = AreaDataStore.readAreaVersion(App.getAppContext(), CHECK_INDEXES[i]);
				// Stops at the first failure. Areas already written stay written.
				if (!downloadImage(CHECK_INDEXES[i], amazonUrls[i])) {
					return false;
				}
				String after = AreaDataStore.readAreaVersion(App.getAppContext(), CHECK_INDEXES[i]);
				// Resources are reloaded only when the stored version changed.
				if (!current.equals(after)) {
					if (MainScreen.instance != null) {
						MainScreen.instance.loadResources(CHECK_INDEXES[i]);
					}
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			if (cardLock != null) {
				cardLock.release();
			}
		}
	}

	/**
	 * A null or blank URL counts as success and writes nothing. Data is stored only when it is
	 * non-empty and passes validateData.
	 */
	public static boolean downloadImage(int localIdx, String amazonUrl) {
		if (amazonUrl == null) {
			return true;
		}
		try {
			if (amazonUrl.trim().length() > 0) {
				byte[] os = IcCardClient.fetchBytes(amazonUrl);
				int iRetCd = IcCardClient.resultCode;
				if (iRetCd != 0) {
					IcCardClient.errorMessage = null;
					IcCardClient.setErrorByCode(iRetCd);
					if (IcCardClient.errorMessage == null) {
						IcCardClient.errorMessage = "";
					}
					new MessageDialog(10, IcCardClient.errorMessage).execute();
					return false;
				}
				if (os == null) {
					new MessageDialog(10, ERROR_MSG_INVALID).execute();
					return false;
				}
				if (os.length <= 0) {
					//データがない
					new MessageDialog(10, ERROR_MSG_INVALID).execute();
					return false;
				} else {
					if (!AreaDataStore.validateData(os)) {
						new MessageDialog(10, ERROR_MSG_MISMATCH).execute();
						return false;
					}

					AreaDataStore.writeImageData(App.getAppContext(), localIdx, os);
				}

				return true;
			} else {
				//入力なしは無視
				return true;
			}
		} catch (Exception ex) {
			new MessageDialog(10, ERROR_MSG_INVALID).execute();
			return false;
		}
	}

	/**
	 * Normalises to the last two characters, left-padded with zeros: "1" becomes "01" (true),
	 * "101" becomes "01", "" becomes "00".
	 */
	public static boolean isFlagOn(String data) {
		int len = data.length();
		if (len != 2) {
			data = ("00" + data).substring(len);
		}
		return data.equals("01");
	}

	public static boolean showVersionUpScreen() {
		new VersionUpCheck().execute();
		System.gc();
		return false;
	}

	@Override
	public void onFocusIdle(int id) {
		if (id == 1) {
			App.launchIntent(2, null);
		}
		if (id == 0) {
			App.finishApp();
		}
	}
}
