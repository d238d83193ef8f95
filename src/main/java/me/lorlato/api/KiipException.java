/*
 * Pairs a failure message with a code that callers read back through getCode.
 */
package me.lorlato.api;

/**
 * A failed request: code 0 for an error before or outside the server's answer, else the HTTP
 * status.
 */
public class KiipException extends Exception {

	private final int code;

	public KiipException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
