// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** A block of a cyclic service (block 0 the newest): 16 bytes. */
public class CyclicData extends Data {
    private final byte[] bytes;

    public CyclicData(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getType() {
        return 2;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
