// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** A block of a random service: 16 bytes. */
public class RandomData extends Data {
    private final byte[] bytes;

    public RandomData(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getType() {
        return 1;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
