// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/**
 * The block of a purse service, taken from its 16 bytes: purse value 0-3 and cash back 4-7
 * (both low byte first), user data 8-13, exec ID 14-15 (high byte first).
 */
public class PurseData extends Data {
    private final byte[] bytes;

    public PurseData(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getType() {
        return 3;
    }

    public long getPurseData() {
        return littleEndian(0);
    }

    public long getCashBackData() {
        return littleEndian(4);
    }

    public byte[] getUserData() {
        byte[] user = new byte[6];
        System.arraycopy(bytes, 8, user, 0, 6);
        return user;
    }

    public int getExecID() {
        return (bytes[14] & 0xff) << 8 | bytes[15] & 0xff;
    }

    private long littleEndian(int offset) {
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = value << 8 | bytes[offset + i] & 0xff;
        }
        return value;
    }
}
