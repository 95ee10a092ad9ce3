package app.felica;

/**
 * Reports how a FeliCa session ended: success, or failure with its result and error codes.
 */
public interface SessionCallback {
	public void onSuccess(String traceData, int resultCode);

	public void onFailure(String traceData, int resultCode, String errorMessage, int errorCode);
}
