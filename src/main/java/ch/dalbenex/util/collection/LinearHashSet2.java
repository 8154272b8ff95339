/*
 * A set, null included, that keeps up to four slots as a packed array searched element by element,
 * and larger tables as an open-addressing hash table with linear probing. fMask 0 marks the packed
 * form: elements sit in slots 0..fSize-1, inserts append at fSize and removals move the last
 * element into the hole. Every add, contains and remove goes through findElement.
 * ensureCapacityFor and checkEmptySpace rebuild the table, switching form when its capacity
 * crosses four slots. The per-slot byte array holds a 7-bit hash prefix and a collision bit.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * Non thread safe linear hash set
 * 
 */
@NotThreadSafe
public class LinearHashSet2<E> extends AbstractUnOrderedCollection<E> implements IUnOrderedSet<E> {

	public static class Builder<E> extends AbstractCollectionBuilder<E, LinearHashSet2<E>> {

		@CheckForNull
		private LinearHashSet2<E> fSet = null;

		@Override
		public boolean add(E element) {
			if (fSet == null) {
				fSet = new LinearHashSet2<E>();
			}
			return fSet.add(element);
		}

		@Override
		public LinearHashSet2<E> createCollection() {
			if (fSet == null) {
				return new LinearHashSet2<E>();
			}
			LinearHashSet2<E> result = fSet;
			fSet = null;
			return result;
		}
	}

	/**
	 * Walks the live table directly, without a copy; remove is unsupported.
	 */
	private class LinearHashSetIterator implements Iterator<E> {

		private int fNext = -1;

		LinearHashSetIterator() {
			findNextElement();
		}

		@Override
		public boolean hasNext() {
			if (fNext < fTable.length) {
				return true;
			}
			return false;
		}

		@Override
		public E next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			E result = ObjectUtil.unwrapNull(fTable[fNext]);
			findNextElement();
			return result;
		}

		private void findNextElement() {
			do {
				fNext++;
			} while ((fNext < fTable.length) && (fTable[fNext] == null));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private static int hash(Object o) {
		int value = o.hashCode();
		value += ~(value << 9);
		value ^= (value >>> 14);
		value += (value << 4);
		value ^= (value >>> 10);
		return value;
	}

	/**
	 * Largest capacity kept in packed form; init sets fMask to 0 for it and for any smaller
	 * capacity.
	 */
	private static final int UNSTRUCTURED_SIZE = 4;

	private Object[] fTable;

	private byte[] fHashPrefix;

	private int fSize = 0;

	private int fMask;

	public LinearHashSet2() {
		init(1);
	}

	public LinearHashSet2(int size) {
		init(getCapacityFor(size));
	}

	public LinearHashSet2(ICollection<E> initialElements) {
		this(initialElements.size());
		addAll(initialElements);
	}

	public LinearHashSet2(Collection<E> initialElements) {
		this(initialElements.size());
		this.addAll(initialElements);
	}

	/**
	 * Also zeroes fSize, so callers that keep elements must count them back.
	 */
	private void init(int capacity) {
		fSize = 0;
		fTable = new Object[capacity];
		fHashPrefix = new byte[capacity];
		if (capacity > UNSTRUCTURED_SIZE) {
			fMask = capacity - 1;
		}
		else {
			fMask = 0;
		}
	}

	/**
	 * Capacity is the next power of two at least size, or at least twice size above four elements;
	 * e.g. 3 gives 4, 5 gives 16.
	 */
	private static int getCapacityFor(int size) {
		int capacity = 1;
		int minCapacity = size;
		if (size > UNSTRUCTURED_SIZE) {
			minCapacity *= 2;
		}
		while (capacity < minCapacity) {
			capacity *= 2;
		}
		return capacity;
	}

	/** For values up to UNSTRUCTURED_SIZE we use a unstructured representation of the set */
	private int findElement(Object element, int hash) {
		if (isUnstructured()) {
			return findElementFullScan(element, hash);
		}
		else {
			return findElementByHash(element, hash);
		}
	}

	/**
	 * Only slots 0..fSize-1 are occupied in the packed form.
	 */
	private int findElementFullScan(Object element, int hash) {
		for (int idx = 0; idx < fSize; idx++) {
			if (matches(idx, element, hash)) {
				return idx;
			}
		}
		// Not in set
		return -1;
	}

	private int findElementByHash(Object element, int hash) {
		int idx = hash & fMask;
		while (true) {
			if (fTable[idx] == null) {
				// Not in set
				return -1;
			}
			if (matches(idx, element, hash)) {
				return idx;
			}
			if (!isCollisionBitSet(idx)) {
				// Not in set
				return -1;
			}
			idx = increment(idx);
		}
	}

	private boolean matches(int idx, Object element, int hash) {
		// Identity first; equals runs only when the stored and computed 7-bit prefixes agree.
		if ((fTable[idx] == element) || (readPrefix(idx) == prefix(hash)) && fTable[idx].equals(element)) {
			return true;
		}
		else {
			return false;
		}
	}

	private static byte prefix(int hash) {
		return (byte) (hash >>> 25);
	}

	private byte readPrefix(int idx) {
		return (byte) ((fHashPrefix[idx] & 0xff) >> 1);
	}

	private void storePrefix(int index, int hash) {
		// Shifting left leaves bit 0, the collision bit, clear.
		fHashPrefix[index] = (byte) (LinearHashSet2.prefix(hash) << 1);
	}

	private int increment(int idx) {
		return ((idx + 1) & fMask);
	}

	public boolean add(@CheckForNull E element) {
		Object elementSafe = ObjectUtil.wrapNull(element);
		int hash = hash(elementSafe);
		if (findElement(elementSafe, hash) != -1) {
			return false;
		}
		ensureCapacityFor(fSize + 1);
		internalInsert(elementSafe, hash);
		fSize++;
		return true;
	}

	public int addAll(Iterable<E> elements) {
		int added = 0;
		for (E element : elements) {
			if (add(element)) {
				added++;
			}
		}
		return added;
	}

	@Override
	public boolean contains(E element) {
		Object elementSafe = ObjectUtil.wrapNull(element);
		int hash = hash(elementSafe);
		if (findElement(elementSafe, hash) != -1) {
			return true;
		}
		return false;
	}

	public boolean remove(E element) {
		Object elementSafe = ObjectUtil.wrapNull(element);
		int hash = hash(elementSafe);
		int idx = findElement(elementSafe, hash);
		if (idx == -1) {
			return false;
		}
		// In packed form isCollisionBitSet is always true, so plugHole moves the last element into
		// the hole. fSize is decremented only afterwards, so fSize - 1 still names that last slot.
		fTable[idx] = null;
		if (isCollisionBitSet(idx)) {
			plugHole(idx);
		}
		fSize--;
		checkEmptySpace();
		return true;
	}

	public void clear() {
		if (fSize == 0) {
			return;
		}
		init(1);
	}

	private boolean isUnstructured() {
		if (fMask == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	private void plugHole(int holeIdx) {
		if (isUnstructured()) {
			fTable[holeIdx] = fTable[fSize - 1];
			fHashPrefix[holeIdx] = fHashPrefix[fSize - 1];
			fTable[fSize - 1] = null;
			return;
		}
		int idx = increment(holeIdx);
		while (true) {
			if (fTable[idx] == null) {
				return;
			}
			Object elementToReinsert = fTable[idx];
			boolean collision = isCollisionBitSet(idx);
			fTable[idx] = null;
			internalInsert(elementToReinsert, hash(elementToReinsert));
			if (!collision) {
				return;
			}
			idx = increment(idx);
		}
	}

	private void internalInsert(Object element, int hash) {
		if (isUnstructured()) {
			fTable[fSize] = element;
			storePrefix(fSize, hash);
			return;
		}
		int idx = hash & fMask;
		while (true) {
			if (fTable[idx] == null) {
				fTable[idx] = element;
				storePrefix(idx, hash);
				return;
			}
			else {
				setCollisionBit(idx);
				idx = increment(idx);
			}
		}
	}

	private void setCollisionBit(int idx) {
		if (fHashPrefix == null) {
			return;
		}
		fHashPrefix[idx] |= 1;
	}

	private boolean isCollisionBitSet(int idx) {
		if (isUnstructured()) {
			return true;
		}
		if ((fHashPrefix[idx] & 1) != 0) {
			return true;
		}
		return false;
	}

	private void ensureCapacityFor(int size) {
		// Packed tables need only one slot per element; hashed ones need twice the count. E.g. 4
		// packed slots holding 4: a fifth element fails both tests and rebuilds to
		// getCapacityFor(5) = 16, a hashed table.
		if (isUnstructured() && (fTable.length >= size)) {
			return;
		}
		if (fTable.length >= (size * 2)) {
			return;
		}
		buildHashTable(fTable, getCapacityFor(size));
	}

	/**
	 * Rebuilds whenever the table is at least five times the size, halving while it exceeds that;
	 * e.g. 8 slots holding 1 become 4, which init makes packed again.
	 */
	private void checkEmptySpace() {
		if (fTable.length < (fSize * 5)) {
			return;
		}
		int newCapacity = fTable.length;
		while ((newCapacity > (fSize * 5)) && newCapacity > 1) {
			newCapacity = newCapacity / 2;
		}
		buildHashTable(fTable, newCapacity);
	}

	private void buildHashTable(Object[] elements, int tableSize) {
		Assert.assertTrue("Table size must be a power of two!", (tableSize & (tableSize - 1)) == 0);
		init(tableSize);
		for (Object element : elements) {
			if (element != null) {
				internalInsert(element, hash(element));
				// Restores the count that init zeroed; the packed insert uses it as the next free
				// slot.
				fSize++;
			}
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new LinearHashSetIterator();
	}

	@Override
	public int size() {
		return fSize;
	}

	@Override
	public E getFirstOrNull() {
		if (this.isEmpty()) {
			return null;
		}
		int i = 0;
		while (i < fTable.length) {
			if (fTable[i] != null) {
				break;
			}
			i++;
		}
		// Takes the lowest occupied slot; in packed form that is slot 0.
		return ObjectUtil.unwrapNull(fTable[i]);
	}

	public void removeAll(Iterable<E> elements) {
		for (E element : elements) {
			this.remove(element);
		}
	}

	public static <E> Builder<E> buildLinearHashSet() {
		return new Builder<E>();
	}

}
