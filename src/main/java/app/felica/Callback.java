package app.felica;

/**
 * Called by IcCardClient once a request held in a SettingsHolder has succeeded.
 */
public interface Callback {
	public void onComplete();
}
