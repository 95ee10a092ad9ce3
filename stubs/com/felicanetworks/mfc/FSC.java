// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The online-session controller. start runs a plain session: it changes nothing on the card and
 * reports finished(0) on another thread. (The app judges a session by comparing the card's
 * blocks with the server's expect_ic_info, not by the finished value.)
 */
public class FSC extends Service {
    private Felica felica;
    private FSCEventListener listener;
    private DeviceList deviceList;

    public static class LocalBinder extends Binder {
        private final FSC service;

        public LocalBinder(FSC service) {
            this.service = service;
        }

        public FSC getInstance() {
            return service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    public void setFelica(Felica felica) {
        this.felica = felica;
    }

    public void setFSCEventListener(FSCEventListener listener) {
        this.listener = listener;
    }

    public void setDeviceList(DeviceList deviceList) {
        this.deviceList = deviceList;
    }

    public void start(String surl) {
        final FSCEventListener target = listener;
        new Thread(new Runnable() {
            public void run() {
                target.finished(0);
            }
        }).start();
    }
}
