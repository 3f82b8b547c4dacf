package org.welvavio.base;

import java.io.IOException;

/**
 * A value or the IOException met while producing it, so an IOException can travel through code
 * that cannot throw it (an Rx zip) and be thrown again by get().
 */
public class IOExceptionable<T> {
	private final T value;
	private final IOException exception;

	/**
	 * No value and no error: get() returns null.
	 */
	public IOExceptionable() {
		this(null, null);
	}

	public IOExceptionable(T value) {
		this(value, null);
	}

	public IOExceptionable(IOException exception) {
		this(null, exception);
	}

	private IOExceptionable(T value, IOException exception) {
		this.value = value;
		this.exception = exception;
	}

	/**
	 * Throws the held IOException, if any; otherwise returns the value, which may be null.
	 */
	public T get() throws IOException {
		if (exception != null) throw exception;
		return value;
	}
}
