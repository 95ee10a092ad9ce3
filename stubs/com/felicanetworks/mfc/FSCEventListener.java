// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** Result of FSC.start, reported on another thread. */
public interface FSCEventListener {
    void errorOccurred(int type, String message);

    void finished(int status);

    byte[] operationRequested(int id, String param, byte[] data);
}
