/*
 * Holds four values fixed at construction, the first three kept by Triplet; equality is identity,
 * not value.
 */
package org.welvavio.base.util;

/**
 * Four values.
 */
public class Quadruplet<A, B, C, D> extends Triplet<A, B, C> {
	private final D fourth;

	public Quadruplet(A first, B second, C third, D fourth) {
		super(first, second, third);
		this.fourth = fourth;
	}

	public D getFourth() {
		return fourth;
	}
}
