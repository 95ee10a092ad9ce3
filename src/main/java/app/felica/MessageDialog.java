package app.felica;

/**
 * Message screen. Kind 2 asks yes or no and sets confirmed. Kind 100 takes a completion screen's
 * id and shows its text, KDFS plus the id from its fourth character ("KMG202" shows "KDFS202");
 * it leaves exitRequested set, so the screens behind it return to the menu. Every other kind (1,
 * 10, 11, 16, 17) shows the text with one OK button and returns; the caller decides what follows.
 */
public class MessageDialog extends Display {
	/**
	 * Header bitmap (KDFBZ3..KDFBZ9) of the menu entered last, drawn on top when not "". The
	 * menus set it; the main screen clears it.
	 */
	public static String headerImageId = "";

	public boolean confirmed = false;
	private int kind;

	public MessageDialog(int kind, String text) {
		super(kind == 100 ? text : "MessageDialog");
		this.kind = kind;
		int y = 0;
		if (!"".equals(headerImageId)) {
			y += addImage(headerImageId, 0, y);
		}
		if (kind == 100) {
			y += addImageOrResource("KDFS" + text.substring(3), 0, y);
		} else {
			y += addWrappedText(text, 0, 0, y);
		}
		y += 25;
		if (kind == 2) {
			y += addWideButton(1, "はい", y);
			addWideButton(0, "いいえ", y + 10);
		} else {
			addWideButton(1, "OK", y);
		}
		focusId = 1;
		// Back leaves a completion screen for the menu; elsewhere it counts as "no".
		setSoftKeys(kind == 100 ? "ﾒﾆｭｰ" : "戻る", "");
	}

	/**
	 * For callers outside a screen loop; the calling screen draws itself again on its next pass.
	 */
	public void show() {
		execute();
	}

	public static void clearStatics() {
		headerImageId = "";
	}

	@Override
	protected void onFocusIdle(int focusedId) {
		confirmed = focusedId == 1;
		if (kind == 100) {
			requestExit();
		} else {
			requestContinue();
		}
	}
}
