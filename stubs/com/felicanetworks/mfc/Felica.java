// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * The chip, holding one card image. The image comes from a plain text file: the one named by
 * the system property felica.card, else stubs/card/sample.card under the working directory, read
 * on first use; a host may also call loadCard(path) or setCard(text) at any time. Lines ('#'
 * starts a comment):
 * <pre>
 * idm=8 bytes hex      iccode=2 bytes hex      issue=16 bytes hex (container issue information)
 * key=AAAA:VVVV        key version VVVV of area/service AAAA (hex); repeatable
 * error=N              optional: open() fails with exception type N (e.g. 8 busy, 31, 55)
 * SSSS:N:type:hex      block N of service SSSS (hex); type random, cyclic or purse; 16 bytes
 *                      (spaces allowed). A purse block is value 0-3 and cash back 4-7 (low byte
 *                      first), user data 8-13, exec ID 14-15 (high byte first).
 * </pre>
 * getKeyVersion of a code without a key line, and read of a block the image lacks, fail with
 * type 11 (not issued).
 */
public class Felica extends Service {
    private static byte[] idm = new byte[8];
    private static byte[] icCode = new byte[2];
    private static byte[] issueInfo = new byte[16];
    private static HashMap<Integer, Integer> keyVersions = new HashMap<Integer, Integer>();
    private static HashMap<String, Data> blocks = new HashMap<String, Data>();
    private static int errorType;
    private static boolean loaded;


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

    public static void loadCard(String path) throws IOException {
        setCard(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static synchronized void setCard(String text) {
        idm = new byte[8];
        icCode = new byte[2];
        issueInfo = new byte[16];
        keyVersions = new HashMap<Integer, Integer>();
        blocks = new HashMap<String, Data>();
        errorType = 0;
        for (String line : text.split("\n")) {
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq >= 0) {
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (name.equals("idm")) {
                    idm = hex(value, 8);
                } else if (name.equals("iccode")) {
                    icCode = hex(value, 2);
                } else if (name.equals("issue")) {
                    issueInfo = hex(value, 16);
                } else if (name.equals("key")) {
                    String[] f = value.split(":");
                    keyVersions.put(Integer.parseInt(f[0].trim(), 16), Integer.parseInt(f[1].trim(), 16));
                } else if (name.equals("error")) {
                    errorType = Integer.parseInt(value);
                } else {
                    throw new IllegalArgumentException("card line: " + line);
                }
            } else {
                String[] f = line.split(":", 4);
                byte[] bytes = hex(f[3], 16);
                String type = f[2].trim();
                Data data = type.equals("random") ? new RandomData(bytes) : type.equals("cyclic") ? new CyclicData(bytes)
                        : type.equals("purse") ? new PurseData(bytes) : null;
                if (data == null) {
                    throw new IllegalArgumentException("card line: " + line);
                }
                blocks.put(Integer.parseInt(f[0].trim(), 16) + ":" + Integer.parseInt(f[1].trim()), data);
            }
        }
        loaded = true;
    }

    private static byte[] hex(String text, int length) {
        text = text.replaceAll("\\s", "");
        if (text.length() != length * 2) {
            throw new IllegalArgumentException("expected " + length + " bytes: " + text);
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static synchronized void card() {
        if (!loaded) {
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
        new Thread(new Runnable() {
            public void run() {
                listener.finished();
            }
        }).start();
    }

    public void inactivateFelica() throws FelicaException {
    }

    public void open() throws FelicaException {
        card();
        if (errorType != 0) {
            throw new FelicaException(errorType);
        }
    }

    public void close() throws FelicaException {
    }

    public void select(int systemCode) throws FelicaException {
    }

    public void select(int target, int systemCode) throws FelicaException {
    }

    public int getKeyVersion(int code) throws FelicaException {
        Integer version = keyVersions.get(code);
        if (version == null) {
            throw new FelicaException(11);
        }
        return version;
    }

    public byte[] getIDm() throws FelicaException {
        return idm.clone();
    }

    public byte[] getICCode() throws FelicaException {
        return icCode.clone();
    }

    public byte[] getContainerIssueInformation() throws FelicaException {
        return issueInfo.clone();
    }

    public Data[] read(BlockList blockList) throws FelicaException {
        Data[] result = new Data[blockList.size()];
        for (int i = 0; i < result.length; i++) {
            Block block = blockList.blocks.get(i);
            result[i] = blocks.get(block.service + ":" + block.block);
            if (result[i] == null) {
                throw new FelicaException(11);
            }
        }
        return result;
    }
}
