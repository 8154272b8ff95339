/*
 * Implements a List on an IndexTree, using the list index as the key for the tree's get, put and
 * remove. Every operation checks its index first. Structural changes increment modCount, so the
 * iterators inherited from AbstractList can detect them.
 */
package ch.dalbenex.util.collection.tree;

import java.util.AbstractList;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link java.util.List} on an {@link IndexTree}: insertions and removals at any index take logarithmic time.
 */
@NotThreadSafe
public class TreeList<E> extends AbstractList<E> {

	private final IndexTree<E> fTree = new IndexTree<E>();

	/**
	 * limit is exclusive, and the message always quotes size(), even when limit is size()+1.
	 */
	private void checkIndex(final int index, final int limit) {
		if (index < 0 || index >= limit) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
		}
	}

	@Override
	public E get(final int index) {
		checkIndex(index, size());
		return fTree.get(index);
	}

	@Override
	public E set(final int index, final E element) {
		checkIndex(index, size());
		// Replacing a value leaves the structure unchanged, so modCount stays the same.
		return fTree.getNode(index).setValue(element);
	}

	@Override
	public void add(final int index, final E element) {
		// Adding allows index == size: on a list of 3, index 3 appends and index 4 throws.
		checkIndex(index, size() + 1);
		fTree.put(index, element);
		modCount++;
	}

	@Override
	public E remove(final int index) {
		checkIndex(index, size());
		modCount++;
		return fTree.remove(index);
	}

	@Override
	public void clear() {
		fTree.clear();
		modCount++;
	}

	@Override
	public int size() {
		return fTree.size();
	}
}
