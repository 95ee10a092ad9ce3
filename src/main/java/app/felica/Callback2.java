package app.felica;

/**
 * Reports progress either as one memo and value or as two such pairs.
 */
public interface Callback2 {
	public void onProgress(String memo, int progress);

	public void onDetail(String memo, int progress, String memo2, int progress2);
}
