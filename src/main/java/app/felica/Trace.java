/*
 * Discards every log message: log has an empty body.
 */
package app.felica;

public class Trace {

	// 何もしない
	public static void log(String msg) {
	}
}
