// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** Devices an online session may use; the stand-in session uses none. */
public class DeviceList {
}
