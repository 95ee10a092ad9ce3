/*
 * Reads a FeliCa card through the Felica library and caches the decoded contents in public static
 * fields that other classes read. Activation is reference counted under a shared lock:
 * activateFelica blocks until the listener reports back or a timeout passes, and releaseFelica
 * inactivates only when the count drops to zero. Each read opens the chip, selects 65024, fetches
 * a list of blocks that readBlocks joins into one byte array, then extractField and its decoders
 * slice bit fields out of that array into the fields. In test mode no hardware is touched and
 * useDemoData fills the same fields. Results come back as int codes (0 success, 8001 failure, 8002
 * for exception type 11) that callers branch on.
 */
package app.felica;

import android.content.Context;

import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PurseData;
import com.felicanetworks.mfc.RandomData;

import java.util.Calendar;
import java.util.Date;

import waon.app.App;

public class FelicaCard {
    public static String idmHex;
    public static byte[] idm;
    public static String icCode;
    public static String icCodeReversed;
    public static String containerIssueInfoHex;
    public static byte[] containerIssueInfo;
    public static String issueFlag;
    public static Date issueDate;
    public static String cardKind;
    public static String cardAttribute;
    public static String cardSettingFlag;
    public static String cardOptionFlag;
    public static String cardUsageFlag;
    public static String cardExtraFlag;
    public static String registrationFlag;
    public static String cardId;
    public static String purseFlag;
    /**
     * The three history entries are decoded by readFullData only, from combined records 5, 6 and 7
     * of its block list, which are blocks 1, 3 and 5 of service 26635.
     */
    public static int history1Type;
    public static int history1Year;
    public static int history1Month;
    public static int history1Day;
    public static int history1Hour;
    public static int history1Minute;
    public static int history1Amount;
    public static int history1Balance;
    public static String history1Flags;
    public static int history2Type;
    public static int history2Year;
    public static int history2Month;
    public static int history2Day;
    public static int history2Hour;
    public static int history2Minute;
    public static int history2Amount;
    public static int history2Balance;
    public static String history2Flags;
    public static int history3Type;
    public static int history3Year;
    public static int history3Month;
    public static int history3Day;
    public static int history3Hour;
    public static int history3Minute;
    public static int history3Amount;
    public static int history3Balance;
    public static String history3Flags;
    public static String historyStatus;
    public static String settingBits;
    public static String settingFlag;
    /**
     * Set only by readFullData and useDemoData; readBasicData leaves these two as they were.
     */
    public static int autoChargeThreshold;
    public static int autoChargeAmount;
    public static int purseBalance;
    public static int purseCashBack;
    public static String purseBits;
    public static Date purseDate;
    /**
     * Filled from the first 32 bits of service 26647 block 0 with the byte order reversed, so a
     * value stored low byte first reads as a normal int.
     */
    public static int balance;
    /**
     * Compared by isSameCard to notice a rewrite of the same card; readBasicData does not refresh
     * it.
     */
    public static int cardUpdateCount;
    // Each entry: {service code, block count, flag}
    public static int[][] serviceBlocks = {{26575, 7, 1}, {26571, 4, 0}, {26639, 4, 1}, {26635, 9, 0}, {26647, 1, 0},
            {26703, 2, 1}, {26699, 3, 0}, {26767, 2, 1}, {26763, 3, 0}, {26831, 2, 1}, {26827, 3, 0}};
    /**
     * Column indexes into each serviceBlocks row; serviceCodeIndex keeps the default 0.
     */
    private static int serviceCodeIndex;
    private static int blockCountIndex = 1;
    /**
     * Milliseconds passed to monitor.wait while activation runs.
     */
    private static int activateTimeout = 10000;
    /**
     * Number of open/read attempts in each retry loop; an exception of type 11 ends a loop at once
     * instead of being retried.
     */
    private static int retryCount = 5;
    /**
     * Written by the listener callbacks and read by the activating thread after its wait, so both
     * writes and reads happen under the monitor or after waking from it.
     */
    private static boolean activateFinished;
    private static int activateResult;
    /**
     * Copied once when the class loads, so a later change to App.isTestMode has no effect here.
     */
    private static boolean testMode = App.isTestMode;
    /**
     * Held by activateFelica, releaseFelica, loadCardData and readCardInfoSync so activation,
     * release and these reads do not overlap.
     */
    private static final Object lock = new Object();
    /**
     * Count of activations not yet released; raised by finished() and by each call made while
     * already active, lowered by releaseFelica.
     */
    private static int activateCount = 0;

    /**
     * Builds zero-filled buffers shaped like a real read, one per serviceBlocks row sized
     * blockCount * 16, e.g. the row {26575, 7, 1} gets 112 bytes.
     */
    private static byte[][] emptyServiceBlocks() {
        byte[][] blocks = new byte[serviceBlocks.length][];
        int index = 0;
        while (true) {
            int[][] entries = serviceBlocks;
            if (index >= entries.length) {
                return blocks;
            }
            blocks[index] = new byte[entries[index][blockCountIndex] * 16];
            index++;
        }
    }

    /**
     * Probes whether the key version of 26561 can be read: 0 on success, 8002 at once for
     * exception type 11 with cardId set to all zeros, 8001 after retryCount failures of any other
     * type. In test mode the first appCode character decides, "1" giving 8002.
     */
    public static int checkKeyVersion() {
        if (testMode) {
            return "1".equals(waon.app.App.appCode.substring(0, 1)) ? 8002 : 0;
        }
        Felica felicaInstance = waon.app.App.getFelica();
        for (int attempt = 0; attempt < retryCount; attempt++) {
            try {
                felicaInstance.open();
                felicaInstance.select(65024);
                felicaInstance.getKeyVersion(26561);
                felicaInstance.close();
                return 0;
            } catch (FelicaException e) {
                if (e.getType() == 11) {
                    cardId = "0000000000000000";
                    return 8002;
                }
            } finally {
                // The finally block closes again so exception paths also release the chip; its own
                // exception is ignored so it cannot replace the returned code.
                try {
                    felicaInstance.close();
                } catch (FelicaException e) {
                }
            }
        }
        return 8001;
    }

    /**
     * With cardId null, isSameCard returns true without reading the card.
     */
    public static void clearCardId() {
        cardId = null;
    }

    /**
     * Returns 0 at once if already active, counting one more holder; otherwise starts activation
     * with the stored permit list and blocks for up to activateTimeout ms. The result is 0 on
     * finished(), a mapped listener error code, 7 on timeout, or 1/2 from exceptions.
     */
    public static int activateFelica(Context context) {
        if (testMode) {
            return 0;
        }
        synchronized (lock) {
            if (activateCount > 0) {
                activateCount++;
                return 0;
            }
            activateFinished = false;
            activateResult = 0;
            final Object monitor = new Object();
            // The monitor is locked before activation starts and wait releases it, so a callback
            // that fires quickly still blocks on the monitor until this thread is waiting and its
            // notify is not lost.
            synchronized (monitor) {
                try {
                    waon.app.App.getFelica().activateFelica(AreaDataStore.loadPermitList(context), new FelicaEventListener() {
                        @Override
                        public void errorOccurred(int type, String message, AppInfo appInfo) {
                            // Listener error types map to the codes activateOrFinish reads: 3→4, 4→8,
                            // 7→3, 8→5, 9→6, and anything else→1.
                            int result;
                            if (type == 3) {
                                result = 4;
                            } else if (type != 4) {
                                if (type != 7) {
                                    if (type != 8) {
                                        result = type != 9 ? 1 : 6;
                                    } else {
                                        result = 5;
                                    }
                                } else {
                                    result = 3;
                                }
                            } else {
                                result = 8;
                            }
                            // Written before taking the monitor; the waiting thread only reads it
                            // after it wakes, which follows the synchronized notify below.
                            FelicaCard.activateResult = result;
                            synchronized (monitor) {
                                FelicaCard.activateFinished = true;
                                monitor.notify();
                            }
                        }

                        @Override
                        public void finished() {
                            synchronized (monitor) {
                                FelicaCard.activateFinished = true;
                                monitor.notify();
                                // Only a successful finish raises the count, so after an error or
                                // timeout the count stays 0 and the next call tries a fresh
                                // activation.
                                FelicaCard.activateCount++;
                            }
                        }
                    });
                    // wait can end by timeout as well as by notify, so activateFinished tells the
                    // two apart; on timeout activation is cancelled and 7 is returned, which
                    // activateOrFinish shows with its fixed fallback message.
                    monitor.wait(activateTimeout);
                    if (!activateFinished) {
                        waon.app.App.getFelica().inactivateFelica();
                        activateResult = 7;
                    }
                } catch (FelicaException e) {
                    // Type 42 maps to 2, which activateOrFinish treats as no dialog and no exit.
                    if (e.getType() != 42) {
                        activateResult = 1;
                    } else {
                        activateResult = 2;
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait is reported as the generic code 1.
                    activateResult = 1;
                }
            }
        }
        return activateResult;
    }

    /**
     * The order of blocks added below fixes the record index passed to extractField: the k-th
     * block occupies bytes k*16 to k*16+15 of data. For example Block(26575, 0) is entry 2, so
     * cardId reads record 2 offset 12, starting at byte 44.
     */
    private static void readFullData(Felica felica) throws FelicaException {
        idmHex = InputValidator.toHexString(felica.getIDm());
        idm = felica.getIDm();
        String hexString = InputValidator.toHexString(felica.getICCode());
        for (int index = 0; index < 4 - hexString.length(); index++) {
            hexString = "0" + hexString;
        }
        icCode = hexString;
        // Hex of the two IC code bytes taken in swapped order, index 1 then index 0.
        icCodeReversed = InputValidator.toHexString(new byte[]{felica.getICCode()[1], felica.getICCode()[0]});
        containerIssueInfoHex = InputValidator.toHexString(felica.getContainerIssueInformation());
        containerIssueInfo = felica.getContainerIssueInformation();
        BlockList blockList = new BlockList();
        blockList.add(new Block(26571, 0));
        blockList.add(new Block(26571, 1));
        blockList.add(new Block(26575, 0));
        blockList.add(new Block(26575, 1));
        blockList.add(new Block(26575, 2));
        blockList.add(new Block(26635, 1));
        blockList.add(new Block(26635, 3));
        blockList.add(new Block(26635, 5));
        blockList.add(new Block(26635, 6));
        blockList.add(new Block(26635, 7));
        blockList.add(new Block(26699, 0));
        blockList.add(new Block(26647, 0));
        // Twelve blocks give a 192-byte array when every block decodes; the record numbers used
        // below, 0 to 11, rely on this order.
        byte[] data = readBlocks(felica, blockList);
        issueFlag = (String) extractField(data, 3, 26571, 0, 13, 7, 2);
        issueDate = (Date) extractField(data, 0, 26571, 1, 3, 0, 24);
        cardKind = (String) extractField(data, 3, 26571, 1, 12, 0, 8);
        cardAttribute = (String) extractField(data, 3, 26571, 1, 13, 0, 8);
        cardSettingFlag = (String) extractField(data, 3, 26571, 1, 14, 0, 2);
        cardOptionFlag = (String) extractField(data, 3, 26571, 1, 14, 4, 2);
        cardUsageFlag = (String) extractField(data, 3, 26571, 1, 15, 0, 2);
        cardExtraFlag = (String) extractField(data, 3, 26571, 1, 15, 2, 2);
        registrationFlag = (String) extractField(data, 3, 26571, 1, 15, 6, 2);
        cardId = (String) extractField(data, 2, 26575, 2, 12, 0, 64);
        purseFlag = (String) extractField(data, 3, 26575, 4, 8, 0, 2);
        history1Type = (Integer) extractField(data, 4, 26635, 5, 1, 0, 6);
        history1Year = (Integer) extractField(data, 4, 26635, 5, 1, 6, 7);
        history1Month = (Integer) extractField(data, 4, 26635, 5, 2, 5, 4);
        history1Day = (Integer) extractField(data, 4, 26635, 5, 3, 1, 5);
        history1Hour = (Integer) extractField(data, 4, 26635, 5, 3, 6, 5);
        history1Minute = (Integer) extractField(data, 4, 26635, 5, 4, 3, 6);
        history1Amount = (Integer) extractField(data, 4, 26635, 5, 7, 3, 18);
        history1Balance = (Integer) extractField(data, 4, 26635, 5, 9, 5, 17);
        history1Flags = (String) extractField(data, 3, 26635, 5, 11, 6, 4);
        history2Type = (Integer) extractField(data, 4, 26635, 6, 1, 0, 6);
        history2Year = (Integer) extractField(data, 4, 26635, 6, 1, 6, 7);
        history2Month = (Integer) extractField(data, 4, 26635, 6, 2, 5, 4);
        history2Day = (Integer) extractField(data, 4, 26635, 6, 3, 1, 5);
        history2Hour = (Integer) extractField(data, 4, 26635, 6, 3, 6, 5);
        history2Minute = (Integer) extractField(data, 4, 26635, 6, 4, 3, 6);
        history2Amount = (Integer) extractField(data, 4, 26635, 6, 7, 3, 18);
        history2Balance = (Integer) extractField(data, 4, 26635, 6, 9, 5, 17);
        history2Flags = (String) extractField(data, 3, 26635, 6, 11, 6, 4);
        history3Type = (Integer) extractField(data, 4, 26635, 7, 1, 0, 6);
        history3Year = (Integer) extractField(data, 4, 26635, 7, 1, 6, 7);
        history3Month = (Integer) extractField(data, 4, 26635, 7, 2, 5, 4);
        history3Day = (Integer) extractField(data, 4, 26635, 7, 3, 1, 5);
        history3Hour = (Integer) extractField(data, 4, 26635, 7, 3, 6, 5);
        history3Minute = (Integer) extractField(data, 4, 26635, 7, 4, 3, 6);
        history3Amount = (Integer) extractField(data, 4, 26635, 7, 7, 3, 18);
        history3Balance = (Integer) extractField(data, 4, 26635, 7, 9, 5, 17);
        history3Flags = (String) extractField(data, 3, 26635, 7, 11, 6, 4);
        historyStatus = (String) extractField(data, 3, 26635, 8, 3, 0, 2);
        settingBits = (String) extractField(data, 3, 26635, 9, 0, 0, 8);
        settingFlag = (String) extractField(data, 3, 26635, 9, 4, 0, 2);
        autoChargeThreshold = (Integer) extractField(data, 4, 26635, 9, 6, 3, 17);
        autoChargeAmount = (Integer) extractField(data, 4, 26635, 9, 4, 2, 17);
        purseBalance = (Integer) extractField(data, 6, 26699, 10, 0, 0, 24);
        purseCashBack = (Integer) extractField(data, 6, 26699, 10, 3, 0, 24);
        purseBits = (String) extractField(data, 3, 26699, 10, 10, 0, 8);
        purseDate = (Date) extractField(data, 0, 26699, 10, 11, 0, 24);
        // Read as a big-endian unsigned 32-bit value, then reversed below: 0x40060000 becomes
        // 0x00000640, which is 1600.
        int intValue = (Integer) extractField(data, 4, 26647, 11, 0, 0, 32);
        // Reverse the byte order of the 32-bit value
        int swapped = intValue & 0xff;
        swapped = swapped << 8 | intValue >>> 8 & 0xff;
        swapped = swapped << 8 | intValue >>> 16 & 0xff;
        balance = swapped << 8 | intValue >>> 24 & 0xff;
        cardUpdateCount = (Integer) extractField(data, 4, 26647, 11, 14, 0, 16);
    }

    /**
     * Reads a shorter block list than readFullData, so the same blocks sit at different record
     * numbers: 26635 block 7 is record 5 here, 26699 block 0 is record 6 and 26647 block 0 is
     * record 7. History, auto-charge, IDm and update-count fields keep their earlier values.
     */
    private static void readBasicData(Felica felica) throws FelicaException {
        BlockList blockList = new BlockList();
        blockList.add(new Block(26571, 0));
        blockList.add(new Block(26571, 1));
        blockList.add(new Block(26575, 0));
        blockList.add(new Block(26575, 1));
        blockList.add(new Block(26575, 2));
        blockList.add(new Block(26635, 7));
        blockList.add(new Block(26699, 0));
        blockList.add(new Block(26647, 0));
        byte[] data = readBlocks(felica, blockList);
        issueFlag = (String) extractField(data, 3, 26571, 0, 13, 7, 2);
        issueDate = (Date) extractField(data, 0, 26571, 1, 3, 0, 24);
        cardKind = (String) extractField(data, 3, 26571, 1, 12, 0, 8);
        cardAttribute = (String) extractField(data, 3, 26571, 1, 13, 0, 8);
        cardSettingFlag = (String) extractField(data, 3, 26571, 1, 14, 0, 2);
        registrationFlag = (String) extractField(data, 3, 26571, 1, 15, 6, 2);
        cardId = (String) extractField(data, 2, 26575, 2, 12, 0, 64);
        purseFlag = (String) extractField(data, 3, 26575, 4, 8, 0, 2);
        settingBits = (String) extractField(data, 3, 26635, 5, 0, 0, 8);
        settingFlag = (String) extractField(data, 3, 26635, 5, 4, 0, 2);
        purseBalance = (Integer) extractField(data, 6, 26699, 6, 0, 0, 24);
        purseCashBack = (Integer) extractField(data, 6, 26699, 6, 3, 0, 24);
        purseBits = (String) extractField(data, 3, 26699, 6, 10, 0, 8);
        purseDate = (Date) extractField(data, 0, 26699, 6, 11, 0, 24);
        int intValue = (Integer) extractField(data, 4, 26647, 7, 0, 0, 32);
        // Reverse the byte order of the 32-bit value
        int swapped = intValue & 0xff;
        swapped = swapped << 8 | intValue >>> 8 & 0xff;
        swapped = swapped << 8 | intValue >>> 16 & 0xff;
        balance = swapped << 8 | intValue >>> 24 & 0xff;
    }

    /**
     * Joins the 16-byte payload of each returned block in list order; cyclic (type 2) and random
     * (type 1) data are copied as is, and any type other than 1, 2 or 3 makes the whole result
     * null.
     */
    private static byte[] readBlocks(Felica felica, BlockList blockList) throws FelicaException {
        int size = blockList.size();
        Data[] dataList = felica.read(blockList);
        byte[] result = null;
        for (int index = 0; index < size; index++) {
            if (dataList[index].getType() == 2) {
                result = InputValidator.concat(result, ((CyclicData) dataList[index]).getBytes());
            } else if (dataList[index].getType() == 1) {
                result = InputValidator.concat(result, ((RandomData) dataList[index]).getBytes());
            } else {
                if (dataList[index].getType() != 3) {
                    return null;
                }
                // A purse block is rebuilt into 16 bytes: purse value low byte first in bytes 0-3,
                // cash-back low byte first in bytes 4-7, six user-data bytes in 8-13 and the exec
                // ID high byte first in 14-15.
                PurseData purseData = (PurseData) dataList[index];
                byte[] record = new byte[16];
                int purseValue = (int) purseData.getPurseData();
                record[3] = (byte) ((purseValue >>> 24) & 255);
                record[2] = (byte) ((purseValue >>> 16) & 255);
                record[1] = (byte) ((purseValue >>> 8) & 255);
                record[0] = (byte) (purseValue & 255);
                int cashBackData = (int) purseData.getCashBackData();
                record[7] = (byte) ((cashBackData >>> 24) & 255);
                record[6] = (byte) ((cashBackData >>> 16) & 255);
                record[5] = (byte) ((cashBackData >>> 8) & 255);
                record[4] = (byte) (cashBackData & 255);
                System.arraycopy(purseData.getUserData(), 0, record, 8, 6);
                record[14] = (byte) (purseData.getExecID() >>> 8);
                record[15] = (byte) (purseData.getExecID() & 255);
                result = InputValidator.concat(result, record);
            }
        }
        return result;
    }

    // Reads a bit field from a 16-byte record; type selects the decoding
    // (0 date, 1 ASCII, 2 hex, 3 bit string, 4 unsigned int, 6 signed int).
    private static Object extractField(byte[] data, int type, int serviceCode, int record, int offset, int bitOffset, int bitLength) {
        // Sizes the copy to cover every byte the field touches. For issueFlag (bitOffset 7,
        // bitLength 2) byteCount starts at 1, and bitEnd 9 spills into a second byte, so bytes 13
        // and 14 are copied; history1Type (bitOffset 0, bitLength 6) stays at 1 byte because
        // bitEnd 6 gives 6 / 8 == 0.
        int byteCount;
        if (bitLength % 8 == 0) {
            byteCount = bitLength / 8;
        } else {
            byteCount = bitLength / 8 + 1;
        }
        int bitEnd = bitOffset + bitLength;
        if (bitEnd / 8 != 0 && bitEnd % 8 != 0) {
            byteCount++;
        }
        byte[] fieldBytes = new byte[byteCount];
        // The record and offset are absolute within the joined array, so record 2 offset 12 copies
        // from byte 44 onward.
        System.arraycopy(data, (record * 16) + offset, fieldBytes, 0, byteCount);
        Object value = null;
        // Decoders count bits from the most significant bit of fieldBytes[0]; a type code not
        // listed leaves value null.
        int shift = bitOffset % 8;
        if (type == 0) {
            value = toDate(fieldBytes, shift, bitLength);
        } else if (type == 2) {
            value = toHexString(fieldBytes, shift, bitLength);
        } else if (type == 6) {
            value = toSignedInt(fieldBytes, shift, bitLength);
        } else if (type == 4) {
            value = toUnsignedInt(fieldBytes, shift, bitLength);
        } else if (type == 1) {
            value = toAsciiString(fieldBytes, shift, bitLength);
        } else if (type == 3) {
            value = toBitString(fieldBytes, shift, bitLength);
        }
        return value;
    }

    /**
     * Packs the bytes big-endian into an int, masks the bits from bitOffset for bitLength bits,
     * sign-extends when the field's top bit is set and shifts the field down arithmetically.
     * Example: {0xFF, 0xFE, 0x00} with offset 0 and length 24 gives 0xFFFE00, the top bit is set,
     * the mask complement fills the high byte, and the result is -512.
     */
    private static Integer toSignedInt(byte[] bytes, int bitOffset, int bitLength) {
        // Binary "11111111" parses to 255, used to read each byte as unsigned.
        int byteMask = Integer.valueOf("11111111", 2).intValue();
        int value = 0;
        for (int index = 0; index < bytes.length; index++) {
            if (index != 0) {
                value <<= 8;
            }
            value += bytes[index] & byteMask;
        }
        int fieldMask = 0;
        int signBit = 0;
        // Builds fieldMask with ones at the field's positions and signBit with a single one at its
        // first position, both counted from the top of the packed value.
        for (int bit = 0; bit < bytes.length * 8; bit++) {
            if (bit != 0) {
                signBit <<= 1;
                fieldMask <<= 1;
            }
            if (bit >= bitOffset && bit < bitOffset + bitLength) {
                fieldMask++;
            }
            if (bit == bitOffset) {
                signBit++;
            }
        }
        int field = fieldMask & value;
        if ((field & signBit) != 0) {
            field |= ~fieldMask;
        }
        // Shift count is the bits after the field, e.g. 24 - 0 - 24 = 0 for a full three-byte
        // field.
        return new Integer(field >> (((bytes.length * 8) - bitOffset) - bitLength));
    }

    /**
     * Requires both flags to be "01", the form toBitString gives for a 2-bit value of 1, and both
     * dates present; toDate returns null for all-zero digits, which fails this check.
     */
    public static boolean isDataValid() {
        return "01".equals(registrationFlag) && "01".equals(issueFlag) && issueDate != null && purseDate != null;
    }

    /**
     * Saves the cached id, kind and update count, rereads the card through checkCard, which
     * overwrites the cache, and compares. A null saved id counts as the same card; on 8002 the new
     * id is all zeros and the kind checks are skipped.
     */
    public static boolean isSameCard(Object caller) {
        String previousCardId = cardId;
        if (previousCardId == null) {
            return true;
        }
        String previousKind = cardKind;
        int previousUpdateCount = cardUpdateCount;
        // A read failure ends the app through finishApp, after which the comparison below still
        // runs on the cached fields.
        if (checkCard() == 8001) {
            waon.app.App.finishApp();
        }
        if (!cardId.equals(previousCardId)) {
            return false;
        }
        // For a Display caller the first character of the kind must match, and when the previous
        // kind starts with "1" the full kind and the update count must also be unchanged.
        if (caller instanceof Display && !"0000000000000000".equals(cardId)) {
            if (!cardKind.substring(0, 1).equals(previousKind.substring(0, 1))) {
                return false;
            }
            if (previousKind.startsWith("1") && (!cardKind.equals(previousKind) || cardUpdateCount != previousUpdateCount)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops one holder and inactivates when the count reaches zero, which also happens when it was
     * already zero; an inactivation failure is ignored.
     */
    public static void releaseFelica() {
        synchronized (lock) {
            if (activateCount > 0) {
                activateCount--;
            }
            if (activateCount == 0) {
                try {
                    waon.app.App.getFelica().inactivateFelica();
                } catch (FelicaException e) {
                }
            }
        }
    }

    /**
     * Reads the count without taking the lock.
     */
    public static boolean isActive() {
        return activateCount > 0;
    }

    /**
     * Full read with the error dialog enabled, under the shared lock.
     */
    public static int checkCard() {
        return readCardInfoSync(true);
    }

    /**
     * Makes a single attempt, without the retry loop, under the shared lock: the key version of
     * 26561 is read first, then readBasicData. Exception type 11 gives 8002 without touching
     * cardId; any other exception gives 8001.
     */
    public static int loadCardData() {
        if (testMode) {
            return useDemoData();
        }
        synchronized (lock) {
            Felica felicaInstance = waon.app.App.getFelica();
            try {
                felicaInstance.open();
                felicaInstance.select(65024);
                felicaInstance.getKeyVersion(26561);
                readBasicData(felicaInstance);
                felicaInstance.close();
                return 0;
            } catch (FelicaException e) {
                if (e.getType() == 11) {
                    return 8002;
                }
                return 8001;
            } finally {
                try {
                    felicaInstance.close();
                } catch (FelicaException e) {
                }
            }
        }
    }

    /**
     * Returns null when checkKeyVersion reports 8001, zero-filled buffers on 8002 or in test mode,
     * otherwise the real blocks, which can still be null if every read attempt fails. Entry i
     * always matches serviceBlocks row i.
     */
    public static byte[][] readServiceBlocks() {
        if (testMode) {
            return emptyServiceBlocks();
        }
        int result = checkKeyVersion();
        if (result == 8001) {
            return null;
        }
        return result == 8002 ? emptyServiceBlocks() : readAllServiceBlocks();
    }

    /**
     * Reads blocks 0 to count-1 of each service in row order; any exception discards the partial
     * set and restarts all rows on the next attempt, returning null after retryCount failures.
     */
    private static byte[][] readAllServiceBlocks() {
        Felica felicaInstance = waon.app.App.getFelica();
        for (int attempt = 0; attempt < retryCount; attempt++) {
            try {
                felicaInstance.open();
                felicaInstance.select(65024);
                byte[][] blocks = new byte[serviceBlocks.length][];
                for (int index = 0; index < serviceBlocks.length; index++) {
                    blocks[index] = readServiceBlockRange(felicaInstance, serviceBlocks[index][serviceCodeIndex], 0, serviceBlocks[index][blockCountIndex]);
                }
                felicaInstance.close();
                return blocks;
            } catch (FelicaException e) {
            } finally {
                try {
                    felicaInstance.close();
                } catch (FelicaException e) {
                }
            }
        }
        return null;
    }

    /**
     * Builds a list of consecutive blocks, e.g. (26647, 0, 1) asks for block 0 only and yields 16
     * bytes.
     */
    private static byte[] readServiceBlockRange(Felica felica, int serviceCode, int firstBlock, int blockCount) throws FelicaException {
        BlockList blockList = new BlockList();
        for (int index = 0; index < blockCount; index++) {
            blockList.add(new Block(serviceCode, firstBlock + index));
        }
        return readBlocks(felica, blockList);
    }

    /**
     * Opens and closes the chip only to test access. Exception type 8 is retried; 31 returns 2, 55
     * returns 3 and any other type returns 1, as does running out of attempts.
     */
    public static int probeCard() {
        if (testMode) {
            return 0;
        }
        for (int attempt = 0; attempt < retryCount; attempt++) {
            try {
                waon.app.App.getFelica().open();
                waon.app.App.getFelica().close();
                return 0;
            } catch (FelicaException e) {
                int type = e.getType();
                if (type != 8) {
                    return type != 31 ? type != 55 ? 1 : 3 : 2;
                }
            }
        }
        return 1;
    }

    /**
     * Retries readFullData up to retryCount times; type 11 stops at once with an all-zero cardId
     * and 8002. After all attempts fail the optional dialog is shown and 8001 is returned.
     */
    private static int readCardInfo(boolean showDialog) {
        if (testMode) {
            return useDemoData();
        }
        Felica felicaInstance = waon.app.App.getFelica();
        for (int attempt = 0; attempt < retryCount; attempt++) {
            try {
                felicaInstance.open();
                felicaInstance.select(65024);
                readFullData(felicaInstance);
                felicaInstance.close();
                return 0;
            } catch (FelicaException e) {
                if (e.getType() == 11) {
                    cardId = "0000000000000000";
                    return 8002;
                }
            } finally {
                try {
                    felicaInstance.close();
                } catch (FelicaException e) {
                }
            }
        }
        if (showDialog) {
            new MessageDialog(1, AreaDataStore.formatItemLabel("MSG_KMMZ32")).execute();
        }
        return 8001;
    }

    /**
     * Fills the cache with fixed sample values chosen by appCode characters: a first character "2"
     * makes registrationFlag "01" (otherwise isDataValid fails), a third character "1" clears both
     * setting flags and a fourth character "1" sets auto-charge to 3000/5000. History year, hour
     * and minute fields and idmHex keep their earlier values.
     */
    public static int useDemoData() {
        settingFlag = "01";
        cardSettingFlag = "01";
        registrationFlag = "2".equals(waon.app.App.appCode.substring(0, 1)) ? "01" : "00";
        purseFlag = "01";
        issueDate = new Date(1179232000L);
        issueFlag = "01";
        cardUsageFlag = "01";
        cardOptionFlag = "01";
        cardId = "3456789012345678";
        balance = 1600;
        cardExtraFlag = "01";
        autoChargeThreshold = 0;
        autoChargeAmount = 0;
        purseBalance = 2000;
        purseCashBack = 3000;
        history1Type = 15;
        history1Flags = "0000";
        history1Amount = 0;
        history1Balance = 300;
        history1Month = 12;
        history1Day = 22;
        history2Type = 1;
        history2Flags = "0000";
        history2Amount = 500;
        history2Balance = 0;
        history2Month = 10;
        history2Day = 20;
        history3Type = 12;
        history3Flags = "0010";
        history3Amount = 0;
        history3Balance = 2000;
        history3Month = 12;
        history3Day = 20;
        historyStatus = "01";
        cardKind = "00000000";
        settingBits = "00000000";
        cardAttribute = "00000000";
        purseBits = "00000000";
        cardUpdateCount = 1;
        purseDate = new Date(Long.parseLong("1183860660796"));
        // These two arrays hold the character bytes of the strings, not parsed hex.
        containerIssueInfo = "0010000000010000".getBytes();
        idm = "00010000".getBytes();
        if ("1".equals(waon.app.App.appCode.substring(2, 3))) {
            settingFlag = "00";
            cardSettingFlag = "00";
        }
        if ("1".equals(waon.app.App.appCode.substring(3, 4))) {
            autoChargeThreshold = 3000;
            autoChargeAmount = 5000;
        }
        return 0;
    }

    /**
     * Same packing and masking as toSignedInt but with an unsigned shift. Example for history1Year
     * (bitOffset 6, bitLength 7, two bytes): {0x02, 0x80} packs to 0x0280, the mask is 0x03F8, and
     * 0x0280 >>> 3 gives 80.
     */
    private static Integer toUnsignedInt(byte[] bytes, int bitOffset, int bitLength) {
        int byteMask = Integer.valueOf("11111111", 2).intValue();
        int value = 0;
        for (int index = 0; index < bytes.length; index++) {
            if (index != 0) {
                value <<= 8;
            }
            value += bytes[index] & byteMask;
        }
        int fieldMask = 0;
        for (int bit = 0; bit < bytes.length * 8; bit++) {
            if (bit != 0) {
                fieldMask <<= 1;
            }
            if (bit >= bitOffset && bit < bitOffset + bitLength) {
                fieldMask++;
            }
        }
        return new Integer((fieldMask & value) >>> (((bytes.length * 8) - bitOffset) - bitLength));
    }

    /**
     * Runs readCardInfo under the shared lock so it cannot overlap activation, release or
     * loadCardData.
     */
    public static int readCardInfoSync(boolean showDialog) {
        int result;
        synchronized (lock) {
            result = readCardInfo(showDialog);
        }
        return result;
    }

    /**
     * Integer.toBinaryString drops leading zeros, so the text is passed to padWithZeros with the
     * field width, which is why 2-bit flags are compared with strings like "01".
     */
    private static String toBitString(byte[] bytes, int bitOffset, int bitLength) {
        return InputValidator.padWithZeros(Integer.toBinaryString(toUnsignedInt(bytes, bitOffset, bitLength).intValue()), bitLength);
    }

    /**
     * Reads the field as hex digits and parses each pair as a decimal number for year after 2000,
     * month and day; only those three Calendar fields are set, so the time of day is that of the
     * call. Six zero digits mean no date and give null.
     */
    private static Date toDate(byte[] bytes, int bitOffset, int bitLength) {
        String digits = toHexString(bytes, bitOffset, bitLength);
        if (digits.equals("000000")) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        int year = Integer.parseInt(digits.substring(0, 2)) + 2000;
        int month = Integer.parseInt(digits.substring(2, 4)) - 1;
        int day = Integer.parseInt(digits.substring(4, 6));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        return calendar.getTime();
    }

    /**
     * Uses the platform default charset on the extracted bytes.
     */
    private static String toAsciiString(byte[] bytes, int bitOffset, int bitLength) {
        return new String(extractBytes(bytes, bitOffset, bitLength));
    }

    /**
     * Writes two lowercase hex digits per byte, e.g. 0x0A becomes "0a", so a 64-bit id is always
     * 16 characters.
     */
    private static String toHexString(byte[] bytes, int bitOffset, int bitLength) {
        StringBuffer stringBuffer = new StringBuffer();
        byte[] fieldBytes = extractBytes(bytes, bitOffset, bitLength);
        for (int index = 0; index < fieldBytes.length; index++) {
            stringBuffer.append(Integer.toHexString(fieldBytes[index] & 0xff).length() == 1
                    ? "0" + Integer.toHexString(fieldBytes[index] & 0xff)
                    : Integer.toHexString(fieldBytes[index] & 0xff));
        }
        return stringBuffer.toString();
    }

    /**
     * Returns null unless bitLength is a whole number of bytes. With a nonzero bitOffset each
     * output byte joins the low bits of one byte with the high bits of the next, e.g. offset 4
     * turns {0x12, 0x34} into 0x23, so the input needs one byte beyond byteCount, which
     * extractField's extra byte provides.
     */
    private static byte[] extractBytes(byte[] bytes, int bitOffset, int bitLength) {
        int byteMask = Integer.valueOf("11111111", 2).intValue();
        if (bitLength % 8 != 0) {
            return null;
        }
        int byteCount = bitLength / 8;
        byte[] result = new byte[byteCount];
        for (int index = 0; index < byteCount; index++) {
            int current = bytes[index] & byteMask;
            if (bitOffset != 0) {
                current = (current << bitOffset | (bytes[index + 1] & byteMask) >>> (8 - bitOffset)) & byteMask;
            }
            result[index] = new Integer(current).byteValue();
        }
        return result;
    }

    /**
     * Activates and returns quietly on 0 or 2; any other result shows a dialog and ends the app.
     * Code 8 uses MSG_KMMZ3I, 3 uses MSG_KMMZ3D, 4 uses MSG_KMMZ2Y, 5 uses MSG_KMMZ3F, 6 uses
     * MSG_KMMZ3H, and 1 and 7 fall through to the fixed text message.
     */
    public static void activateOrFinish(Context context) {
        int result = activateFelica(context);
        if (result == 0) {
            return;
        }
        if (result != 8) {
            if (result == 2) {
                return;
            }
            new MessageDialog(16, result != 3 ? result != 4 ? result != 5 ? result != 6 ? "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)" : AreaDataStore.formatItemLabel("MSG_KMMZ3H") : AreaDataStore.formatItemLabel("MSG_KMMZ3F") : AreaDataStore.formatItemLabel("MSG_KMMZ2Y") : AreaDataStore.formatItemLabel("MSG_KMMZ3D")).execute();
        } else {
            new MessageDialog(16, AreaDataStore.formatItemLabel("MSG_KMMZ3I")).execute();
        }
        waon.app.App.finishApp();
    }
}
