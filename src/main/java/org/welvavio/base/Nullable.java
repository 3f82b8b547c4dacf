package org.welvavio.base;

/**
 * A present value that may itself be null. A method returning Nullable uses null for "nothing
 * there" and new Nullable(null) for "a null is there", e.g. a cached missing tile.
 */
public class Nullable<T> {
	private final T value;

	public Nullable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}
}
