// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * A card image read from the plain text of a stubs/card file (the format is described in
 * Felica); the chip (Felica) and another card held to the NFC reader (NfcCard) both hold one.
 */
class CardImage {
    byte[] idm = new byte[8];
    byte[] icCode = new byte[2];
    byte[] issueInfo = new byte[16];
    final HashMap<Integer, Integer> keyVersions = new HashMap<Integer, Integer>();
    /** The blocks by "service:block" (service and block as decimal numbers), and their 16 bytes. */
    final HashMap<String, Data> blocks = new HashMap<String, Data>();
    final HashMap<String, byte[]> bytes = new HashMap<String, byte[]>();
    int errorType;
    int activateError;

    static CardImage load(String path) throws IOException {
        return new CardImage(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    CardImage(String text) {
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
                } else if (name.equals("activate")) {
                    activateError = Integer.parseInt(value);
                } else {
                    throw new IllegalArgumentException("card line: " + line);
                }
            } else {
                String[] f = line.split(":", 4);
                byte[] block = hex(f[3], 16);
                String type = f[2].trim();
                Data data = type.equals("random") ? new RandomData(block) : type.equals("cyclic") ? new CyclicData(block)
                        : type.equals("purse") ? new PurseData(block) : null;
                if (data == null) {
                    throw new IllegalArgumentException("card line: " + line);
                }
                String key = Integer.parseInt(f[0].trim(), 16) + ":" + Integer.parseInt(f[1].trim());
                blocks.put(key, data);
                bytes.put(key, block);
            }
        }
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
}
