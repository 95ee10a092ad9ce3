package app.felica;

/**
 * Text form of the card dump sent as ic_info and received as expect_ic_info: two uppercase hex
 * digits per byte.
 */
public final class ByteCodec {

	private ByteCodec() {
	}

	public static String encode(byte[] data) {
		return InputValidator.toHexString(data);
	}

	// Inverse of encode; null gives null.
	public static byte[] decode(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
