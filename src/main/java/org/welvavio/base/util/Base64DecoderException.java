/*
 * Checked exception with a public no-argument constructor and a package-private constructor that
 * takes a message.
 */
package org.welvavio.base.util;

public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException() {
		super();
	}
	
	Base64DecoderException(String s) {
		super(s);
	}
}
