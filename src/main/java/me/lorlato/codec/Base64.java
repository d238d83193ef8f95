package me.lorlato.codec;

public final class Base64 {

	private Base64() {
	}

	/** Base64 of the data, on one line. */
	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
