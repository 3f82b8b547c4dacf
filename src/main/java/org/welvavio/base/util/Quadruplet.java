package org.welvavio.base.util;

import java.util.Objects;

/**
 * Four values, equal when all four are equal.
 */
public class Quadruplet<A, B, C, D> {
	private final A first;
	private final B second;
	private final C third;
	private final D fourth;

	public Quadruplet(A first, B second, C third, D fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	public D getFourth() {
		return fourth;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Quadruplet)) return false;
		Quadruplet<?, ?, ?, ?> other = (Quadruplet<?, ?, ?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(third, other.third) && Objects.equals(fourth, other.fourth);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third, fourth);
	}
}
