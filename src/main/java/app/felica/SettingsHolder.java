/*
 * Holds a value table plus lock, flag, registration and display options and a Callback, as plain
 * fields with accessors. Defaults are a lock message kind of 0, registrationRequired and
 * cardLockShown true, and locked and flagged false.
 */
package app.felica;

import java.util.Hashtable;

/**
 * Values and options of one centre request. values starts empty, and getValues returns the live
 * table rather than a copy.
 */
public class SettingsHolder {
	/**
	 * Fields are package-private, so other classes in app.felica can set them without the setters.
	 */
	Hashtable<String, String> values = null;
	int lockMessageKind = 0;
	boolean registrationRequired = true;
	Callback callback = null;
	boolean locked = false;
	boolean flagged = false;
	boolean cardLockShown = true;
	
	
	public SettingsHolder(){
		values = new Hashtable<String, String>();
	}
	
	public int getLockMessageKind() {
		return lockMessageKind;
	}
	public void setLockMessageKind(int lockMessageKind) {
		this.lockMessageKind = lockMessageKind;
	}
	

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public void putValue(String key, String value){
		this.values.put(key, value);
	}

	public void markFlagged(boolean flagged) {
		// Any call marks the holder locked, even with flagged false, and nothing in this class
		// resets locked.
		this.locked = true;
		this.flagged = flagged;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setRegistrationRequired(boolean registrationRequired) {
		this.registrationRequired = registrationRequired;
	}

	public void setCardLockShown(boolean cardLockShown) {
		this.cardLockShown = cardLockShown;
	}
	
	public boolean isLocked() {
		return locked;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isRegistrationRequired() {
		return registrationRequired;
	}

	public Hashtable<String, String> getValues() {
		return values;
	}
	public boolean isCardLockShown() {
		return cardLockShown;
	}
	
}
