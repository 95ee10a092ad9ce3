/*
 * Checks whether the card in the device is usable. check opens the FeliCa chip, loads the card
 * data, then requires finished registration and no flag field beginning with "1", and always
 * releases the chip afterwards. getTotalCount reads the same static FelicaCard fields, so it only
 * means something after loadCardData has filled them.
 */
package app.felica;

import android.content.Context;

public class AppStatusChecker {

	// FelicaCardの下記項目が「1」始まりの場合は、エラーとする
	private boolean hasNoBlockFlag() {
		String data = FelicaCard.cardKind;
		if (data != null) {
			if (data.startsWith("1")) {
				return false;
			}
		}

		data = FelicaCard.cardAttribute;
		if (data != null) {
			if (data.startsWith("1")) {
				return false;
			}
		}
		data = FelicaCard.settingBits;
		if (data != null) {
			if (data.startsWith("1")) {
				return false;
			}
		}
		data = FelicaCard.purseBits;
		if (data != null) {
			if (data.startsWith("1")) {
				return false;
			}
		}
		// Null fields are skipped, so a card with all four unset passes.
		return true;
	}

	/**
	 * Returns 0 unless both the registration and issue flags are "01" and both dates are present.
	 * Otherwise returns the sum of the two split counts.
	 */
	public int getTotalCount() {

		if(!"01".equals(FelicaCard.registrationFlag)){
			return 0;
		}
		if(!"01".equals(FelicaCard.issueFlag)){
			return 0;
		}

		if (FelicaCard.issueDate == null) {
			return 0;
		}
		if (FelicaCard.purseDate == null) {
			return 0;
		}

		int[] counts = InputValidator.calcCurrentSplit();
		return counts[0] + counts[1];
	}

	public int check(Context context) {
		try {
			// A non-zero activation or load code is passed through unchanged, while validation
			// failures and any exception map to 1.
			int iRetCd = FelicaCard.activateFelica(context);
			if (iRetCd != 0) {
				return iRetCd;
			}
			iRetCd = FelicaCard.loadCardData();
			if (iRetCd != 0) {
				return iRetCd;
			}
			if (!InputValidator.isRegistrationComplete()) {
				return 1;
			} else {
				if (!hasNoBlockFlag()) {
					return 1;
				}
			}
		} catch (Exception ex) {
			return 1;
		} finally {
			FelicaCard.releaseFelica();
		}
		return 0;
	}
}
