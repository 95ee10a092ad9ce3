// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** One block to read: service code and block number. */
public class Block {
    final int service;
    final int block;

    public Block(int service, int block) {
        this.service = service;
        this.block = block;
    }
}
