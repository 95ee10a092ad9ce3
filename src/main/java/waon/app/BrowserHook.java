package waon.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles the return callback from the external browser.
 * On receiving the browser return, extracts the trade_auth_code from the URL,
 * sets the hooked flag, and starts the main App Activity to resume the flow.
 */
public class BrowserHook extends Activity {
	/**
	 * Set when the App was started from a browser return; cleared by reset().
	 */
	public static boolean hooked;

	/**
	 * Clears the hooked flag.
	 */
	public static void reset() {
		BrowserHook.hooked = false;
	}

    /**
     * Waits for the App Activity result then finishes this proxy Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This proxy finishes once App returns a result.
        this.finish();
    }

    /**
     * Called on browser return. Extracts trade_auth_code from the callback URL.
     * If found, stores it in App.tradeAuthCode. Always sets hooked=true to signal the restart path,
     * then launches the App Activity to continue the flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent= getIntent();
		String dataUrl = intent.getDataString();
        if (dataUrl != null) {
			// Parse the trade_auth_code parameter from the callback URL
			int pos = dataUrl.indexOf("trade_auth_code=");
			// pos > 0 ignores a match at index 0. The value after the 16-character key runs to the
			// next parameter, e.g. "x?trade_auth_code=AB1&y=2" gives "AB1".
			if (pos > 0) {
				App.tradeAuthCode = dataUrl.substring(pos + 16).split("&")[0];
			}
		}
        // Set even without a code, so App.onRestart reruns startup.
        BrowserHook.hooked = true;

		Intent appIntent = new Intent(this, App.class);
		this.startActivityForResult(appIntent, 0);
    }
}
