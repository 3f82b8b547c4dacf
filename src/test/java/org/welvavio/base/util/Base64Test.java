/*
 * Round-trips all 256 byte values and checks the standard alphabet with '/' and '+' ("??>>" ends
 * in "Pz4+"), '=' padding, and line breaks skipped on decode. Malformed input, including null,
 * must throw Base64DecoderException.
 */
package org.welvavio.base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Base64Test {

	@Test
	public void roundTripsEveryByteWithStandardAlphabetAndPadding() throws Base64DecoderException {
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) all[i] = (byte) i;
		assertArrayEquals(all, Base64.decode(Base64.encode(all)));
		assertEquals("aGVsbG8/Pz4+", Base64.encode("hello??>>".getBytes()));
		assertEquals("aGk=", Base64.encode("hi".getBytes()));
		assertArrayEquals("hello".getBytes(), Base64.decode("aGVs\r\nbG8="));
	}

	@Test
	public void badInputIsADecoderException() {
		for (String bad : new String[] {"aGk$", "aGk=x", "a", null}) {
			try {
				Base64.decode(bad);
				fail("accepted " + bad);
			} catch (Base64DecoderException expected) {
			}
		}
	}
}
