/*
 * Builds the version-up screen and downloads replacement images into five numbered storage areas.
 * downloadImages checks the URL count, optionally holds a card lock, and calls downloadImage for
 * each area in order, stopping at the first failure; areas already written stay written. After
 * each download it compares the stored area version before and after, and asks the main screen to
 * reload that area when they differ.
 */
package app.felica;

import waon.app.App;
import waon.app.MainScreen;

public class VersionUpCheck extends Display {
	/**
	 * Area numbers, indexed in step with the imageUrls array passed to downloadImages.
	 */
	private final static int[] IMAGE_AREA_IDS = new int[] {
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
	 * imageUrls must hold exactly one entry per IMAGE_AREA_IDS slot. Entry i is written to area
	 * IMAGE_AREA_IDS[i].
	 */
	public static boolean downloadImages(String[] imageUrls, boolean showCardLock) {
		CardLock cardLock = null;
		try {
			if (IMAGE_AREA_IDS.length != imageUrls.length) {
				new MessageDialog(10, ERROR_MSG_INVALID).execute();
				return false;
			}

			// The lock is taken only when at least one URL is non-empty, so a call with nothing to
			// fetch never acquires it.
			if (showCardLock) {
				for (int i = 0; i < IMAGE_AREA_IDS.length; i++) {
					if (imageUrls[i] != null && imageUrls[i].length() > 0) {
						cardLock = new CardLock();
						cardLock.acquire(0);
						break;
					}
				}
			}

			for (int i = 0; i < IMAGE_AREA_IDS.length; i++){
				String current = AreaDataStore.readAreaVersion(App.getAppContext(), IMAGE_AREA_IDS[i]);
				if (!downloadImage(IMAGE_AREA_IDS[i], imageUrls[i])) {
					return false;
				}
				String after = AreaDataStore.readAreaVersion(App.getAppContext(), IMAGE_AREA_IDS[i]);
				// A null version read before the download throws here and makes the whole call
				// return false.
				if (!current.equals(after)) {
					if (MainScreen.instance != null) {
						MainScreen.instance.loadResources(IMAGE_AREA_IDS[i]);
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

	public static boolean downloadImage(int areaId, String imageUrl) {
		// A null or blank URL means nothing to download for that area and counts as success.
		if (imageUrl == null) {
			return true;
		}
		try {
			if (imageUrl.trim().length() > 0) {
				byte[] imageData = IcCardClient.fetchBytes(imageUrl);
				int iRetCd = IcCardClient.resultCode;
				if (iRetCd != 0) {
					// errorMessage is cleared first so that a code setErrorByCode leaves unmapped
					// still shows a dialog, with empty text.
					IcCardClient.errorMessage = null;
					IcCardClient.setErrorByCode(iRetCd);
					if (IcCardClient.errorMessage == null) {
						IcCardClient.errorMessage = "";
					}
					new MessageDialog(10, IcCardClient.errorMessage).execute();
					return false;
				}
				if (imageData == null) {
					new MessageDialog(10, ERROR_MSG_INVALID).execute();
					return false;
				}
				if (imageData.length <= 0) {
					//データがない
					new MessageDialog(10, ERROR_MSG_INVALID).execute();
					return false;
				} else {
					if (!AreaDataStore.validateData(imageData)) {
						new MessageDialog(10, ERROR_MSG_MISMATCH).execute();
						return false;
					}

					AreaDataStore.writeImageData(App.getAppContext(), areaId, imageData);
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
	 * Compares the last two characters, left-padding short input with zeros: "1" becomes "001"
	 * then "01" and is on, "001" becomes "00001" then "01", and an empty string becomes "00" and
	 * is off.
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
