// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** One block read from the chip: type 1 RandomData, 2 CyclicData, 3 PurseData. */
public abstract class Data {
    public abstract int getType();
}
