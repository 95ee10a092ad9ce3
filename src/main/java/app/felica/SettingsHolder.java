package app.felica;

import java.util.Hashtable;

/**
 * Per-item state holder. values starts empty, and getValues returns the live table rather than a
 * copy.
 */
public class SettingsHolder {
	Hashtable<String, String> values = null;
	int index = 0;
	boolean visible = true;
	Callback callback = null;
	boolean locked = false;
	boolean flagged = false;
	boolean active = true;
	
	
	public SettingsHolder(){
		values = new Hashtable<String, String>();
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public void putValue(String key, String value){
		this.values.put(key, value);
	}

	public void markFlagged(boolean flagged) {
		// Flagging always locks the holder, and nothing here unlocks it again.
		this.locked = true;
		this.flagged = flagged;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isLocked() {
		return locked;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isVisible() {
		return visible;
	}

	public Hashtable<String, String> getValues() {
		return values;
	}
	public boolean isActive() {
		return active;
	}
	
}
