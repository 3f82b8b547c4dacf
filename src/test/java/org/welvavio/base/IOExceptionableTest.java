/*
 * Checks that get rethrows the very exception it was built with, returns the held value otherwise,
 * and returns null from the no-argument constructor.
 */
package org.welvavio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class IOExceptionableTest {

	@Test
	public void getRethrowsTheHeldException() {
		IOException error = new IOException("tile fetch failed");
		try {
			new IOExceptionable<String>(error).get();
			fail("expected the IOException");
		} catch (IOException e) {
			// assertSame requires the same instance, not a wrapped copy.
			assertSame(error, e);
		}
	}

	@Test
	public void getReturnsTheValueOrNull() throws IOException {
		assertEquals("tile", new IOExceptionable<String>("tile").get());
		assertNull(new IOExceptionable<String>().get());
	}
}
