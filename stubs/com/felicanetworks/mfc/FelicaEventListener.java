// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** Result of Felica.activateFelica, reported on another thread. */
public interface FelicaEventListener {
    void errorOccurred(int type, String message, AppInfo appInfo);

    void finished();
}
