// Device stand-in for another FeliCa card held to the phone's NFC reader, written from the app's calls.
package com.felicanetworks.mfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Another card, as the phone's NFC service hands it over in reader mode: tag() is an android.nfc.Tag
 * with the NfcF technology, and its transceive answers the FeliCa commands Polling (0x00), Request
 * Service (0x02) and Read Without Encryption (0x06) from a card image in the format of Felica.java
 * (the same stubs/card files: idm=, key=AAAA:VVVV and SSSS:N:type:hex lines; the others are not
 * used here). A service the image has no block of answers key version FFFF; a read of a block the
 * image lacks answers status flags 01 A8 and no data. A host passes tag() to the ReaderCallback
 * given to NfcAdapter.enableReaderMode, as the NFC service does when a card comes into the field.
 */
public class NfcCard extends INfcTag.Default {
    private static final byte[] PMM = { 0x01, 0x20, 0x22, 0x04, 0x27, 0x67, 0x4E, (byte) 0xFF };
    private final CardImage card;

    public NfcCard(String text) {
        card = new CardImage(text);
    }

    /**
     * The card as a discovered tag: NfcF, with its IDm as the id and system code FE00. Robolectric's
     * BasicTagTechnology keeps connect() to a flag of its own, so the tag comes already connected to
     * NfcF, as connect() leaves it on a phone.
     */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByteArray("systemcode", new byte[] { (byte) 0xFE, 0x00 });
        extras.putByteArray("pmm", PMM);
        Tag tag = new Tag(card.idm.clone(), new int[] { TagTechnology.NFC_F }, new Bundle[] { extras }, 1, 0, this);
        tag.setConnectedTechnology(TagTechnology.NFC_F);
        return tag;
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        return 0;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(data));
    }

    /** A command frame (length byte first) in, the card's response frame out. */
    private byte[] answer(byte[] c) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(c[1] + 1);
        out.write(card.idm, 0, 8);
        if (c[1] == 0x00) {
            // Polling: system code, request code, time slot; the answer is IDm and PMm.
            out.write(PMM, 0, 8);
        } else if (c[1] == 0x02) {
            // Request Service: n, then n service codes (low byte first); a key version each.
            int n = c[10];
            out.write(n);
            for (int i = 0; i < n; i++) {
                int code = service(c, 11 + i * 2);
                Integer v = card.keyVersions.get(code);
                int version = card.bytes.containsKey(code + ":0") ? (v == null ? 0 : v) : 0xFFFF;
                out.write(version & 0xFF);
                out.write(version >> 8);
            }
        } else if (c[1] == 0x06) {
            // Read Without Encryption: n service codes, m block list elements of 2 bytes (0x80 |
            // service index, block) or 3 bytes (service index, block low byte first).
            int n = c[10];
            int p = 11 + n * 2;
            int m = c[p++];
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            for (int i = 0; i < m; i++) {
                int index = c[p] & 0x0F;
                int block;
                if ((c[p] & 0x80) != 0) {
                    block = c[p + 1] & 0xFF;
                    p += 2;
                } else {
                    block = (c[p + 1] & 0xFF) | (c[p + 2] & 0xFF) << 8;
                    p += 3;
                }
                byte[] b = card.bytes.get(service(c, 11 + index * 2) + ":" + block);
                if (b == null) {
                    out.write(0x01);
                    out.write(0xA8);
                    return frame(out);
                }
                read.write(b, 0, 16);
            }
            out.write(0x00);
            out.write(0x00);
            out.write(m);
            out.write(read.toByteArray(), 0, read.size());
        }
        return frame(out);
    }

    private static int service(byte[] c, int at) {
        return (c[at] & 0xFF) | (c[at + 1] & 0xFF) << 8;
    }

    private static byte[] frame(ByteArrayOutputStream out) {
        byte[] f = out.toByteArray();
        f[0] = (byte) f.length;
        return f;
    }
}
