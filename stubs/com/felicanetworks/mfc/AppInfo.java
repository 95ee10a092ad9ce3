// Device stand-in for the phone's FeliCa chip SDK (com.felicanetworks.mfc), written from the app's calls.
package com.felicanetworks.mfc;

/** What an activation error names; the app only passes it on. */
public class AppInfo {
}
