package org.welvavio.base.util;

/**
 * Standard Base64 (RFC 4648 alphabet, "=" padding, no line breaks).
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Whitespace and line breaks in the input are skipped; any other character outside the
	 * alphabet, or bad padding, is an error.
	 */
	public static byte[] decode(String encoded) throws Base64DecoderException {
		if (encoded == null) throw new Base64DecoderException("no Base64 input");
		try {
			return java.util.Base64.getDecoder().decode(encoded.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
