/*
 * Static helpers that check user input for a card-based payment and points app and derive dates
 * and amounts from the card state. Each public validate-style method tests its rules in a fixed
 * order. On the first failure it shows one message dialog through showMessage, keyed by a code,
 * and returns false. Limits come from AreaDataStore.readIntItem and ConfigStore.getValue, and card
 * state comes from static FelicaCard fields. The class shares three static values: state,
 * registType and serverTimeOffset. setServerTime sets serverTimeOffset, and getTimestamp,
 * calcCurrentSplit and calcPeriodSplit read it, so those use the device clock until setServerTime
 * has run. Byte concatenation, MS932 encoding, SHA-1 hex and number padding helpers sit alongside.
 */
package app.felica;

import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import waon.app.App;
import waon.app.MainScreen;
import waon.app.WaonRegistrationScreen;
import waon.app.WaonMembershipScreen;
import waon.app.WaonTradeFlow;

public class InputValidator {

    /**
     * Set to "03" by startJmbRegistration when the card kind matches mode 5; no other path in this
     * class assigns it.
     */
    public static String registType;

	/**
	 * loadPointBalance queries the card only when this equals "02"; resetState sets it to the
	 * empty string.
	 */
	public static String state;

	public static final int titleColor = Color.rgb(26, 26, 55);

	/**
	 * The dialog of kind 16 is executed before App.finishApp is called, so the message is raised
	 * first.
	 */
	public static void showFatalError(String message) {
		(new MessageDialog(16, message)).execute();

		App.finishApp();
	}

	public static final float[] fontSizes = {
        20f, 14f, 18f, 12.5f, 48f
    };

	/**
	 * Each byte becomes exactly two uppercase hex digits, so the output is twice the input length;
	 * for example {0x0A, -1} gives "0AFF" and an empty array gives "".
	 */
	public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < b.length; i++) {
            // Masking turns signed bytes into 0..255, so -1 becomes 255 rather than a negative
            // number.
            int n = b[i] & 0x00FF;
            // Values below 16 would give a single digit from Integer.toString, so a leading "0"
            // keeps the width at two.
            if (n < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toString(n, 16).toUpperCase());
        }

        return sb.toString();
    }
	
	/**
	 * Returns false only when checkCardKind(0) fails, that is when the card kind does not start
	 * with "1"; every other path returns true whatever the user chooses. mode stays 0 when none of
	 * kinds 3, 4 or 5 match, and then a confirmed dialog still sends the request with no follow-up
	 * screen.
	 */
	public static boolean startJmbRegistration() {
	    int mode = 0;

	    if (!checkCardKind(0)) {
	        return false;
	    }

	    // The suffixes tested for 3, 4 and 5 differ, so at most one branch can match.
	    if (checkCardKind(3)) {
            mode = 3;
        } else if (checkCardKind(4)) {
            mode = 4;
        } else if (checkCardKind(5)) {
            mode = 5;
            registType = "03";
        }

	    MessageDialog dialog = new MessageDialog(2, AreaDataStore.formatItemLabel("MSG_KMMZ2S"));
	    dialog.execute();

	    // confirmed is read after execute returns, so the dialog must have finished for the choice
	    // to be known.
	    if (dialog.confirmed) {

	        if (mode == 5) {
	            new WaonRegistrationScreen("JMBNO_REGIST");
	        } else {
	            SettingsHolder request = new SettingsHolder();
	            request.setLockMessageKind(0);
	            request.setRegistrationRequired(true);

	            if (mode == 3) {
                    // Only mode 3 attaches a callback screen to the request.
                    request.setCallback(new WaonMembershipScreen(""));
                }

	            // A result of 0 counts as success; any other result shows nothing further.
	            if (IcCardClient.send(request) == 0) {
	                if (mode == 3) {
                        new WaonMembershipScreen("KMG412").execute();
                    } else if (mode == 4) {
                        new MessageDialog(100, "KMG101").execute();
                    }
	            }
	        }
	    } else if (mode == 5) {
	        App.finishApp();
	    }

	    return true;
	}

	/**
	 * The family and first name checks share one pattern: empty gives the first key, an MS932 byte
	 * length outside 1..max gives the second, and a bad character gives the third. Length is in
	 * bytes, so a full-width character counts 2; a maximum of 20 allows 10 of them.
	 */
	public static boolean isValidKanaFamilyName(String str) {
		String key;
		if (!isNonEmpty(str)) {
			key = "KMMZ03";
		} else if (!isLengthInRange(str, 1, AreaDataStore.readIntItem("INCHK_KANASNAME_DIGIT_MAX"))) {
			key = "KMMZ09";
		} else if (isValidKanaChars(str)) {
			return true;
		} else {
			key = "KMMZ0T";
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidKanaFirstName(String str) {
		String key;
		if (!isNonEmpty(str)) {
			key = "KMMZ04";
		} else if (!isLengthInRange(str, 1, AreaDataStore.readIntItem("INCHK_KANANAME_DIGIT_MAX"))) {
			key = "KMMZ0A";
		} else if (isValidKanaChars(str)) {
			return true;
		} else {
			key = "KMMZ0U";
		}

		showMessage(key);
		return false;
	}

	/**
	 * Unlike the kana checks, the kanji checks also accept single-byte ASCII letters, each
	 * counting one byte toward the maximum.
	 */
	public static boolean isValidKanjiFamilyName(String str) {
		String key;
		if (!isNonEmpty(str)) {
			key = "KMMZ01";
		} else if (!isLengthInRange(str, 1, AreaDataStore.readIntItem("INCHK_KNJSNAME_DIGIT_MAX"))) {
			key = "KMMZ07";
		} else if (isValidKanjiChars(str)) {
			return true;
		} else {
			key = "KMMZ0R";
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidKanjiFirstName(String str) {
		String key;
		if (!isNonEmpty(str)) {
			key = "KMMZ02";
		} else if (!isLengthInRange(str, 1, AreaDataStore.readIntItem("INCHK_KNJNAME_DIGIT_MAX"))) {
			key = "KMMZ08";
		} else if (isValidKanjiChars(str)) {
			return true;
		} else {
			key = "KMMZ0S";
		}

		showMessage(key);
		return false;
	}

    /**
     * Strings of length 0 or 1 pass, so "0" passes here and callers reject zero later with a
     * parseInt check; "007" fails.
     */
    private static boolean isNotLeadingZero(String str) {
        if ((str.length() <= 1) || (!str.substring(0, 1).equals("0"))) {
            return true;
        }
        return false;
    }

    // Length is counted in MS932 bytes.
    private static boolean isLengthInRange(String str, int min, int max) {
        // Uses toMs932Bytes, which falls back to the platform charset, so counts assume MS932 is
        // available.
        int len = toMs932Bytes(str).length;

        if ((len <= max) && (len >= min)) {
            return true;
        }
        return false;
    }

    // Only double-byte MS932 katakana codes and a few symbols are accepted.
    private static boolean isValidKanaChars(String str) {
        for (int i = 0; i < str.length(); i++) {
            // Each char is encoded on its own so every character can be classified by its own byte
            // length.
            byte[] b = toMs932Bytes(str.substring(i, i + 1));
            if (b.length == 2) {
                // The two bytes form one number, high byte times 256 plus low byte; bytes 0x83 and
                // 0x40 give 131*256+64 = 33600.
                int code = ((b[0] & 0xFF) * 256) + (b[1] & 0xFF);
                // These three codes lie inside the accepted range and are rejected before the
                // range test.
                if ((code == 33678) || (code == 33680) || (code == 33681)) {
                    return false;
                }
				// Accepted codes are 33600 through 33684 plus the three listed single codes.
				if (((code < 33600) || (code > 33684)) && (code != 33115) && (code != 33116) && (code != 33148)) {
					return false;
				}
            } else {
                // Any character that does not encode to exactly two bytes, ASCII included, is
                // rejected.
                return false;
            }
        }

        return true;
    }

	// Accepts double-byte MS932 kanji/kana ranges and a few symbols, or single-byte ASCII letters.
	private static boolean isValidKanjiChars(String str) {
		for (int i = 0; i < str.length(); i++) {
			byte[] b = toMs932Bytes(str.substring(i, i + 1));
			if (b.length == 2) {
				int code = ((b[0] & 0xFF) * 256) + (b[1] & 0xFF);
				boolean valid = false;

				// A code is accepted if it falls in any of the five inclusive ranges or equals one
				// of the four single codes below.
				if (  (code >= 34975) && (code <= 39026) 
				   || (code >= 39071) && (code <= 40956)
				   || (code >= 57408) && (code <= 60068)
				   || (code >= 33439) && (code <= 33522)
				   || (code >= 33600) && (code <= 33686)) {
					valid = true;
				}

				if (  (code == 33112) || (code == 33115) 
				   || (code == 33116) || (code == 33148)) {
					valid = true;
				}
				if (!valid) {
					return false;
				}
			} else if (b.length == 1) {
				int code = b[0] & 0xFF;
				if (  ((code >= 65) && (code <= 90)) 
					|| ((code >= 97) && (code <= 122))) {
						continue;
				}
				return false;
			} else {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * The only null-safe check here; isDigitsOnly, isAlphanumeric and the length checks call
	 * methods on str, so callers test isNonEmpty first.
	 */
	private static boolean isNonEmpty(String str) {
        return (str != null) && (str.length() > 0);
    }

    /**
     * Only ASCII '0' to '9' pass; an empty string returns true because the loop never runs.
     */
    private static boolean isDigitsOnly(String str) {
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char ch = str.charAt(i);
            if ((ch < '0') || (ch > '9')) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Only ASCII letters and digits pass, and an empty string returns true.
	 */
	private static boolean isAlphanumeric(String str) {
		int length = str.length();
		for (int i = 0; i < length; i++) {
			char ch = str.charAt(i);
			if ((ch < 'a') || (ch > 'z')) {
				if ( (ch < 'A') || (ch > 'Z')) {
					if ((ch < '0') || (ch > '9')) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Exact MS932 byte count; for ASCII digits this equals the character count.
	 */
	private static boolean hasLength(String str, int len) {
		return toMs932Bytes(str).length == len;
	}

	public static boolean isValidSecurityCode(String str) {
		String key;
		if (!isNonEmpty(str)) {
			key = "KMMZ11";
		} else if (!isDigitsOnly(str)) {
			key = "KMMZ13";
		} else if (hasLength(str, AreaDataStore.readIntItem("INCHK_SECURITY_DIGIT_CONST"))) {
			return true;
		} else {
			key = "KMMZ12";
		}

		showMessage(key);
		return false;
	}

	/**
	 * Year and month must each have INCHK_YUKO_DIGIT_CONST / 2 bytes; with 4 that means two digits
	 * each, so "25" and "12" pass while "2025" fails. The digit test runs on both parts joined.
	 */
	public static boolean isValidYukoDate(String year, String month) {
		String key;
		if (isNonEmpty(year) && isNonEmpty(month)) {
			if (!isDigitsOnly(year + month)) {
				key = "KMMZ10";
			} else if (hasLength(year, AreaDataStore.readIntItem("INCHK_YUKO_DIGIT_CONST") / 2)
					&& hasLength(month, AreaDataStore.readIntItem("INCHK_YUKO_DIGIT_CONST") / 2)) {
				return true;
			} else {
				key = "KMMZ0Z";
			}
		} else {
			key = "KMMZ0Y";
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidCreditNo(String card) {
		String key;
		if (!isNonEmpty(card)) {
			key = "KMMZ0V";
		} else if (!isDigitsOnly(card)) {
			key = "KMMZ0W";
		} else if (hasLength(card, AreaDataStore.readIntItem("INCHK_CREDITNO_DIGIT_CONST"))) {
			return true;
		} else {
			key = "KMMZ0X";
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidWaonNo(String card) {
		String key;
		if (!isNonEmpty(card)) {
			key = "KMMZ2E";
		} else if (!isDigitsOnly(card)) {
			key = "KMMZ2G";
		} else if (hasLength(card, AreaDataStore.readIntItem("INCHK_WAONNO_DIGIT_CONST"))) {
			return true;
		} else {
			key = "KMMZ2F";
		}

		showMessage(key);
		return false;
	}

	/**
	 * Unlike the other number checks, length is tested before digits, so a wrong-length string
	 * with letters reports the length key.
	 */
	public static boolean isValidAuthCode(String code) {
		String key;
		if (!isNonEmpty(code)) {
			key = "KMMZ75";
		} else if (!hasLength(code, AreaDataStore.readIntItem("INCHK_AUTH_CD_CONST"))) {
			key = "KMMZ76";
		} else if (isDigitsOnly(code)) {
			return true;
		} else {
			key = "KMMZ77";
		}

		showMessage(key);
		return false;
	}

	/**
	 * The minimum length is fixed at 10 here, while isValidShortPhoneNumber allows 1.
	 */
	public static boolean isValidPhoneNumber(String phone) {
		String key;
		if (!isNonEmpty(phone)) {
			key = "KMMZ0G";
		} else if (!isDigitsOnly(phone)) {
			key = "KMMZ0I";
		} else if (isLengthInRange(phone, 10, AreaDataStore.readIntItem("INCHK_TELNO_DIGIT_MAX"))) {
			return true;
		} else {
			key = "KMMZ0H";
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidShortPhoneNumber(String phone) {
		String key;
		if (!isNonEmpty(phone)) {
			key = "KMMZ0G";
		} else if (!isDigitsOnly(phone)) {
			key = "KMMZ0I";
		} else if (isLengthInRange(phone, 1, AreaDataStore.readIntItem("INCHK_TELNO_DIGIT_MAX"))) {
			return true;
		} else {
			key = "KMMZ0H";
		}

		showMessage(key);
		return false;
	}

    /**
     * The entered amount is in thousands: "5" becomes 5000 by appending "000" before it is
     * compared with T1_CHRG_LMT and passed to canAddAmount. The card usage flag is checked before
     * any value limit, so a disabled card reports KMMZ1H even for an amount that is too large.
     */
    public static boolean isValidCreditCharge(String amount) {
        String key;
        if (!isNonEmpty(amount)) {
            key = "KMMZ1D";
        } else if (!isDigitsOnly(amount)) {
            key = "KMMZ1G";
        } else if (!isNotLeadingZero(amount)) {
            key = "KMMZ4B";
        } else if (!isLengthInRange(amount, 1, AreaDataStore.readIntItem("INCHK_CREDITCHARGE_DIGIT_MAX"))) {
            key = "KMMZ1E";
        } else if (Integer.parseInt(amount) == 0) {
            key = "KMMZ1F";
        } else if (!isCardUsageOn()) {
            key = "KMMZ1H";
        } else {
            int value = Integer.parseInt(amount + "000");

            if (value > Integer.parseInt(ConfigStore.getValue("T1_CHRG_LMT"))) {
                key = "KMMZ1J";
            } else if (canAddAmount(value)) {
                return true;
            } else {
                key = "KMMZ1I";
            }
        }

        showMessage(key);
        return false;
    }

	/**
	 * Points are not scaled; the digit limit is fixed at 6, and the value is compared directly
	 * with maxPoint before the card extra flag, the registration flag and the remaining-value
	 * limit.
	 */
	public static boolean isValidPointCharge(String amount, int maxPoint) {
		String key;
		if (!isNonEmpty(amount)) {
			key = "KMMZ1D";
		} else if (!isDigitsOnly(amount)) {
			key = "KMMZ2L";
		} else if (!isNotLeadingZero(amount)) {
			key = "KMMZ4B";
		} else if (!isLengthInRange(amount, 1, 6)) {
			key = "KMMZ2K";
		} else if (Integer.parseInt(amount) == 0) {
			key = "KMMZ1F";
		} else {
			int value = Integer.parseInt(amount);
			if (value > maxPoint) {
				key = "KMMZ39";
			} else if (!isCardExtraOn()) {
				key = "KMMZ1Y";
			} else if (!isRegistrationOn()) {
				key = "KMMZ1Z";
			} else if (canAddAmount(value)) {
				return true;
			} else {
				key = "KMMZ1I";
			}
		}

		showMessage(key);
		return false;
	}

	/**
	 * Null or empty counts as valid, and no dialog is shown on any path; otherwise the code must
	 * be exactly 25 ASCII letters or digits.
	 */
	public static boolean isValidCardCode(String cd) {
		if ( (cd == null) || (cd.length() == 0) ) {
			return true;
		}

		if (cd.length() != 25) {
			return false;
		}

		if (!InputValidator.isAlphanumeric(cd)) {
			return false;
		}

		return true;
	}

	/**
	 * The period starts on the first day of the month after FelicaCard.issueDate, or after now
	 * when that is null. Expiry is FelicaCard.purseDate as yyyyMMdd, or the start when that is
	 * null. Today comes from getTimestamp(0) with the server offset, and the purse balance and
	 * cash back are split by calcTransferSplit.
	 */
	public static int[] calcCurrentSplit() {
		Date issueDate = FelicaCard.issueDate;
		if (issueDate == null) {
			issueDate = new Date();
		}
        String startDate = getNextMonthStart(issueDate);
		Date expiryDate = FelicaCard.purseDate;
        String expiryText = (expiryDate == null) ? startDate : formatDateYmd(expiryDate);
        String today = getTimestamp(0);

        return calcTransferSplit(startDate, expiryText, today, FelicaCard.purseBalance, FelicaCard.purseCashBack);
    }

	public static void resetState() {
        state = "";
    }

	/**
	 * timestamp is in seconds, and the offset stored is server milliseconds minus local
	 * milliseconds; a server value of 1000 against a local clock of 999500 ms stores 500.
	 */
	public static void setServerTime(String timestamp) {
		serverTimeOffset = Long.parseLong(timestamp) * 1000L - System.currentTimeMillis();
	}

	/**
	 * Format 0 gives yyyyMMdd and format 1 gives yyyyMMddHHmmss. Any other value gives
	 * HH:mm:ss.SSS.
	 */
	public static String getTimestamp(int format) {
		// Adding the offset makes every timestamp follow the server clock; the calendar uses the
		// default time zone.
		long now = System.currentTimeMillis() + serverTimeOffset;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(now));

		StringBuffer sb = new StringBuffer();
		switch (format) {
			case 0:
				sb.append(padLeft(cal.get(Calendar.YEAR), 4));
				sb.append(padLeft(cal.get(Calendar.MONTH) + 1, 2));
				sb.append(padLeft(cal.get(Calendar.DATE), 2));
				break;
			case 1:
				sb.append(padLeft(cal.get(Calendar.YEAR), 4));
				sb.append(padLeft(cal.get(Calendar.MONTH) + 1, 2));
				sb.append(padLeft(cal.get(Calendar.DATE), 2));
				sb.append(padLeft(cal.get(Calendar.HOUR_OF_DAY), 2));
				sb.append(padLeft(cal.get(Calendar.MINUTE), 2));
				sb.append(padLeft(cal.get(Calendar.SECOND), 2));
				break;
			default:
				sb.append(padLeft(cal.get(Calendar.HOUR_OF_DAY), 2));
				sb.append(":");
				sb.append(padLeft(cal.get(Calendar.MINUTE), 2));
				sb.append(":");
				sb.append(padLeft(cal.get(Calendar.SECOND), 2));
				sb.append(".");
				sb.append(padLeft(cal.get(Calendar.MILLISECOND), 3));
		}

		return sb.toString();
	}

	public static void loadPointBalance(boolean lock) {
		String balance = "-";

		// In any other state the balance text is just "-".
		if ("02".equals(state)) {
			try {
				CardLock cardLock = null;
				try {
					if (lock) {
						cardLock = new CardLock();
						// Locking is optional so callers that already hold the card lock can pass
						// false.
						cardLock.acquire(0);
					}

					SettingsHolder request = new SettingsHolder();
					request.setRegistrationRequired(true);
                	request.markFlagged(false);
					if (IcCardClient.sendInit("32110", request) == 0) {
						Hashtable response = IcCardClient.getLastResponse();
						// A success reply without that key leaves balance null, since
						// Hashtable.get returns null for a missing key.
						balance = (String)response.get("dl_enable_point_0");
					}
					MainScreen.setCentrePointText(balance);
				} finally {
					// The finally block releases the lock even when the request throws, and only
					// if it was created.
					if ((lock) && (cardLock != null)) {
						cardLock.release();
					}
				}
			} catch (Throwable e) {
				// sneakyThrow never returns, and the throw keyword marks the end of this path; the
				// original throwable propagates unchanged and unwrapped.
				throw sneakyThrow(e);
			}
			return;
		}

		MainScreen.setCentrePointText(balance);
	}

	/**
	 * The first character of each string is tested in this order, and the first "1" found picks
	 * the message; each string must be non-empty or substring throws.
	 */
	public static boolean checkAccountStatus() {
		String msgKey = null;
		String settingBits = FelicaCard.settingBits;
		String cardAttribute = FelicaCard.cardAttribute;
		String purseBits = FelicaCard.purseBits;
		if ("1".equals(settingBits.substring(0, 1))) {
			msgKey = "KMMZ58";
		} else if ("1".equals(cardAttribute.substring(0, 1))) {
			msgKey = "KMMZ59";
		} else if ("1".equals(purseBits.substring(0, 1))) {
			msgKey = "KMMZ60";
		}

		if (msgKey != null) {
			showMessage(msgKey);
			return false;
		}

		return true;
	}

	/**
	 * Only "01" yields true; "00" and any other value yield false, and a null flag throws because
	 * equals is called on it.
	 */
	private static boolean isCardOptionOn() {
		String status = FelicaCard.cardOptionFlag;
		if (status.equals("01")) {
			return true;
		} else if (status.equals("00")) {
			return false;
		}

		return false;
	}

	public static boolean isCardUsageOn() {
		String status = FelicaCard.cardUsageFlag;
		if (status.equals("01")) {
			return true;
		} else if (status.equals("00")) {
			return false;
		}

		return false;
	}

	private static boolean isRegistrationOn() {
		String status = FelicaCard.registrationFlag;
		if (status.equals("01")) {
			return true;
		} else if (status.equals("00")) {
			return false;
		}

		return false;
	}

	private static boolean isCardExtraOn() {
		String status = FelicaCard.cardExtraFlag;
		if (status.equals("01")) {
			return true;
		} else if (status.equals("00")) {
			return false;
		}

		return false;
	}

	private static boolean canAddAmount(int amount) {
		int limit = Integer.parseInt(ConfigStore.getValue("REM_VAL_LMT"));
		// A configured limit of 0 rejects every amount. Otherwise FelicaCard.balance plus
		// amount must not exceed REM_VAL_LMT.
		return limit != 0 && FelicaCard.balance + amount <= limit;
	}

	/**
	 * Strictly below the limit, so an amount equal to T1_AC_LMT fails.
	 */
	private static boolean isBelowAcLimit(int amount) {
		return amount < AreaDataStore.readIntItem("T1_AC_LMT");
	}

	/**
	 * Unlike canAddAmount, the card balance is not included; the threshold stands in for it.
	 */
	private static boolean isWithinRemainLimit(int thresholdValue, int chargeValue) {
		return thresholdValue + chargeValue <= Integer.parseInt(ConfigStore.getValue("REM_VAL_LMT"));
	}

	/**
	 * Only "1" is true; any other non-null value is false.
	 */
	public static boolean isEnabledFlag(String str) {
		if (str.equals("1")) {
			return true;
		} else if (str.equals("0")) {
			return false;
		}

		return false;
	}

	/**
	 * App.isTestMode skips every card check.
	 */
	public static boolean isAppReady() {
		if (App.isTestMode) {
			return true;
		}

		// Both flags must be "01" and an issue date must be present.
		return FelicaCard.issueFlag.equals("01") && FelicaCard.purseFlag.equals("01")
				&& FelicaCard.issueDate != null;
	}

	public static boolean checkNotEmpty(String str) {
		if (!isNonEmpty(str)) {
			showMessage("KMMZ6U");
			return false;
		}

		return true;
	}

	/**
	 * Byte length must lie between INCHK_PWD_DIGIT_MIN and INCHK_PWD_DIGIT_MAX2 inclusive.
	 */
	public static boolean isValidPassword(String password) {
		String key;

		if (!isNonEmpty(password)) {
			key = "KMMZ0M";
		} else if (!isAlphanumeric(password)) {
			key = "KMMZ6K";
		} else if (isLengthInRange(password, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MIN"),
				AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"))) {
			return true;
		} else {
			key = "KMMZ6L";
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidNewPassword(String password, String confirmation) {
		String key;

		// isValidPassword has already shown its own message, so this returns without a second
		// dialog.
		if (!isValidPassword(password)) {
			return false;
		} else if (!isNonEmpty(confirmation)) {
			key = "KMMZ0O";
		} else if (!isAlphanumeric(confirmation)) {
			key = "KMMZ6M";
		} else if (!isLengthInRange(confirmation, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MIN"),
				AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"))) {
			key = "KMMZ6N";
		} else if (password.equals(confirmation)) {
			return true;
		} else {
			key = "KMMZ0Q";
		}

		showMessage(key);
		return false;
	}

	/**
	 * The total length is split evenly by integer division, so 12 gives 4 per part. Any empty part
	 * gives KMMZ2H, any part with other characters gives KMMZ2J, and any wrong length gives
	 * KMMZ2I.
	 */
	public static boolean isValidKshPassword(String first, String second, String third) {
		int partLength = AreaDataStore.readIntItem("INCHK_KSHPWD_DIGIT_CONST") / 3;
		String key;

		if (isNonEmpty(first) && isNonEmpty(second) && isNonEmpty(third)) {
			if (isAlphanumeric(first) && isAlphanumeric(second) && isAlphanumeric(third)) {
				if (hasLength(first, partLength) && hasLength(second, partLength) && hasLength(third, partLength)) {
					return true;
				}
				key = "KMMZ2I";
			} else {
				key = "KMMZ2J";
			}
		} else {
			key = "KMMZ2H";
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidPasswordSet(String currentPassword, String newPassword, String confirmation) {
		String key;
		
		if (!isNonEmpty(currentPassword)) {
			key = "KMMZ23";
		} else if (!isAlphanumeric(currentPassword)) {
			key = "KMMZ6O";
		} else if (!isLengthInRange(currentPassword, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MIN"),
				AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"))) {
			key = "KMMZ6P";
		} else if (!isNonEmpty(newPassword)) {
			key = "KMMZ25";
		} else if (!isAlphanumeric(newPassword)) {
			key = "KMMZ6Q";
		} else if (!isLengthInRange(newPassword, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MIN"),
				AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"))) {
			key = "KMMZ6R";
		} else if (!isNonEmpty(confirmation)) {
			key = "KMMZ27";
		} else if (!isAlphanumeric(confirmation)) {
			key = "KMMZ6S";
		} else if (!isLengthInRange(confirmation, AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MIN"),
				AreaDataStore.readIntItem("INCHK_PWD_DIGIT_MAX2"))) {
			key = "KMMZ6T";
		} else if (currentPassword.equals(newPassword)) {
			key = "KMMZ2A";
		} else if (newPassword.equals(confirmation)) {
			return true;
		} else {
			key = "KMMZ29";
		}

		showMessage(key);
		return false;
	}

	/**
	 * Both dates become yyyyMMdd numbers, and their difference divided by 10000 gives whole years,
	 * so a difference of 179999 gives 17 and 180000 gives 18; the birthday itself counts.
	 * birthDate must already be 8 digits, as nothing is checked here.
	 */
	public static boolean isOverMinimumAge(String birthDate) {
		Calendar today = Calendar.getInstance();

		int year = Integer.parseInt(birthDate.substring(0, 4));
		int month = Integer.parseInt(birthDate.substring(4, 6));
		int day = Integer.parseInt(birthDate.substring(6, 8));

		return (today.get(Calendar.YEAR) * 10000 + (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DATE)
				- (year * 10000 + month * 100 + day)) / 10000 >= AreaDataStore.readIntItem("INCHK_AGE_MIN");
	}

	public static boolean isValidBirthday(String birthDate) {
		String key;
		
		if (!isNonEmpty(birthDate)) {
			key = "KMMZ0B";
		} else if (!hasLength(birthDate, AreaDataStore.readIntItem("INCHK_BIRTHDAY_DIGIT_CONST"))) {
			key = "KMMZ0C";
		} else if (!isDigitsOnly(birthDate)) {
			key = "KMMZ0D";
		} else {
			Calendar today = Calendar.getInstance();
			Calendar birth = Calendar.getInstance();

			int year = Integer.parseInt(birthDate.substring(0, 4));
			int month = Integer.parseInt(birthDate.substring(4, 6));
			int day = Integer.parseInt(birthDate.substring(6, 8));

			// Out-of-range months are caught before the day table so the switch only sees 1 to 12.
			if ((month < 1) || (month > 12)) {
				showMessage("KMMZ0F");
				return false;
			}

			int dayRange;
			switch (month) {
				case 4:
				case 6:
				case 9:
				case 11:
					dayRange = 30;
					break;
				case 2:
					// February gets 28 days when the year is not divisible by 4, or is divisible
					// by 100 but not 400; otherwise it gets 29.
					if ((year % 4 > 0) || ((year % 100 <= 0) && (year % 400 > 0))) {
						dayRange = 28;
					} else {
						dayRange = 29;
					}
					break;
				default:
					dayRange = 31;
			}

			if ((day < 1) || (day > dayRange)) {
				showMessage("KMMZ0F");
				return false;
			}

			// MONTH counts from 0.
			birth.set(Calendar.YEAR, year);
			birth.set(Calendar.MONTH, month - 1);
			birth.set(Calendar.DAY_OF_MONTH, day);
			int birthNum = year * 10000 + month * 100 + day;
			// The cutoff is 1 January of INCHK_BIRTHDAY_STARTYEAR, as yyyyMMdd number with 0101
			// added.
			int cutoff = AreaDataStore.readIntItem("INCHK_BIRTHDAY_STARTYEAR") * 10000 + 101;
			// birth was created after today and keeps its time of day, so a birth date equal to
			// today is never before today and is rejected.
			if ((birthNum < cutoff) || (!birth.before(today))) {
				key = "KMMZ0E";
			} else {
				return true;
			}
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidChargeAmount(String amount, int maxAmount) {
		String key;

		if (!isNonEmpty(amount)) {
			key = "KMMZ63";
		} else if (!isDigitsOnly(amount)) {
			key = "KMMZ64";
		} else if (!isNotLeadingZero(amount)) {
			key = "KMMZ4B";
		} else if (!isLengthInRange(amount, 1, AreaDataStore.readIntItem("INCHK_WAONDOWN_DIGIT_MAX"))) {
			key = "KMMZ65";
		} else {
			// Zero is tested after scaling, because "0" passes the leading-zero check; with a unit
			// of 1000, "3" becomes 3000.
			int value = Integer.parseInt(amount) * AreaDataStore.readIntItem("DL_ENABLE_VALUE_UNIT");
			if (value == 0) {
				key = "KMMZ66";
			} else if (value > maxAmount) {
				key = "KMMZ67";
			} else if (value > Integer.parseInt(ConfigStore.getValue("T1_CHRG_LMT"))) {
				key = "KMMZ68";
			} else if (canAddAmount(value)) {
				return true;
			} else {
				key = "KMMZ69";
			}
		}

		showMessage(key);
		return false;
	}

	public static boolean isValidPointDownAmount(String amount, int pointA1, int pointA2, String maxPoint) {
		String key;
		if (!isNonEmpty(amount)) {
			key = "KMMZ1K";
		} else if (!isDigitsOnly(amount)) {
			key = "KMMZ1N";
		} else if (!isNotLeadingZero(amount)) {
			key = "KMMZ4B";
		} else if (!isLengthInRange(amount, 1, AreaDataStore.readIntItem("INCHK_POINTDOWN_DIGIT_MAX"))) {
			key = "KMMZ1L";
		} else if (Integer.parseInt(amount) == 0) {
			key = "KMMZ1M";
		} else {
			// Appending "00" scales by 100, so "12" becomes 1200 before the POINT_DL_MAX,
			// DL_POINT_TOTAL and maxPoint checks.
			int value = Integer.parseInt(amount + "00");
			if (value > AreaDataStore.readIntItem("POINT_DL_MAX")) {
				key = "KMMZ1R";
			} else if (pointA1 + value + pointA2 > AreaDataStore.readIntItem("DL_POINT_TOTAL")) {
				key = "KMMZ1P";
			} else if (value > Integer.parseInt(maxPoint)) {
				key = "KMMZ1O";
			} else if (!isCardExtraOn()) {
				key = "KMMZ1Y";
			} else if (isRegistrationOn()) {
				return true;
			} else {
				key = "KMMZ1Z";
			}
		}

		showMessage(key);
		return false;

	}

	public static boolean isWithinDlPointTotal(String amount, int[] pointA) {
		// The amount is used as given here, with no scaling by 100.
		if (Integer.parseInt(amount) + pointA[0] + pointA[1] > AreaDataStore.readIntItem("DL_POINT_TOTAL")) {
			showMessage("KMMZ1P");
			return false;
		}
		return true;
	}

	/**
	 * Auto charge settings are checked only while the card option flag is on; when enabled is not
	 * "1", the amounts are skipped and true is returned. Both amounts are entered in thousands, so
	 * a WAON_BALANCE_MIN of 2000 rejects threshold "1" and accepts "2".
	 */
	public static boolean isValidAutoCharge(String enabled, String thresholdBalance, String chargeAmount) {
		String key;
		if (!isCardOptionOn()) {
			key = "KMMZ36";
		} else if (!isEnabledFlag(enabled)) {
			return true;
		} else if (!isNonEmpty(thresholdBalance)) {
			key = "KMMZ37";
		} else if (!isDigitsOnly(thresholdBalance)) {
			key = "KMMZ16";
		} else if (!isNotLeadingZero(thresholdBalance)) {
			showMessage("KMMZ4B");
			return false;
		} else if (!isLengthInRange(thresholdBalance, 1, AreaDataStore.readIntItem("INCHK_ACJUDGEAMOUNT_MAX"))) {
			key = "KMMZ15";
		} else if (AreaDataStore.readIntItem("WAON_BALANCE_MIN") / 1000 > Integer.parseInt(thresholdBalance) || Integer.parseInt(thresholdBalance) == 0) {
			key = "KMMZ14";
		} else if (!isNonEmpty(chargeAmount)) {
			key = "KMMZ38";
		} else if (!isDigitsOnly(chargeAmount)) {
			key = "KMMZ19";
		} else if (!isNotLeadingZero(chargeAmount)) {
			showMessage("KMMZ4B");
			return false;
		} else if (!isLengthInRange(chargeAmount, 1, AreaDataStore.readIntItem("INCHK_ACAMOUNT_DIGIT_MAX"))) {
			key = "KMMZ18";
		} else if (AreaDataStore.readIntItem("AUTO_CHARGE_MIN") / 1000 > Integer.parseInt(chargeAmount) || Integer.parseInt(chargeAmount) == 0) {
			key = "KMMZ17";
		} else {
			// Appending "000" scales to the same unit as REM_VAL_LMT and T1_AC_LMT.
			int thresholdValue = Integer.parseInt(thresholdBalance + "000");
			int chargeValue = Integer.parseInt(chargeAmount + "000");
			if (!isWithinRemainLimit(thresholdValue, chargeValue)) {
				key = "KMMZ1B";
			} else if (isBelowAcLimit(chargeValue)) {
				return true;
			} else {
				key = "KMMZ1C";
			}
		}

		showMessage(key);
		return false;
	}

	/**
	 * aAmounts needs at least three elements and bAmounts at least two. The first test adds
	 * aAmounts[0] to the card balance, and the second sums the other four against a fixed 8000000.
	 */
	public static boolean isWithinLimits(int[] aAmounts, int[] bAmounts) {
		String key;

		if (FelicaCard.balance + aAmounts[0] > Integer.parseInt(ConfigStore.getValue("REM_VAL_LMT"))) {
			key = "KMMZ40";
		} else if (aAmounts[1] + aAmounts[2] + bAmounts[0] + bAmounts[1] > 8000000) {
			key = "KMMZ1P";
		} else {
			return true;
		}

		showMessage(key);
		return false;
	}
	
	public static boolean isValidPointExchange(String amount, String maxAmount, String step, int pointBalance) {
		int value = 0;
		try {
			// A non-numeric amount leaves value at 0, but the empty and digit checks report it
			// before value is used.
			value = Integer.parseInt(amount);
		} catch (NumberFormatException e) {}

		String key;
		if (!isNonEmpty(amount)) {
			key = "KMMZ50";
		} else if (!isDigitsOnly(amount)) {
			key = "KMMZ51";
		} else if (!isNotLeadingZero(amount)) {
			key = "KMMZ4B";
		} else if (!isLengthInRange(amount, 1, AreaDataStore.readIntItem("INCHK_POINT_EXCHANGE_MAX"))) {
			showMessage("KMMZ52");
			return false;
		} else if (value == 0) {
			key = "KMMZ1F";
		} else if (value > AreaDataStore.readIntItem("POINT_GIFT_MAX")) {
			key = "KMMZ55";
		} else if (Integer.parseInt(maxAmount) < value) {
			showMessage("KMMZ52");
			return false;
		} else if (value % Integer.parseInt(step) != 0) {
			key = "KMMZ53";
		} else if (pointBalance - value >= 0) {
			return true;
		} else {
			key = "KMMZ54";
		}

		showMessage(key);
		return false;

	}

	public static boolean isValidEmail(String email) {
		int length = email.length();
		int atIndex = email.indexOf('@');
		if (atIndex <= 0) {
			return false;
		} else if (email.indexOf('@', atIndex + 1) != -1) {
			return false;
		} else if (length == atIndex + 1) {
			return false;
		}

		return true;
	}

	public static boolean isValidMailAddress(String email) {
		String key;
		if (!isNonEmpty(email)) {
			key = "KMMZ6V";
		} else if (!isValidMailChars(email)) {
			key = "KMMZ6W";
		} else if (isValidEmail(email)) {
			return true;
		} else {
			key = "KMMZ6W";
		}

		showMessage(key);
		return false;
	}

	/**
	 * ASCII letters, digits and . @ _ - / + are allowed, and an empty string passes.
	 */
	public static boolean isValidMailChars(String email) {
		int length = email.length();
		for (int i = 0; i < length; i++) {
			char ch = email.charAt(i);
			if ((ch < 'a') || (ch > 'z')) {
				if ((ch < 'A') || (ch > 'Z')) {
					if ((ch < '0') || (ch > '9')) {
						if ((ch != '.') && (ch != '@') && (ch != '_') && (ch != '-') && (ch != '/') && (ch != '+')) {
							return false;
						}
					}
				}
			}
		}

		return true;
	}
	
	public static boolean isPositiveAmount(String amount) {
		if (Integer.parseInt(amount) <= 0) {
			showMessage("KMMZ61");
			return false;
		}

		return true;
	}

	public static boolean isPositiveCount(String count) {
		if (Integer.parseInt(count) <= 0) {
			showMessage("KMMZ62");
			return false;
		}

		return true;
	}

	public static boolean isNotZero(String amount) {
		if ("0".equals(amount)) {
			showMessage("KMMZ1Q");
			return false;
		}
		return true;
	}
	
	public static boolean isValidMinAmount(String amount) {
		// The minimum of 100 is fixed here and shares message KMMZ1Q with isNotZero.
		if (Integer.parseInt(amount) < 100) {
			showMessage("KMMZ1Q");
			return false;
		}
		return true;
	}

	public static boolean isAtLeastUnit(String amount) {
		int unit = AreaDataStore.readIntItem("DL_ENABLE_VALUE_UNIT");
		if (Integer.parseInt(amount) < unit) {
			showMessage("KMMZ6A");
			return false;
		}

		return true;
	}

	public static boolean isValidJmbNo(String jmbNo) {
		String key;
	    if (!isNonEmpty(jmbNo)) {
            key = "KMMZ6B";
        } else if (!hasLength(jmbNo, AreaDataStore.readIntItem("INCHK_JMB_NO_DIGIT_MAX"))
                    && !hasLength(jmbNo, AreaDataStore.readIntItem("INCHK_JMB_NO_DIGIT_MIN"))) {
                key = "KMMZ6C";
        } else if (isDigitsOnly(jmbNo)) {
                return true;
        } else {
            key = "KMMZ6D";
        }

        showMessage(key);
        return false;
	}

    public static boolean isValidJmbPassword(String jmbPassword) {
        String key;
        if (!isNonEmpty(jmbPassword)) {
            key = "KMMZ6E";
        } else if (!isLengthInRange(jmbPassword, AreaDataStore.readIntItem("INCHK_JMB_PWD_DIGIT_MIN"),
                    AreaDataStore.readIntItem("INCHK_JMB_PWD_DIGIT_MAX2"))) {
            key = "KMMZ6F";
        } else if (isValidPasswordChars(jmbPassword)) {
            return true;
        } else {
            key = "KMMZ6G";
        }

        showMessage(key);
        return false;
    }

    /**
     * Allowed are ASCII letters, digits and the listed symbols; space, apostrophe, asterisk,
     * question mark, backslash, backquote, vertical bar, closing brace and tilde fail. An empty
     * string passes.
     */
    public static boolean isValidPasswordChars(String password) {

        char ch;
        int length = password.length();
        for (int i = 0; i < length; i++) {
            ch = password.charAt(i);
            if ((ch < 'a') || (ch > 'z')) {
                if ((ch < 'A') || (ch > 'Z')) {
                    if ((ch < '0') || (ch > '9')) {
                        if ((ch != '!') && (ch != '"') && (ch != '#') && (ch != '$') &&
                        (ch != '%') && (ch != '&') && (ch != '(') && (ch != ')') &&
                        (ch != '+') && (ch != ',') && (ch != '-') && (ch != '.') &&
                        (ch != '/') && (ch != ':') && (ch != ';') && (ch != '<') &&
                        (ch != '=') && (ch != '>') && (ch != '@') && (ch != '[') &&
                        (ch != ']') && (ch != '^') && (ch != '_') && (ch != '{')) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

	// The flags must start with "1"; the remaining digits from index 3 select the mode.
	public static boolean checkCardKind(int mode) {
		String flags = FelicaCard.cardKind;
		if (!"1".equals(flags.substring(0, 1))) {
			return false;
		}

		switch (mode) {
			case 0:
				return true;
			case 1:
				// substring(3) takes everything from index 3, so a match needs exactly eight
				// characters; "1xx00011" matches mode 3 and characters 1 and 2 are ignored.
				return "00001".equals(flags.substring(3));
			case 2:
				return "00100".equals(flags.substring(3));
			case 3:
				return "00011".equals(flags.substring(3));
			case 4:
				return "00010".equals(flags.substring(3));
			case 5:
				return "10011".equals(flags.substring(3));
			default:
				return false;
		}
	}

	public static void showMessage(String key) {
		// The text comes from the "MSG_" item for the key, with the key appended in parentheses,
		// for example "...(KMMZ03)".
		new MessageDialog(10, AreaDataStore.getItemString("MSG_" + key).concat("(").concat(key).concat(")")).execute();
	}

	/**
	 * Sends request "29110" flagged with the authorization code. On 0, six reply fields with
	 * authCode first pick a trade flow by trade type: 01, 07 or 08 give KNG001 and 10 gives
	 * KNG101, and other types show nothing. On -3, only authCode is filled and the other five
	 * slots stay null. Every other result shows nothing.
	 */
	public static void showTradeResult(String authCode) {
		SettingsHolder request = new SettingsHolder();
		request.putValue("trade_auth_code", authCode);
		request.setLockMessageKind(0);
		request.setRegistrationRequired(true);
        request.markFlagged(true);

		WaonTradeFlow flow = null;

		switch (IcCardClient.sendPlain("29110", request)) {
			case 0:
				Hashtable<String, String> response = IcCardClient.getLastResponse();
				String[] transInfo = { authCode, response.get("trade_val").toString(), response.get("charge_val").toString(), response.get("trade_aft_rem_val").toString(), response.get("trade_type").toString(), response.get("order_no").toString() };

				if ( (transInfo[4].equals("01")) || (transInfo[4].equals("07")) || (transInfo[4].equals("08")) ) {
					flow = new WaonTradeFlow("KNG001", transInfo);
				} else if (transInfo[4].equals("10")) {
					flow = new WaonTradeFlow("KNG101", transInfo);
				}
				break;
			case -3:
				String[] notice = new String[6];
				notice[0] = authCode;
				flow = new WaonTradeFlow("KMGZ19", notice);
				break;
		}

		if (flow != null) {
			flow.execute();
		}
	}

	/**
	 * Only IllegalArgumentException is caught and turned into a dialog plus false; other
	 * exceptions propagate.
	 */
	public static boolean tryActivateApp(String packageStr) {
		boolean ok = false;

		try {
			App.launchIntent(1, new String[] { packageStr });
			ok = true;
		} catch (IllegalArgumentException iae) {
			(new MessageDialog(11, AreaDataStore.formatItemLabel("MSG_KMMZ33"))).execute();
		}

		return ok;
	}

	public static int[] calcPeriodSplit(Date startDate, Date endDate, int points1, int points2) {
		DateValue start = null;
		DateValue end = null;
		if (startDate != null) {
			// The start is moved to the first day of the following month, matching
			// calcCurrentSplit; a null date stays null for SlotResolver.
			start = new DateValue(getNextMonthStart(startDate));
		}
		if (endDate != null) {
			end = new DateValue(endDate);
		}

		DateValue today = new DateValue(getTimestamp(0));
		
		return new SlotResolver().resolveSlot(start, end, today, points1, points2);
	}

	/**
	 * Returns null unless both dates are given. base is the first day of the month after
	 * startDate, moved into the current year. When start and current share a yyyyMM, both bounds
	 * move forward a year. Then, with start month 3 and current month 7, base is month 4, and
	 * since 4 <= 7 bounds[0] is one day before base plus two years and bounds[1] is one day before
	 * base plus one year.
	 */
	public static DateValue[] splitMonthRange(DateValue startDate, DateValue currentDate) {
		DateValue[] bounds = new DateValue[2];
		if ((startDate != null) && (currentDate != null)) {
			DateValue base = startDate.clone();
			base.setDay(1);
			base.add(Calendar.MONTH, 1);
			base.setYear(currentDate.getYear());
			bounds[0] = base.clone();
			bounds[1] = base.clone();

			if (startDate.format("yyyyMMdd").substring(0, 6).equals(currentDate.format("yyyyMMdd").substring(0, 6))) {
				bounds[0].add(Calendar.YEAR, 1);
				bounds[1].add(Calendar.YEAR, 1);
			}

			if (base.getMonth() <= currentDate.getMonth()) {
				bounds[0].add(Calendar.YEAR, 2);
				bounds[0].add(Calendar.DAY_OF_YEAR, -1);
				bounds[1].add(Calendar.YEAR, 1);
			} else {
				bounds[0].add(Calendar.YEAR, 1);
				bounds[0].add(Calendar.DAY_OF_YEAR, -1);
			}
			// This runs in both branches, so bounds[1] always ends the day before its month start.
			bounds[1].add(Calendar.DAY_OF_YEAR, -1);

			return bounds;
		}

		return null;
	}

	private static String formatDateYmd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);

		// Month and day are zero-padded to two digits, but the year is not padded.
		return Integer.toString(year) + ((month < 10) ? ("0" + Integer.toString(month)) : Integer.toString(month)) + ((day < 10) ? ("0" + Integer.toString(day)) : Integer.toString(day));
	}

	private static boolean isLessThan(String a, String b) {
		// yyyyMMdd strings have fixed width, so comparing them as integers orders them by date.
		return Integer.parseInt(a) < Integer.parseInt(b);
	}

	// Dates are yyyyMMdd strings; returns the two amounts that apply for the current yearly period.
	private static int[] calcTransferSplit(String issueDate, String expiryDate, String current, int points1, int points2) {
		if ("".equals(current)) {
			current = getTimestamp(0);
		}

		// Adding 10000 to a yyyyMMdd number moves it one year forward with the same month and day;
		// before that first anniversary both amounts are returned unchanged.
		String boundary = Integer.toString(Integer.parseInt(issueDate) + 10000);
		int[] amounts = new int[2];
		if (isLessThan(current, boundary)) { 
			amounts[0] = points1;
			amounts[1] = points2;
			return amounts;
		}

		// prevExpiry is the latest anniversary of the issue month and day not after current, using
		// this year's or else last year's.
		String prevExpiry = Integer.toString(parseYear(current)) + extractMonthDay(issueDate);
		if (isLessThan(current, prevExpiry)) {
			prevExpiry = Integer.toString(parseYear(current) - 1) + extractMonthDay(issueDate);
		}

		// An expiry on or after that anniversary keeps both point values.
		if ((isLessThan(prevExpiry, expiryDate)) || (prevExpiry.equals(expiryDate))) { 
			amounts[0] = points1;
			amounts[1] = points2;
			return amounts;
		}

		// When the latest anniversary is the start date itself, no full year has passed, so both
		// amounts stay.
		if (prevExpiry.equals(issueDate)) { 
			amounts[0] = points1;
			amounts[1] = points2;
		} else if ((isLessThan(Integer.toString(parseYear(current) - 1) + extractMonthDay(current), expiryDate))
				&& ((isLessThan(prevExpiry, current)) || (prevExpiry.equals(current))) 
				&& ((isLessThan(expiryDate, prevExpiry)) || (expiryDate.equals(prevExpiry)))) { 
			amounts[0] = 0;
			amounts[1] = points1;
		} else if ((isLessThan(expiryDate, (
				Integer.toString(
					parseYear(prevExpiry) - 1) + 
					extractMonthDay(prevExpiry)))) && (isLessThan(issueDate, Integer.toString(parseYear(prevExpiry) - 1) + extractMonthDay(prevExpiry)))) {
			amounts[0] = 0;
			amounts[1] = 0;
		} else if ((isLessThan(expiryDate, prevExpiry)) && (isLessThan(issueDate, prevExpiry))) { 
			amounts[0] = 0;
			amounts[1] = points1;
		} else {
			amounts[0] = points1; 
			amounts[1] = points2;
		}

		return amounts;
	}

	private static String extractMonthDay(String dateString) {
		return dateString.substring(4, 8);
	}

	private static int parseYear(String dateString) {
		return Integer.parseInt(dateString.substring(0, 4));
	}


	/**
	 * At least one argument must be non-null; the result is always a new array, so neither input
	 * is shared.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] buf = null;

		if (a == null) {
			buf = new byte[b.length];
			System.arraycopy(b, 0, buf, 0, b.length);
		} else if (b == null) {
			buf = new byte[a.length];
			System.arraycopy(a, 0, buf, 0, a.length);
		} else if ((a != null) && (b != null)) {
			buf = new byte[a.length + b.length];
			System.arraycopy(a, 0, buf, 0, a.length);
			System.arraycopy(b, 0, buf, a.length, b.length);
		}

		return buf;
	}

	/**
	 * An empty list returns null, and the first step copies list[0] because buf starts null.
	 */
	public static byte[] concatAll(byte[][] list) {
		byte[] buf = null;

		for (int i = 0; i < list.length; i++) {
			buf = concat(buf, list[i]);
		}

		return buf;
	}

	public static byte[] toMs932Bytes(String str) {
		try {
			// Falls back to the platform default charset if MS932 is not supported, which changes
			// every byte-length check.
			return str.getBytes("MS932");
		} catch (UnsupportedEncodingException e) {}

		return str.getBytes();
	}

	/**
	 * The text is uppercased before hashing, so "abc" and "ABC" give the same 40 lowercase hex
	 * digits; any exception returns null.
	 */
	public static String sha1Hex(String text) {
		String hex = null;

		try {
			byte[] binData = toMs932Bytes(text.toUpperCase());

			byte[] digest = MessageDigest.getInstance("SHA-1").digest(binData);

			hex = toHexString(digest).toLowerCase();
		} catch (Exception localException) {}

		return hex;
	}

	public static boolean isRegistrationComplete() {
        // An empty cardId passes this check, because isDigitsOnly returns true for empty input.
        if (!isDigitsOnly(FelicaCard.cardId)) {
            return false;
        }

        if (!"01".equals(FelicaCard.settingFlag)) {
            return false;
        }

        // purseFlag "00" is accepted only when issueDate is null or issueFlag is "00".
        if (!"01".equals(FelicaCard.purseFlag)) {
            if ("00".equals(FelicaCard.purseFlag)) {
                if ((FelicaCard.issueDate != null) && (!"00".equals(FelicaCard.issueFlag))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        if (!"01".equals(FelicaCard.cardSettingFlag)) {
            return false;
        }

        return true;
    }

	/**
	 * The leading group takes length mod 3 digits and the rest go in threes, so "-1234567" gives
	 * "-1,234,567" and "123456" gives "123,456". value must be non-empty, or substring throws.
	 */
	public static String addThousandsSeparators(String value) {
		String result = "";
		String stripped = "" + value;

		boolean negative = false;
		if ("-".equals(stripped.substring(0, 1))) {
			stripped = stripped.substring(1);
			negative = true;
		}

		if (stripped.length() > 3) {
			int lead = stripped.length() % 3;
			if (lead != 0) {
				result = stripped.substring(0, lead) + ",";
				stripped = stripped.substring(lead);
			}
		}

		while (stripped.length() > 3) {
			result = result + stripped.substring(0, 3) + ",";
			stripped = stripped.substring(3);
		}

		result = result + stripped;

		if (negative) {
			result = "-" + result;
		}

		return result;
	}
	
	public static String padLeft(int number, int digits) {
		// The width is a minimum, so 7 with 2 digits gives "07" and 123 with 2 digits stays "123".
		return String.format("%1$0" + digits + "d", new Object[] { Integer.valueOf(number) });
	}

	public static String padWithZeros(String source, int digits) {
		// Right-aligns to the width and then replaces every space with '0', including spaces
		// inside source, so "a b" at width 4 gives "0a0b".
		return String.format("%1$" + digits + "s", new Object[] { source }).replace(" ", "0");
	}

	/**
	 * Returns yyyyMMdd for the first day of the next month; December rolls over to January of the
	 * following year, and months 9 to 11 already give two-digit results.
	 */
	private static String getNextMonthStart(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		String yearText = Integer.toString(year);
		String monthText = Integer.toString(month);

		if (month == 12) {
			yearText = Integer.toString(year + 1);
			monthText = "01";
		} else if ((month >= 9) && (month <= 11)) {
			monthText = Integer.toString(month + 1);
		} else {
			 monthText = "0" + Integer.toString(month + 1);
		}

		return yearText + monthText + "01";
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Milliseconds added to the device clock in getTimestamp; it stays 0 until setServerTime is
	 * called.
	 */
	private static long serverTimeOffset = 0L;

}
