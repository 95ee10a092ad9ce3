// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

import java.util.ArrayList;

/** Blocks read together by Felica.read, in order. */
public class BlockList {
    final ArrayList<Block> blocks = new ArrayList<Block>();

    public void add(Block block) {
        blocks.add(block);
    }

    public int size() {
        return blocks.size();
    }
}
