package app.felica;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import waon.app.App;

/**
 * "Communicating" overlay laid over the current screen while network work started from a screen
 * runs. The message kind picks the text: 2 for requests that also write the card (charge, value
 * download), 0 for the others.
 */
public class CardLock {
	private int messageKind;
	private TextView overlay;

	public void acquire(int messageKind) {
		this.messageKind = messageKind;
		Display.runOnUiThread(new Runnable() {
			public void run() {
				overlay = new TextView(App.getAppContext());
				overlay.setText(CardLock.this.messageKind == 2
						? "通信中です。完了するまでｱﾌﾟﾘを終了しないでください。"
						: "通信中です。しばらくお待ちください。");
				overlay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				overlay.setTextColor(Color.WHITE);
				overlay.setBackgroundColor(Color.argb(160, 0, 0, 0));
				overlay.setGravity(Gravity.CENTER);
				// Takes the touches, so the screen below cannot be used meanwhile.
				overlay.setClickable(true);
				App.getRootLayout().addView(overlay, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
			}
		});
	}

	/**
	 * The overlay may already be gone: a screen shown meanwhile clears the root layout. Posted
	 * without waiting, as it also runs while the worker unwinds and the main thread waits for it.
	 */
	public void release() {
		((Activity) App.getAppContext()).runOnUiThread(new Runnable() {
			public void run() {
				if (overlay != null && overlay.getParent() != null) {
					((ViewGroup) overlay.getParent()).removeView(overlay);
				}
				overlay = null;
			}
		});
	}

	public void reacquire() {
		acquire(messageKind);
	}
}
