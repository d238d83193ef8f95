package me.lorlato.encoding;

import com.google.gdata.util.common.base.PercentEscaper;

/**
 * Percent-encodes UTF-8 text, leaving letters, digits and the given safe characters as they are.
 */
public final class PercentEncoder {

	private final PercentEscaper escaper;

	public PercentEncoder(String safeChars) {
		escaper = new PercentEscaper(safeChars, false);
	}

	public String encode(String value) {
		return escaper.escape(value);
	}
}
