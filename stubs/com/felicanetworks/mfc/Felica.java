// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * The chip, holding one card image. The image comes from a plain text file: the one named by
 * the system property felica.card, else stubs/card/sample.card under the working directory, read
 * on first use; a host may also call loadCard(path) or setCard(text) at any time. Lines ('#'
 * starts a comment):
 * <pre>
 * idm=8 bytes hex      iccode=2 bytes hex      issue=16 bytes hex (container issue information)
 * key=AAAA:VVVV        key version VVVV of area/service AAAA (hex); repeatable
 * error=N              optional: open() fails with exception type N (e.g. 8 busy, 31, 55)
 * activate=N           optional: activateFelica reports error type N to its listener (e.g. 3, 4,
 *                      7, 8, 9)
 * SSSS:N:type:hex      block N of service SSSS (hex); type random, cyclic or purse; 16 bytes
 *                      (spaces allowed). A purse block is value 0-3 and cash back 4-7 (low byte
 *                      first), user data 8-13, exec ID 14-15 (high byte first).
 * </pre>
 * getKeyVersion of a code without a key line, and read of a block the image lacks, fail with
 * type 11 (not issued).
 */
public class Felica extends Service {
    private static CardImage image;


    public static class LocalBinder extends Binder {
        private final Felica service;

        public LocalBinder(Felica service) {
            this.service = service;
        }

        public Felica getInstance() {
            return service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    public static synchronized void loadCard(String path) throws IOException {
        image = CardImage.load(path);
    }

    public static synchronized void setCard(String text) {
        image = new CardImage(text);
    }

    private static synchronized void card() {
        if (image == null) {
            String path = System.getProperty("felica.card", "stubs/card/sample.card");
            try {
                loadCard(path);
            } catch (IOException e) {
                throw new IllegalStateException("FeliCa stand-in: no card image at " + path, e);
            }
        }
    }

    public void activateFelica(String[] permits, final FelicaEventListener listener) throws FelicaException {
        card();
        final int error = image.activateError;
        new Thread(new Runnable() {
            public void run() {
                if (error != 0) {
                    listener.errorOccurred(error, "activation failed", null);
                } else {
                    listener.finished();
                }
            }
        }).start();
    }

    public void inactivateFelica() throws FelicaException {
    }

    public void open() throws FelicaException {
        card();
        if (image.errorType != 0) {
            throw new FelicaException(image.errorType);
        }
    }

    public void close() throws FelicaException {
    }

    public void select(int systemCode) throws FelicaException {
    }

    public void select(int target, int systemCode) throws FelicaException {
    }

    public int getKeyVersion(int code) throws FelicaException {
        Integer version = image.keyVersions.get(code);
        if (version == null) {
            throw new FelicaException(11);
        }
        return version;
    }

    public byte[] getIDm() throws FelicaException {
        return image.idm.clone();
    }

    public byte[] getICCode() throws FelicaException {
        return image.icCode.clone();
    }

    public byte[] getContainerIssueInformation() throws FelicaException {
        return image.issueInfo.clone();
    }

    public Data[] read(BlockList blockList) throws FelicaException {
        Data[] result = new Data[blockList.size()];
        for (int i = 0; i < result.length; i++) {
            Block block = blockList.blocks.get(i);
            result[i] = image.blocks.get(block.service + ":" + block.block);
            if (result[i] == null) {
                throw new FelicaException(11);
            }
        }
        return result;
    }
}
