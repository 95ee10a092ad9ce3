/*
 * Reads a FeliCa card and keeps its parsed contents in static fields that other code then queries.
 * readCard chooses a path. It uses Android NFC reader mode when the device is KitKat or later and
 * has an adapter; otherwise it uses the com.felicanetworks Felica API. Both paths produce the same
 * twelve 16-byte blocks, which parseCardData cuts into bit fields. readCard must run first;
 * isValidCard, isNotLocked and getTradeHistory only read what it stored. Results are int codes: 0
 * success, 1 failure, 2 no card before the timeout, 3 and 4 access or I/O trouble, 5 and 6 from
 * checkNfcStatus.
 */
package app.felica;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Build;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PurseData;
import com.felicanetworks.mfc.RandomData;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import waon.app.App;

/**
 * All state is static, so every caller sees the fields from the most recent readCard, and a new
 * read overwrites them.
 */
public class WaonCardReader {
	/**
	 * A 2-bit binary string taken from bytes 13 and 14 of data block 0; isValidCard requires "01".
	 */
	public static String cardTypeCode;
	public static Date startDate;
	/**
	 * Holds the card value after parseCardData has reversed its byte order.
	 */
	public static int balance;
	/**
	 * 4-bit binary strings, one per history record; getTradeHistory parses them base 2 into part
	 * of a trade key.
	 */
	public static String tradeCode1;
	public static String tradeCode2;
	public static String tradeCode3;
	/**
	 * 8-character binary strings from four different bytes; isNotLocked tests only their first
	 * character.
	 */
	public static String lockFlags1;
	public static String lockFlags2;
	public static String lockFlags3;
	public static String lockFlags4;
	/**
	 * A 2-bit binary string whose base-2 value (0 to 3) getTradeHistory uses as the 1-based slot
	 * of the newest record; 0 means no history.
	 */
	public static String recordCountCode;
	public static String cardStateCode;
	/**
	 * 6-bit sequence numbers, one per record, used as the leading part of each trade key.
	 */
	public static int recordSeq1;
	public static int recordSeq2;
	public static int recordSeq3;

	/**
	 * A 2-bit binary string read from data block 9.
	 */
	public static String issuerCode;

	/**
	 * Signed 24-bit values from data block 10; getTradeHistory passes them to
	 * InputValidator.calcPeriodSplit with the two dates.
	 */
	public static int pointCount1;
	public static int pointCount2;
	public static Date endDate;

	/**
	 * 7-bit counts that getTradeHistory adds to 2005 to get the displayed year.
	 */
	public static int recordYear1;
	public static int recordYear2;
	public static int recordYear3;
	public static int recordDay1;
	public static int recordDay2;
	public static int recordDay3;
	/**
	 * Each record holds two amounts: first/second from record 1, third/fourth from record 2,
	 * fifth/sixth from record 3; the first of each pair is 18 bits and the second 17 bits.
	 */
	public static int firstAmount;
	public static int thirdAmount;
	public static int fifthAmount;
	public static int secondAmount;
	public static int fourthAmount;
	public static int sixthAmount;
	public static int recordHour1;
	public static int recordHour2;
	public static int recordHour3;
	public static int recordMinute1;
	public static int recordMinute2;
	public static int recordMinute3;
	public static int recordMonth1;
	public static int recordMonth2;
	public static int recordMonth3;

	/**
	 * Guards nfcTag and serves as the wait/notify monitor between the reader callback and the
	 * thread waiting in enableReaderMode.
	 */
	private static final Object readerLock = new Object();

	/**
	 * Probes access with getKeyVersion. It returns 0 on success and 3 for FelicaException types 11
	 * or 7, which readFelicaCard handles by going back to selectSystem. Any other exception gives
	 * 1, which readFelicaCard returns as failure.
	 */
	private static int checkFelicaAccess(final Felica f) {
		int exeResult;

		try {
			f.getKeyVersion(26561);
			exeResult = 0;
		} catch (final Exception e) {
			if (e instanceof FelicaException) {
				final FelicaException fe = (FelicaException) e;
				if (fe.getType() == 11 || fe.getType() == 7) {
					exeResult = 3;
				} else {
					exeResult = 1;
				}
			} else {
				exeResult = 1;
			}
		}
		return exeResult;
	}

	/**
	 * 指定されたデータからフィールドの値を取得する。
	 *
	 * @param data データ
	 * @param dataType データタイプ
	 * @param serviceCode サービスコード
	 * @param blockNumber ブロック番号
	 * @param pos 開始位置バイト
	 * @param bitPos 開始位置ビット
	 * @param bitCount ビット数
	 * @return 抽出した値
	 */
	private static Object extractField(final byte[] data, final int dataType,
			final int serviceCode, final int blockNumber, final int pos,
			final int bitPos, final int bitCount) {

		// The byte count is the bits rounded up to whole bytes, plus one more when the field ends
		// partway into a later byte, because the field then straddles a byte boundary. For
		// example, bitPos 3 with 18 bits ends at bit 21 and needs 4 bytes, while bitPos 0 with 24
		// bits needs 3.
		int byteCount;
		if (bitCount % 8 == 0) {
			byteCount = bitCount / 8;
		} else {
			byteCount = bitCount / 8 + 1;
		}

		final int endBit = bitPos + bitCount;
		if (!(endBit / 8 == 0) && !(endBit % 8 == 0)) {
			byteCount++;
		}

		final byte[] readBytes = new byte[byteCount];

		// data is the concatenation of the read blocks, so blockNumber is a position in that list,
		// not a card block number; blockNumber 5, pos 7 starts at byte 87.
		System.arraycopy(data, blockNumber * 16 + pos, readBytes, 0, byteCount);

		// Every caller passes bitPos 0 to 7, so this is the offset of the field's first bit inside
		// the first copied byte; serviceCode plays no part in locating the bytes.
		final int startBit = bitPos % 8;
		// Types 0, 2 and 1 go through extractBytes, so they need bitCount to be a multiple of 8;
		// an unknown type gives null.
		if (dataType == 0) {
			return convertTimestamp(readBytes, startBit, bitCount);
		} else if (dataType == 2) {
			return bytesToHex(readBytes, startBit, bitCount);
		} else if (dataType == 6) {
			return extractSignedBits(readBytes, startBit, bitCount);
		} else if (dataType == 4) {
			return extractUnsignedBits(readBytes, startBit, bitCount);
		} else if (dataType == 1) {
			return extractText(readBytes, startBit, bitCount);
		} else if (dataType == 3) {
			return extractBinaryString(readBytes, startBit, bitCount);
		} else {
			return null;
		}
	}

	/**
	 * WAON用の方法で日付の情報を整形し、解析して返す
	 *
	 * @param data 日付のバイト列
	 * @param startBit 開始位置ビット
	 * @param bitCount ビット数
	 *
	 * @return 解析したDateオブジェクト
	 */
	private static Date convertTimestamp(final byte[] data, final int startBit,
			final int bitCount) {
		// The three bytes are read as six hex digits, and each two-digit pair is then parsed as a
		// decimal year past 2000, a month and a day; a digit above 9 makes parseInt throw.
		final String hex = bytesToHex(data, startBit, bitCount);
		// An all-zero field means no date. The resulting null makes isValidCard return false.
		if (hex.equals("000000")) { //$NON-NLS-1$
			return null;
		}
		// Only year, month and day are set, so the time of day comes from the current clock;
		// Calendar months start at 0, hence the minus one.
		final Calendar calendar = Calendar.getInstance();
		final int year = Integer.parseInt(hex.substring(0, 2)) + 2000;
		final int month = Integer.parseInt(hex.substring(2, 4)) - 1;
		final int day = Integer.parseInt(hex.substring(4, 6));
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return calendar.getTime();
	}

	/**
	 * When waitForTag is true, this blocks until a tag arrives or the configured number of seconds
	 * passes. When it is false, it only registers the callback. If the adapter is missing or off,
	 * nothing happens and nfcTag is not reset.
	 */
	private static void enableReaderMode(final boolean waitForTag) {
		final NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(App.getAppContext());
		// The setting is in seconds; a value of 0 makes the wait below unbounded, since
		// Object.wait(0) waits until notified.
		final int timeoutSeconds = Integer.parseInt(AreaDataStore.getItemString("WAON_CARD_WAIT_TIMEOUT")); //$NON-NLS-1$
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && defaultAdapter != null && defaultAdapter.isEnabled()) {
			// Holding the lock from registration until wait() means a callback that fires at once
			// blocks until wait() releases the monitor, so its notify cannot be lost.
			synchronized (WaonCardReader.readerLock) {
				WaonCardReader.nfcTag = null;
				// App.getAppContext() must be an Activity here, or the cast throws
				// ClassCastException.
				defaultAdapter.enableReaderMode((Activity) App.getAppContext(), new NfcAdapter.ReaderCallback() {
					@Override
					public void onTagDiscovered(final Tag tag) {
						synchronized (WaonCardReader.readerLock) {
							// NfcF.get returns null for a tag without NFC-F, so such a tag still
							// leaves nfcTag null.
							WaonCardReader.nfcTag = NfcF.get(tag);
							if (waitForTag) {
								WaonCardReader.readerLock.notify();
							}
						}
					}
				}, NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
				WaonCardReader.readerEnabled = true;
				if (waitForTag) {
					try {
						// Returns on notify or on timeout; after a timeout nfcTag is still null,
						// and readNfcCard reports 2.
						WaonCardReader.readerLock.wait(timeoutSeconds * 1000);
					} catch (InterruptedException e) {
						// An interrupt is treated like no card; the interrupt status is not
						// restored.
						WaonCardReader.nfcTag = null;
					}
				}
			}
		}
	}

	/**
	 * カードのデータを構造体に格納する
	 *
	 * @param data ブロックがバイト列の状態で格納された配列
	 */
	private static void parseCardData(final byte[] data) {
		// Data indices are 0-1 for service 0x67cb, 2-4 for 0x67cf, 5-9 for 0x680b, 10 for 0x684b
		// and 11 for 0x6817, matching the order readCardBlocks builds.
		final int serviceCode1 = 0x67cb;
		// Bit 7 of byte 13 plus 2 bits crosses into byte 14, so extractField copies two bytes
		// here.
		cardTypeCode = (String) extractField(data, 3, serviceCode1, 0, 13, 7, 2);
		startDate = (Date) extractField(data, 0, serviceCode1, 1, 3, 0, 24);
		lockFlags1 = (String) extractField(data, 3, serviceCode1, 1, 12, 0, 8);
		lockFlags2 = (String) extractField(data, 3, serviceCode1, 1, 13, 0, 8);
		extractField(data, 3, serviceCode1, 1, 14, 0, 2);
		extractField(data, 3, serviceCode1, 1, 14, 4, 2);
		extractField(data, 3, serviceCode1, 1, 15, 0, 2);
		extractField(data, 3, serviceCode1, 1, 15, 2, 2);

		cardStateCode = (String) extractField(data, 3, serviceCode1, 1, 15, 6, 2);

		final int serviceCode2 = 0x67cf;
		extractField(data, 2, serviceCode2, 2, 12, 0, 64);
		extractField(data, 3, serviceCode2, 4, 8, 0, 2);

		final int serviceCode3 = 0x680b;
		// Records 1 to 3 sit at data indices 5, 6 and 7 with the same layout. Take the year: pos
		// 1, bitPos 6, 7 bits copies bytes 81 and 82 and shifts the masked 16-bit value right by
		// 3.
		WaonCardReader.recordSeq1 = (int) extractField(data, 4, serviceCode3, 5, 1, 0, 6);
		WaonCardReader.recordYear1 = (int) extractField(data, 4, serviceCode3, 5, 1, 6, 7);
		WaonCardReader.recordMonth1 = (int) extractField(data, 4, serviceCode3, 5, 2, 5, 4);
		WaonCardReader.recordDay1 = (int) extractField(data, 4, serviceCode3, 5, 3, 1, 5);
		WaonCardReader.recordHour1 = (int) extractField(data, 4, serviceCode3, 5, 3, 6, 5);
		WaonCardReader.recordMinute1 = (int) extractField(data, 4, serviceCode3, 5, 4, 3, 6);
		WaonCardReader.firstAmount = (int) extractField(data, 4, serviceCode3, 5, 7, 3, 18);
		WaonCardReader.secondAmount = (int) extractField(data, 4, serviceCode3, 5, 9, 5, 17);
		WaonCardReader.tradeCode1 = (String) extractField(data, 3, serviceCode3, 5, 11, 6, 4);

		WaonCardReader.recordSeq2 = (int) extractField(data, 4, serviceCode3, 6, 1, 0, 6);
		WaonCardReader.recordYear2 = (int) extractField(data, 4, serviceCode3, 6, 1, 6, 7);
		WaonCardReader.recordMonth2 = (int) extractField(data, 4, serviceCode3, 6, 2, 5, 4);
		WaonCardReader.recordDay2 = (int) extractField(data, 4, serviceCode3, 6, 3, 1, 5);
		WaonCardReader.recordHour2 = (int) extractField(data, 4, serviceCode3, 6, 3, 6, 5);
		WaonCardReader.recordMinute2 = (int) extractField(data, 4, serviceCode3, 6, 4, 3, 6);
		WaonCardReader.thirdAmount = (int) extractField(data, 4, serviceCode3, 6, 7, 3, 18);
		WaonCardReader.fourthAmount = (int) extractField(data, 4, serviceCode3, 6, 9, 5, 17);
		WaonCardReader.tradeCode2 = (String) extractField(data, 3, serviceCode3, 6, 11, 6, 4);

		WaonCardReader.recordSeq3 = (int) extractField(data, 4, serviceCode3, 7, 1, 0, 6);
		WaonCardReader.recordYear3 = (int) extractField(data, 4, serviceCode3, 7, 1, 6, 7);
		WaonCardReader.recordMonth3 = (int) extractField(data, 4, serviceCode3, 7, 2, 5, 4);
		WaonCardReader.recordDay3 = (int) extractField(data, 4, serviceCode3, 7, 3, 1, 5);
		WaonCardReader.recordHour3 = (int) extractField(data, 4, serviceCode3, 7, 3, 6, 5);
		WaonCardReader.recordMinute3 = (int) extractField(data, 4, serviceCode3, 7, 4, 3, 6);
		WaonCardReader.fifthAmount = (int) extractField(data, 4, serviceCode3, 7, 7, 3, 18);
		WaonCardReader.sixthAmount = (int) extractField(data, 4, serviceCode3, 7, 9, 5, 17);
		WaonCardReader.tradeCode3 = (String) extractField(data, 3, serviceCode3, 7, 11, 6, 4);

		// The record count lives in its own block, so it can disagree with which of the three
		// record blocks hold data.
		recordCountCode = (String) extractField(data, 3, serviceCode3, 8, 3, 0, 2);

		lockFlags3 = (String) extractField(data, 3, serviceCode3, 9, 0, 0, 8);
		issuerCode = (String) extractField(data, 3, serviceCode3, 9, 4, 0, 2);

		final int i = (int) extractField(data, 4, serviceCode3, 9, 6, 3, 17);
		final int int1 = (int) extractField(data, 4, serviceCode3, 9, 4, 2, 17);

		final int serviceCode4 = 0x684b;
		// Type 6 sign-extends from bit 23, so bytes FF FF FE give -2.
		pointCount1 = (int) extractField(data, 6, serviceCode4, 10, 0, 0, 24);
		pointCount2 = (int) extractField(data, 6, serviceCode4, 10, 3, 0, 24);
		lockFlags4 = (String) extractField(data, 3, serviceCode4, 10, 10, 0, 8);

		endDate = (Date) extractField(data, 0, serviceCode4, 10, 11, 0, 24);

		// extractUnsignedBits packs these bytes most significant first, and the next statement
		// swaps them back. Bytes 40 06 00 00 read as 0x40060000 and swap to 0x640, which is 1600.
		WaonCardReader.balance = (int) extractField(data, 4, 0x6817, 11, 0, 0, 32);

		// リトルエンディアンの残高をバイト順反転する
		WaonCardReader.balance = (((WaonCardReader.balance & 0xFF) << 8 | WaonCardReader.balance >>> 8 & 0xFF) << 8 | WaonCardReader.balance >>> 16 & 0xFF) << 8
				| WaonCardReader.balance >>> 24 & 0xFF;
	}

	/**
	 * 0 lets readCard continue. Before KitKat it returns 0 when the adapter is missing or off, and
	 * 6 when it is on. From KitKat it returns 0 when there is no adapter or it is on, and 5 when
	 * it is off.
	 */
	private static int checkNfcStatus() {
		final NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(App.getAppContext());

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
				return 0;
			}
			return 6;
		} else if (defaultAdapter == null || defaultAdapter.isEnabled()) {
			return 0;
		}
		return 5; // NFC無効
	}

	/**
	 * byte列を16進数の文字列に変換する
	 *
	 * @param data 変換元byte列
	 * @param bitPos 始まり位置のビット位置
	 * @param bitCount ビット数
	 *
	 * @return 16進数の文字列
	 */
	private static String bytesToHex(final byte[] data, final int bitPos,
			final int bitCount) {

		// bitCount must be a multiple of 8; otherwise extractBytes returns null and the loop
		// throws NullPointerException.
		final StringBuffer sb = new StringBuffer();
		final byte[] bytes = extractBytes(data, bitPos, bitCount);
		for (int n2 = 0; n2 < bytes.length; ++n2) {
			// Each byte becomes two lowercase hex digits, padding a lone digit with "0", so 0x05
			// gives "05" and 0xAB gives "ab".
			sb.append((Integer.toHexString(bytes[n2] & 0xFF).length() == 1) ? ("0" + Integer
					.toHexString(bytes[n2] & 0xFF)) : Integer
					.toHexString(bytes[n2] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * カードの全ブロックを読み込む
	 *
	 * @param felica felicaオブジェクト
	 * @return 読み取ったブロックをバイト列として格納した配列
	 * @throws FelicaException
	 */
	private static byte[] readCardBlocks(final Felica felica) throws FelicaException {
		// The order here fixes the block indices parseCardData uses; adding, removing or
		// reordering entries shifts every later field.
		final BlockList list = new BlockList();
		list.add(new Block(26571, 0));
		list.add(new Block(26571, 1));
		list.add(new Block(26575, 0));
		list.add(new Block(26575, 1));
		list.add(new Block(26575, 2));
		list.add(new Block(26635, 1));
		list.add(new Block(26635, 3));
		list.add(new Block(26635, 5));
		list.add(new Block(26635, 6));
		list.add(new Block(26635, 7));
		list.add(new Block(26699, 0));
		list.add(new Block(26647, 0));

		final int size = list.size();
		// read returns one Data per list entry in list order. The blocks are joined with
		// InputValidator.concat, and parseCardData then indexes the result as consecutive 16-byte
		// blocks.
		final Data[] blocks = felica.read(list);
		byte[] cardBytes = null;
		for (int i = 0; i < size; ++i) {
			if (blocks[i].getType() == 2) {
				cardBytes = InputValidator.concat(cardBytes, ((CyclicData) blocks[i]).getBytes());
			} else if (blocks[i].getType() == 1) {
				cardBytes = InputValidator.concat(cardBytes, ((RandomData) blocks[i]).getBytes());
			} else {
				if (blocks[i].getType() != 3) {
					// A null result makes parseCardData's System.arraycopy throw
					// NullPointerException, which readCardData turns into 1.
					return null;
				}

				// The purse is rebuilt as a 16-byte block. Its value fills bytes 0-3 and the
				// cash-back value bytes 4-7, both least significant byte first. Six bytes of user
				// data go in 8-13 and the exec ID in 14-15, high byte first. That matches the byte
				// swap parseCardData applies to data block 11.
				final PurseData purseData = (PurseData) blocks[i];
				final byte[] purseBlock = new byte[16];
				final int purseValue = (int) purseData.getPurseData();
				purseBlock[3] = (byte) (purseValue >>> 24 & 0xFF);
				purseBlock[2] = (byte) (purseValue >>> 16 & 0xFF);
				purseBlock[1] = (byte) (purseValue >>> 8 & 0xFF);
				purseBlock[0] = (byte) (purseValue & 0xFF);
				final int cashBackValue = (int) purseData.getCashBackData();
				purseBlock[7] = (byte) (cashBackValue >>> 24 & 0xFF);
				purseBlock[6] = (byte) (cashBackValue >>> 16 & 0xFF);
				purseBlock[5] = (byte) (cashBackValue >>> 8 & 0xFF);
				purseBlock[4] = (byte) (cashBackValue & 0xFF);
				System.arraycopy(purseData.getUserData(), 0, purseBlock, 8, 6);

				purseBlock[14] = (byte) (purseData.getExecID() >>> 8);
				purseBlock[15] = (byte) (purseData.getExecID() & 0xFF);

				cardBytes = InputValidator.concat(cardBytes, purseBlock);
			}
		}
		return cardBytes;
	}

	/**
	 * 0 on success, 4 for FelicaException type 7 (readFelicaCard then retries from selectSystem),
	 * and 1 for any other exception, including parse errors.
	 */
	private static int readCardData(final Felica felica) {
		try {
			parseCardData(readCardBlocks(felica));
			return 0;
		} catch (Exception e) {
			return (e instanceof FelicaException && ((FelicaException) e)
					.getType() == 7) ? 4 : 1;
		}
	}

	/**
	 * Decodes with the platform default charset; bitCount must be a multiple of 8.
	 */
	private static String extractText(final byte[] data, final int startBit, final int bitCount) {
		return new String(extractBytes(data, startBit, bitCount));
	}

	/**
	 * A flag string starting with "1" means the top bit of its lock byte was set; a null flag, as
	 * before any read, counts as unlocked.
	 */
	public static boolean isNotLocked() {
		return (WaonCardReader.lockFlags1 == null || !WaonCardReader.lockFlags1
				.startsWith("1")) && (WaonCardReader.lockFlags2 == null || !WaonCardReader.lockFlags2 //$NON-NLS-1$
				.startsWith("1")) && (WaonCardReader.lockFlags3 == null || !WaonCardReader.lockFlags3 //$NON-NLS-1$
				.startsWith("1")) && (WaonCardReader.lockFlags4 == null || !WaonCardReader.lockFlags4 //$NON-NLS-1$
				.startsWith("1")); //$NON-NLS-1$
	}

	private static int selectSystem(final Felica felica) throws InterruptedException {
		// The setting's first two characters are skipped and the rest is parsed as hexadecimal.
		final int systemCode = Integer.parseInt(AreaDataStore.getItemString("SYSTEM_CODE").substring(2), 16); //$NON-NLS-1$
		// ユーザタイムアウト時間を取得する
		final int timeoutSeconds = Integer.parseInt(AreaDataStore.getItemString("WAON_CARD_WAIT_TIMEOUT")); //$NON-NLS-1$
		int result;
		while (true) {
			try {
				// The deadline runs from lastReadTimeMillis, which readCard sets once. Retries
				// that readFelicaCard makes after access or read errors therefore share one time
				// budget and eventually end with 2.
				if (System.currentTimeMillis() - lastReadTimeMillis > timeoutSeconds * 1000) {
					result = 2;
					break;
				}
				felica.select(1, systemCode);
				result = 0;
				break;
			} catch (Exception e) {
				if (e instanceof FelicaException) {
					final FelicaException fe = (FelicaException) e;
					// Types 9 and 7 mean retry after half a second; an interrupt during the sleep
					// propagates, and readFelicaCard turns it into 1.
					if (fe.getType() == 9 || fe.getType() == 7) {
						Thread.sleep(500L);
					} else {
						result = 1;
						break;
					}
				} else {
					result = 1;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A 2-bit field holding 1 becomes "1" and is padded to "01".
	 */
	private static String extractBinaryString(final byte[] data, final int startBit,
			final int bitCount) {
		// toBinaryString drops leading zeros. Padding to bitCount keeps the strings fixed-width, which
		// isValidCard needs to compare with "01" and isNotLocked needs to test the first
		// character.
		return InputValidator.padWithZeros(Integer.toBinaryString(extractUnsignedBits(data, startBit, bitCount).intValue()), bitCount);
	}

	/**
	 * Only clears the flag, so a later stopReaderMode will not call disableReaderMode.
	 */
	public static void clearReaderFlag() {
		WaonCardReader.readerEnabled = false;
	}

	/**
	 * Builds display strings keyed by name: balance, point values and dates when the card is
	 * valid, and numbered history rows.
	 */
	public static Hashtable<String, String> getTradeHistory() {
		final Hashtable<String, String> history = new Hashtable<String, String>();

		// The setting must be larger than every slot index written below; a record count above it
		// throws ArrayIndexOutOfBoundsException.
		final int slotCount = AreaDataStore.readIntItem("TRADE_DISP_NUM"); //最大表示件数を設定値から取得する
		final String[] tradeDates = new String[slotCount];
		final String[] tradeKeys = new String[slotCount];

		// Row 0 holds each record's first amount and row 1 its second; field 3 of a TRADE entry
		// chooses the row.
		final int[][] amounts = new int[2][slotCount];

		history.put("moneyzandaka", InputValidator.addThousandsSeparators(String.valueOf(balance)));// 残高

		if(isValidCard()){ // 有効カードでない場合は0をセットする
			history.put("pointused", "1");

			final int[] periods = InputValidator.calcPeriodSplit(startDate, endDate, pointCount1, pointCount2);

			// When calcPeriodSplit returns null, only "pointused" is added for points.
			if (periods != null) {
				history.put("point1", InputValidator.addThousandsSeparators(String.valueOf(periods[0])));
				history.put("point2", InputValidator.addThousandsSeparators(String.valueOf(periods[1])));
				history.put("pointtatal", InputValidator.addThousandsSeparators(String.valueOf(periods[0] + periods[1])));// ポイント合計値
				//期限を切る日付の計算
				final DateValue start =  new DateValue(WaonCardReader.startDate);
				final DateValue today = new DateValue(InputValidator.getTimestamp(0));

				final DateValue[] endDates = InputValidator.splitMonthRange(start, today);

				final String point1Date = endDates[0].format("yyyy年M月末日");
				final String point2Date = endDates[1].format("yyyy年M月末日");

				history.put("point1date",point1Date);
				history.put("point2date",point2Date);
	       }
		}
		else{
			history.put("pointused", "0");
			history.put("pointtatal", "0");
		}
		int rowCount = 0;
		int newestSlot = 0;
		// Slots run newest to oldest going backwards and wrapping at 0. With count "01" and 3
		// slots, newestSlot becomes 0. Record 1 then goes to slot 0, record 2 to slot 2 and record
		// 3 to slot 1.
		if (recordCountCode != null) {
			newestSlot = Integer.parseInt(recordCountCode, 2);
		}

		// 有効取引データが無い場合
		if (newestSlot == 0) {
			history.put("data_cnt", String.valueOf(0));//履歴件数

		} else {
			// 取引番号を0始まりにする
			newestSlot--;
			tradeDates[newestSlot] = String.valueOf(WaonCardReader.recordYear1 + 2005) + "/" + InputValidator.padLeft(recordMonth1, 2) + "/" + InputValidator.padLeft(WaonCardReader.recordDay1, 2)
					+ " " + InputValidator.padLeft(WaonCardReader.recordHour1, 2) + ":" + InputValidator.padLeft(WaonCardReader.recordMinute1, 2);
			// The key is the sequence number, padded by InputValidator.padLeft, followed by the
			// trade code's decimal value. Code "0010" contributes "2".
			tradeKeys[newestSlot] = InputValidator.padLeft(WaonCardReader.recordSeq1, 2) + Integer.parseInt(tradeCode1, 2);
			amounts[0][newestSlot] = WaonCardReader.firstAmount;
			amounts[1][newestSlot] = WaonCardReader.secondAmount;
			int middleSlot = 0;
			if (newestSlot == 0) {
				middleSlot = slotCount - 1;
			} else {
				middleSlot = newestSlot - 1;
			}
			tradeDates[middleSlot] = String.valueOf(WaonCardReader.recordYear2 + 2005) + "/" + InputValidator.padLeft(recordMonth2, 2) + "/" + InputValidator.padLeft(WaonCardReader.recordDay2, 2)
					+ " " + InputValidator.padLeft(WaonCardReader.recordHour2, 2) + ":" + InputValidator.padLeft(WaonCardReader.recordMinute2, 2);

			tradeKeys[middleSlot] = InputValidator.padLeft(WaonCardReader.recordSeq2, 2) + Integer.parseInt(tradeCode2, 2);
			amounts[0][middleSlot] = WaonCardReader.thirdAmount;
			amounts[1][middleSlot] = WaonCardReader.fourthAmount;
			int oldestSlot = 0;
			if (middleSlot == 0) {
				oldestSlot = slotCount - 1;
			} else {
				oldestSlot = middleSlot - 1;
			}

			tradeDates[oldestSlot] = String.valueOf(WaonCardReader.recordYear3 + 2005) + "/" + InputValidator.padLeft(recordMonth3, 2) + "/" + InputValidator.padLeft(WaonCardReader.recordDay3, 2)
					+ " " + InputValidator.padLeft(WaonCardReader.recordHour3, 2) + ":" + InputValidator.padLeft(WaonCardReader.recordMinute3, 2);
			tradeKeys[oldestSlot] = InputValidator.padLeft(WaonCardReader.recordSeq3, 2) + Integer.parseInt(tradeCode3, 2);
			amounts[0][oldestSlot] = WaonCardReader.fifthAmount;
			amounts[1][oldestSlot] = WaonCardReader.sixthAmount;

			// Iteration starts at slot 0 and ends at the first empty slot. With 5 slots and count
			// "01", slots 0, 4 and 3 are filled, so only slot 0 is shown.
			for (int n2 = 0; n2 < slotCount && tradeKeys[n2] != null; ++n2) {
				if (!tradeKeys[n2].equals("000") ) { //$NON-NLS-1$
					// The entry fields are: [0] "1" when the trade expands to two rows, [1] the
					// charge-means text or a sub-entry key, [2] a TRADE_UNIT key or second
					// sub-entry key, and [3] the amount row.
					final String[] entry = AreaDataStore.splitItem("TRADE" + tradeKeys[n2], ","); //$NON-NLS-1$ //$NON-NLS-2$
					if (entry[0].equals("1")) { //$NON-NLS-1$
						rowCount++;
						final String[] firstEntry = AreaDataStore.splitItem("TRADE" + entry[1], ","); //$NON-NLS-1$ //$NON-NLS-2$
						final String[] firstUnit = AreaDataStore.splitItem("TRADE_UNIT" + firstEntry[2], ","); //$NON-NLS-1$  //$NON-NLS-2$
						final int firstAmountIndex = Integer.parseInt(firstEntry[3]);
						history.put("trade_date_" + String.valueOf(rowCount), tradeDates[n2]);
						history.put("charge_means_" + String.valueOf(rowCount), firstEntry[1]);
						history.put("use_val_" + String.valueOf(rowCount), firstUnit[0] + InputValidator.addThousandsSeparators(String.valueOf(amounts[firstAmountIndex][n2])));
						final String[] secondEntry = AreaDataStore.splitItem("TRADE" + entry[2], ","); //$NON-NLS-1$ //$NON-NLS-2$
						final String[] secondUnit = AreaDataStore.splitItem("TRADE_UNIT" + secondEntry[2], ","); //$NON-NLS-1$ //$NON-NLS-2$
						final int secondAmountIndex = Integer.parseInt(secondEntry[3]);
						history.put("trade_date_" + String.valueOf(rowCount - 1), tradeDates[n2]);
						history.put("charge_means_" + String.valueOf(rowCount - 1), secondEntry[1]);
						history.put("use_val_" + String.valueOf(rowCount - 1), secondUnit[0] + InputValidator.addThousandsSeparators(String.valueOf(amounts[secondAmountIndex][n2])));
					} else {
						final String[] unit = AreaDataStore.splitItem("TRADE_UNIT" + entry[2], ","); //$NON-NLS-1$ //$NON-NLS-2$
						final int amountIndex = Integer.parseInt(entry[3]);
						history.put("trade_date_" + String.valueOf(rowCount), tradeDates[n2]);
						history.put("charge_means_" + String.valueOf(rowCount), entry[1]);
						history.put("use_val_" + String.valueOf(rowCount), unit[0] + InputValidator.addThousandsSeparators(String.valueOf(amounts[amountIndex][n2])));
					}
					rowCount++;
				}
			}
			// Rows are numbered from 0, so data_cnt equals the number of rows written.
			history.put("data_cnt", String.valueOf(rowCount));
		}
		return history;
	}

	/**
	 * 指定したビットの位から指定したビット数を配列で取得する。
	 *
	 * @param data データ
	 * @param bitShift 開始ビットの位置。0～7。
	 * @param bitCount 取得ビット数
	 * @return 指定ビット位置からの指定ビット数のバイト配列
	 */
	private static byte[] extractBytes(final byte[] data, final int bitShift, final int bitCount) {

		//8ビットマスク（マイナス符号からのビット情報シフトをカットする）
		final int mask = Integer.valueOf("11111111", 2);

		//8の倍数確認
		if (bitCount % 8 != 0) {
			// Callers then get null and fail when they use it.
			return null;
		}

		final int numberOfBytes = bitCount / 8;
		final byte[] extracted = new byte[numberOfBytes];

		for (int arrayIndex = 0; arrayIndex < numberOfBytes; arrayIndex++) {
			int nextBits = 0;
			// With a shift, each output byte takes the low (8-shift) bits of data[i] and the top
			// shift bits of data[i+1], so data needs one byte past numberOfBytes. extractField's
			// extra byte provides it. With shift 3, B3 60 gives 9B.
			int tempByte = data[arrayIndex] & mask;//データのARRAY[N]の位置の情報

			if (bitShift != 0) {
				tempByte = tempByte << bitShift;
				nextBits = (data[arrayIndex+1] & mask) >>> (8-bitShift);
				tempByte = tempByte | nextBits; //前半にnBit、後半に次のARRAY[N+1]のnBitのビット情報を
				tempByte = tempByte & mask;
			}

			extracted[arrayIndex] = new Integer(tempByte).byteValue();//ARRAY[N]に格納
		}

		//下位8ビットにアライン済みの配列をreturn
		return extracted;
	}

	/**
	 * 指定したビットの位から指定したビット数を符号付き整数値として取得する。先頭ビットを符号ビットとして扱う。
	 *
	 * @param data データ
	 * @param startBit 開始位置となるデータ領域のビット位置
	 * @param bitCount 取得ビット数
	 *
	 * @return 指定ビット位置からの指定ビット数の値（整数）
	 */
	private static Integer extractSignedBits(final byte[] data, final int startBit, final int bitCount) {

		//8ビットマスク
		final int mask = Integer.valueOf("11111111", 2);
		// Packs the bytes most significant first into one int, so at most four bytes fit.
		int totalBytes = 0;
		//データが格納されたバイト配列を整数値化
		for (int arrayIndex = 0; arrayIndex < data.length; arrayIndex++) {
			if (arrayIndex != 0) {
				totalBytes <<= 8;
			}
			totalBytes = totalBytes + (data[arrayIndex] & mask);
		}

		//有効にするビットだけ1となるビットマスクと、符号ビットだけ1となるビットマスクを生成する
		int bitMask = 0;
		int symbolBitMask = 0;
		// Bit index 0 is the most significant bit of data[0], so the mask is built from the left,
		// and the sign bit is the field's first bit.
		for (int bitArrayIndex = 0; bitArrayIndex < data.length * 8; bitArrayIndex++) {
			if (bitArrayIndex != 0) {
				symbolBitMask <<= 1;
				bitMask <<= 1;
			}
			if (bitArrayIndex >= startBit && bitArrayIndex < startBit + bitCount) {
				bitMask++;
			}
			if (bitArrayIndex == startBit) {
				symbolBitMask++;
			}
		}

		final int masked = totalBytes & bitMask;

		//プラスマイナス確認+下位ビットにアライン
		int extracted = ((symbolBitMask & masked) != 0 ? masked | ~bitMask : masked) >> data.length * 8 - startBit - bitCount;

		return new Integer(extracted);
	}

	/**
	 * If the adapter was turned off in the meantime, nothing is disabled and readerEnabled stays
	 * true.
	 */
	public static void stopReaderMode() {
		if (WaonCardReader.readerEnabled) {
			final NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(App.getAppContext());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && defaultAdapter != null && defaultAdapter.isEnabled()) {
				defaultAdapter.disableReaderMode((Activity) App.getAppContext());
				WaonCardReader.readerEnabled = false;
				WaonCardReader.nfcTag = null;
			}
		}
	}

	/**
	 * 指定したビットの位から指定したビット数を整数値として取得する。
	 *
	 * @param data データ。バイト配列。
	 * @param startBit 開始位置となるデータ領域のビット位置
	 * @param bitCount 取得ビット数
	 *
	 * @return 指定ビット位置からの指定ビット数の値（整数）
	 */
	private static Integer extractUnsignedBits(final byte[] data, int startBit, int bitCount) {

		//8ビットマスク
		final int mask = Integer.valueOf("11111111", 2);
		int totalBytes = 0;
		//データが格納されたバイト配列を整数値化
		for (int arrayIndex = 0; arrayIndex < data.length; arrayIndex++) {
			if (arrayIndex != 0) {
				totalBytes <<= 8;
			}
			totalBytes = totalBytes + (data[arrayIndex] & mask);
		}

		//有効にするビットだけ1となるビットマスク（有効領域外は0）を生成する
		int bitMask = 0;
		// For 2 bytes, startBit 6 and 7 bits, the mask is 0x03F8 and the shift below is 16-6-7 =
		// 3, so bytes 00 50 give 10.
		for (int bitArrayIndex = 0; bitArrayIndex < data.length * 8; bitArrayIndex++) {
			if (bitArrayIndex != 0) {
				bitMask <<= 1;
			}
			if (bitArrayIndex >= startBit && bitArrayIndex < startBit + bitCount) {
				bitMask++;
			}
		}

		//下位ビットにアライン
		int extracted = (bitMask & totalBytes) >>> data.length * 8 - startBit - bitCount;
		return new Integer(extracted);
	}

	/**
	 * Tags found later are only stored in nfcTag; no read happens here.
	 */
	public static void startReaderMode() {
		enableReaderMode(false);
	}

	/**
	 * カードを読み取る
	 *
	 * @return エラーコード
	 */
	public static int readCard() {
		// Test mode fills fixed values and returns 0 without touching NFC; record years, hours and
		// minutes keep whatever they held before.
		if(App.isTestMode){
			issuerCode = "01";
			cardStateCode = "01";
			startDate = new Date(1179232000);
			cardTypeCode = "01";
			balance = 1600;
			pointCount1 = 2000;
			pointCount2 = 3000;
			recordSeq1 = 15;
			tradeCode1 = "0000";
			firstAmount =0;
			secondAmount = 300;
			recordMonth1 = 12;
			recordDay1 = 22;
			recordSeq2 = 1;
			tradeCode2 = "0000";
			thirdAmount = 500;
			fourthAmount = 0;
			recordMonth2 = 10;
			recordDay2 = 20;
			recordSeq3 = 12;
			tradeCode3 = "0010";
			fifthAmount = 0;
			sixthAmount = 2000;
			recordMonth3 = 12;
			recordDay3 = 20;
			recordCountCode = "01";
			lockFlags1 = "00000000";
			lockFlags3 = "00000000";
			lockFlags2 = "00000000";
			lockFlags4 = "00000000";
			endDate = new Date(Long.parseLong("1183860660796"));
			return 0;
		}
		// Starts the time budget that selectSystem checks on every retry.
		WaonCardReader.lastReadTimeMillis = System.currentTimeMillis();
		final int nfcStatus = checkNfcStatus();
		if (nfcStatus != 0) {
			return nfcStatus;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && NfcAdapter.getDefaultAdapter(App.getAppContext()) != null) {
			return readNfcCard();
		}
		return readFelicaCard();
	}

	private static int readFelicaCard() {
		Felica felica = null;

		try {
			// Runs before App.getFelica(); the finally block always releases through
			// FelicaCard.releaseFelica, even when open fails.
			FelicaCard.activateOrFinish(App.getAppContext());

			felica = App.getFelica();
			felica.open();
			while (true) {
				final int selectResult = selectSystem(felica);
				if (selectResult != 0) {
					return selectResult;
				}
				final int accessResult = checkFelicaAccess(felica);
				// Code 3 from the access probe and 4 from the read both loop back to selectSystem;
				// only the selectSystem deadline ends those retries.
				if (accessResult == 3) {
					continue;
				}
				if (accessResult == 1) {
					return accessResult;
				}
				final int readResult = readCardData(felica);
				if (readResult == 4) {
					continue;
				}
				return readResult;
			}
		} catch (Exception e) {
			return 1;
		} finally {
			if (felica != null) {
				try {
					// A failure to close is ignored so that the release below still runs.
					felica.close();
				} catch (FelicaException e ){
					;
				}
			}
			FelicaCard.releaseFelica();
		}
	}

	/**
	 * Set by the reader callback and cleared after each read or when reader mode stops.
	 */
	private static NfcF nfcTag;

	/**
	 * True once reader mode has been enabled; stopReaderMode acts only when it is set.
	 */
	private static boolean readerEnabled;
	/**
	 * Milliseconds from System.currentTimeMillis() at the start of the last hardware read.
	 */
	private static long lastReadTimeMillis;

	/**
	 * Returns 2 when no tag arrives in time, 1 for a response of unexpected length, 3 when a
	 * service is reported missing, 4 on IOException and 0 after parsing. Other exceptions
	 * propagate, but the finally block still closes the tag and stops reader mode.
	 */
	private static int readNfcCard() {
		try {
			enableReaderMode(true);
			if (WaonCardReader.nfcTag == null) {
				return 2;
			}

			WaonCardReader.nfcTag.connect();
			final byte[] idm = new byte[8];
			final byte[] pollingCommand = {6, 0, -2, 0, 0, 0};
			final byte[] pollingResponse = WaonCardReader.nfcTag.transceive(pollingCommand);

			// The reply must be 18 bytes; bytes 2 to 9 are the card ID that the next two commands
			// embed at bytes 2 to 9.
			if (pollingResponse == null || pollingResponse.length != 18) {
				return 1;
			}
			System.arraycopy(pollingResponse, 2, idm, 0, 8);
			final byte[] requestService = {21, 2, 0, 0, 0, 0, 0, 0, 0, 0, 5, -53, 103, -49, 103, 11, 104, 75, 104, 23, 104};
			System.arraycopy(idm, 0, requestService, 2, 8);
			final byte[] serviceResponse = WaonCardReader.nfcTag.transceive(requestService);
			if (serviceResponse == null || serviceResponse.length != 21) {
				return 1;
			}
			// 0xFFFFが返ったサービスは存在しない
			int i = 11;
			while (true) {
				if (i < serviceResponse.length) {
					if (serviceResponse[i] == -1 && serviceResponse[i + 1] == -1) {
						return 3;
					}
					i += 2;
				} else {
					break;
				}
			}
			final byte[] readWithoutEncryption = {46, 6, 0, 0, 0, 0, 0, 0, 0, 0, 5, -53, 103, -49, 103, 11, 104, 75, 104, 23, 104, 12, -128, 0, -128, 1, -127, 0, -127, 1, -127, 2, -126, 1, -126, 3, -126, 5, -126, 6, -126, 7, -125, 0, -124, 0};
			System.arraycopy(idm, 0, readWithoutEncryption, 2, 8);
			final byte[] readResponse = WaonCardReader.nfcTag.transceive(readWithoutEncryption);
			// 205 bytes are 13 header bytes plus 192 bytes of block data, which is twelve 16-byte
			// blocks in the layout parseCardData expects.
			if (readResponse != null && readResponse.length == 205) {
				final byte[] blockData = new byte[192];
				System.arraycopy(readResponse, 13, blockData, 0, 192);
				parseCardData(blockData);
				return 0;
			}
			return 1;
		} catch (IOException e) {
			return 4;
		} finally {
			if (nfcTag != null) {
				try {
					nfcTag.close();
					nfcTag = null;
				} catch (IOException e) {
				}
			}
			stopReaderMode();
		}
	}

	/**
	 * Both dates must be non-null; an all-zero stored date yields null and so fails this check.
	 */
	public static boolean isValidCard() {
		if (!"01".equals(WaonCardReader.cardStateCode)) {
			return false;
		}
		if (!"01".equals(WaonCardReader.cardTypeCode)) {
			return false;
		}
		if (WaonCardReader.startDate == null) {
			return false;
		}
		if (WaonCardReader.endDate == null) {
			return false;
		}
		return true;
	}
}
