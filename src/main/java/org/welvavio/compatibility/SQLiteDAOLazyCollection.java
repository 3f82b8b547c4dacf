/*
 * Presents a list and set whose contents load on first use. Every overridden operation goes
 * through getInternal, which calls initialize while internal is still null and then delegates to
 * that list. Subclasses fill internal inside initialize; the inherited ArrayList storage is never
 * written by these overrides.
 */
package org.welvavio.compatibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class SQLiteDAOLazyCollection<T> extends ArrayList<T> implements List<T>, Set<T> {
	/**
	 * Backing list; it stays null until initialize assigns it, and each call retries initialize
	 * while it is null.
	 */
	protected List<T> internal = null;

	/**
	 * Does nothing here, so without a subclass override internal stays null and every delegated
	 * call throws NullPointerException.
	 */
	protected void initialize() {}

	/**
	 * Once initialize has assigned the list, later calls find it non-null and skip initialize.
	 */
	private List<T> getInternal() {
		if (internal == null) {
			initialize();
		}
		return internal;
	}

	@Override
	public int size() {
		return getInternal().size();
	}

	@Override
	public boolean isEmpty() {
		return getInternal().isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return getInternal().contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		return getInternal().iterator();
	}

	@Override
	public Object[] toArray() {
		return getInternal().toArray();
	}

	@Override
	public Object[] toArray(Object[] a) {
		return getInternal().toArray(a);
	}

	@Override
	public boolean add(T e) {
		return getInternal().add(e);
	}

	@Override
	public boolean remove(Object o) {
		return getInternal().remove(o);
	}

	@Override
	public boolean containsAll(Collection c) {
		return getInternal().containsAll(c);
	}

	@Override
	public boolean addAll(Collection c) {
		return getInternal().addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection c) {
		return getInternal().addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection c) {
		return getInternal().removeAll(c);
	}

	@Override
	public boolean retainAll(Collection c) {
		return getInternal().retainAll(c);
	}

	@Override
	public void clear() {
		getInternal().clear();
	}

	@Override
	public T get(int index) {
		return getInternal().get(index);
	}

	@Override
	public T set(int index, T element) {
		return getInternal().set(index, element);
	}

	@Override
	public void add(int index, T element) {
		getInternal().add(index, element);
	}

	@Override
	public T remove(int index) {
		return getInternal().remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return getInternal().indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return getInternal().lastIndexOf(o);
	}

	@Override
	public ListIterator<T> listIterator() {
		return getInternal().listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int index) {
		return getInternal().listIterator(index);
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		return getInternal().subList(fromIndex, toIndex);
	}

	@Override
	public void forEach(Consumer<? super T> action) {
		getInternal().forEach(action);
	}

	@Override
	public Spliterator<T> spliterator() {
		return getInternal().spliterator();
	}

	@Override
	public boolean removeIf(Predicate<? super T> filter) {
		return getInternal().removeIf(filter);
	}

	@Override
	public void sort(Comparator<? super T> c) {
		getInternal().sort(c);
	}

	@Override
	public void replaceAll(UnaryOperator<T> operator) {
		getInternal().replaceAll(operator);
	}

	@Override
	public boolean equals(Object o) {
		// The identity check comes first, so comparing the collection with itself never triggers
		// loading; otherwise the backing list decides equality.
		return o == this || getInternal().equals(o);
	}

	@Override
	public int hashCode() {
		// Hashing loads the contents and uses the backing list's hash.
		return getInternal().hashCode();
	}

}
