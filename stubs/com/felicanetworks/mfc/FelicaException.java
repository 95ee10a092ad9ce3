// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** A chip call that failed; getType tells why (7/9 not ready, 8 busy, 11 area or service not issued, ...). */
public class FelicaException extends Exception {
    private final int type;

    public FelicaException(int type) {
        super("FeliCa error type " + type);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
