/*
 * A set of arbitrary elements, null included, stored by open addressing with linear probing in a
 * power-of-two table. Each element is wrapped by ObjectUtil.wrapNull and its hashCode is mixed by
 * hash. Probing starts at hash & fMask. A parallel byte array keeps a 7-bit hash prefix and a
 * collision bit per slot, so most mismatches skip equals and probes stop early. Removal reinserts
 * the rest of the probe run. The table is rebuilt to stay at least twice the size, and it is
 * shrunk when it grows to more than five times the size.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.MathUtil;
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
public class LinearHashSet<E> extends AbstractUnOrderedCollection<E> implements IModifiableSet<E> {

	/**
	 * Fills one lazily created set; createCollection hands it over and forgets it, so a later add
	 * starts a new set.
	 */
	public static class Builder<E> extends AbstractCollectionBuilder<E, LinearHashSet<E>> {

		@CheckForNull
		private LinearHashSet<E> fSet = null;

		@Override
		public boolean add(E element) {
			if (fSet == null) {
				fSet = new LinearHashSet<E>();
			}
			return fSet.add(element);
		}

		@Override
		public LinearHashSet<E> createCollection() {
			if (fSet == null) {
				return new LinearHashSet<E>();
			}
			LinearHashSet<E> result = fSet;
			fSet = null;
			return result;
		}
	}

	private class LinearHashSetIterator implements Iterator<E> {

		private final Object[] fIteratingTable;

		private int fNext = -1;

		/**
		 * Slot of the element last returned by next, or -1, so remove works at most once per next
		 * call.
		 */
		private int fCurrent = -1;

		LinearHashSetIterator() {
			fIteratingTable = fTable.clone(); // remove() rearranges the live table
			findNextElement();
		}

		@Override
		public boolean hasNext() {
			if (fNext < fIteratingTable.length) {
				return true;
			}
			return false;
		}

		@Override
		public E next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			E result = ObjectUtil.unwrapNull(fIteratingTable[fNext]);
			fCurrent = fNext;
			findNextElement();
			return result;
		}

		private void findNextElement() {
			do {
				fNext++;
			} while ((fNext < fIteratingTable.length) && (fIteratingTable[fNext] == null));
		}

		@Override
		public void remove() {
			if (fCurrent == -1) {
				throw new IllegalStateException();
			}
			LinearHashSet.this.remove((E) fIteratingTable[fCurrent]);
			fCurrent = -1;
		}

	}

	private static final int MIN_HASHPREFIX_SIZE = 4;

	/**
	 * Spreads the hashCode bits with shifts, adds and xors so the high bits influence the low bits
	 * taken by fMask.
	 */
	private static int hash(Object o) {
		int value = o.hashCode();
		value += ~(value << 9);
		value ^= (value >>> 14);
		value += (value << 4);
		value ^= (value >>> 10);
		return value;
	}

	private Object[] fTable;

	/**
	 * Per slot, bits 7..1 hold prefix(hash) and bit 0 is the collision bit, set when an insert
	 * probed past the slot. The array is null below MIN_HASHPREFIX_SIZE slots; then every slot
	 * counts as collided and equals is always tried.
	 */
	@CheckForNull
	private byte[] fHashPrefix = null;

	private int fSize = 0;

	private int fMask;

	public LinearHashSet() {
		init(1);
	}

	public LinearHashSet(int size) {
		init(getCapacityFor(size));
	}

	public LinearHashSet(ICollection<E> initialElements) {
		this(initialElements, initialElements.size());
	}

	public LinearHashSet(Collection<E> initialElements) {
		this(initialElements, initialElements.size());
	}

	public LinearHashSet(Iterable<E> elements, int initialSize) {
		this(initialSize);
		this.addAll(elements);
	}

	private void init(int capacity) {
		fTable = new Object[capacity];
		fMask = capacity - 1;
		if (capacity >= MIN_HASHPREFIX_SIZE) {
			// Hash prefixes are only kept for capacities of at least MIN_HASHPREFIX_SIZE
			fHashPrefix = new byte[capacity];
		}
		else {
			fHashPrefix = null;
		}
	}

	private static int getCapacityFor(int size) {
		return MathUtil.roundToNextPowerOfTwo(size * 2);
	}

	/** returns idx or -1 if not in set */
	private int findElementByHash(Object element, int hash) {
		// Adds and shrinks keep at least half the slots empty, so this walk from the home slot,
		// wrapping at the end, reaches a null slot.
		int idx = hash & fMask;
		while (true) {
			if (fTable[idx] == null) {
				// Not in set
				return -1;
			}
			if ((fTable[idx] == element)
					|| (((fHashPrefix == null) || readPrefix(idx) == prefix(hash)) && fTable[idx].equals(element))) {
				return idx;
			}
			// No insert ever stepped past this slot, so the element cannot lie further along the
			// run.
			if (!isCollisionBitSet(idx)) {
				// Not in set
				return -1;
			}
			idx = increment(idx);
			continue;
		}
	}

	/**
	 * Top seven bits of the hash, 0 to 127; hash 0xFE000000 gives 127.
	 */
	private static byte prefix(int hash) {
		return (byte) (hash >>> 25);
	}

	private byte readPrefix(int idx) {
		Assert.assertNotNull(fHashPrefix);
		// Drops the collision bit: a stored byte 0xFF, which is prefix 127 with collision, reads
		// as 127.
		return (byte) ((fHashPrefix[idx] & 0xff) >> 1);
	}

	private void storePrefix(int index, int hash) {
		if (fHashPrefix == null) {
			return;
		}
		fHashPrefix[index] = (byte) (LinearHashSet.prefix(hash) << 1);
	}

	private int increment(int idx) {
		return ((idx + 1) & fMask);
	}

	@Override
	public boolean add(@CheckForNull E element) {
		Object elementSafe = ObjectUtil.wrapNull(element);
		int hash = hash(elementSafe);
		if (findElementByHash(elementSafe, hash) != -1) {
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
		if (findElementIndex(element) != -1) {
			return true;
		}
		return false;
	}

	/** returns idx or -1 if not in set */
	private int findElementIndex(E element) {
		Object elementSafe = ObjectUtil.wrapNull(element);
		int hash = hash(elementSafe);
		return findElementByHash(elementSafe, hash);
	}

	@Override
	@CheckForNull
	public E getContainedOrNull(E element) {
		int idx = findElementIndex(element);
		if (idx == -1) {
			return null;
		}
		return ObjectUtil.unwrapNull(fTable[idx]);
	}

	/** Same as removeContainedOrNull */
	@CheckForNull
	public E removeCurrentOrNull(E element) {
		return removeContainedOrNull(element);
	}

	/** Returns the removed element in unwrapped form, or null if not in set */
	@Override
	@CheckForNull
	public E removeContainedOrNull(E element) {
		int idx = findElementIndex(element);
		if (idx == -1) {
			return null;
		}
		E current = ObjectUtil.unwrapNull(fTable[idx]);
		removeIndex(idx);
		return current;
	}

	@Override
	public boolean remove(E element) {
		int idx = findElementIndex(element);
		if (idx == -1) {
			return false;
		}
		removeIndex(idx);
		return true;
	}

	/**
	 * An unmarked slot had nothing probe past it, so clearing it is enough; otherwise the run
	 * after it is reinserted. The shrink check sees the decremented size.
	 */
	private void removeIndex(int idx) {
		fTable[idx] = null;
		if (isCollisionBitSet(idx)) {
			plugHole(idx);
		}
		fSize--;
		checkEmptySpace();
	}

	public void clear() {
		if (fSize == 0) {
			return;
		}
		init(1);
		fSize = 0;
	}

	/**
	 * Reinserts each element of the following run, which may move it into the hole. It stops at an
	 * empty slot or after an element whose collision bit was clear.
	 */
	private void plugHole(int holeIdx) {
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
		if (fHashPrefix == null) {
			return true;
		}
		if ((fHashPrefix[idx] & 1) != 0) {
			return true;
		}
		return false;
	}

	private void ensureCapacityFor(int size) {
		if (fTable.length >= (size * 2)) {
			return;
		}
		buildHashTable(fTable, getCapacityFor(size));
	}

	/**
	 * Halves while the table exceeds five times the size; e.g. 64 slots holding 3: 64, 32 and 16
	 * exceed 15, so the new table has 8.
	 */
	private void checkEmptySpace() {
		if ((fTable.length > (fSize * 5)) && fTable.length >= 5) {
			int newCapacity = fTable.length;
			while ((newCapacity > (fSize * 5)) && newCapacity > 1) {
				newCapacity = newCapacity / 2;
			}
			buildHashTable(fTable, newCapacity);
		}
	}

	/**
	 * elements is the old table, still readable after init replaces fTable; collision bits are
	 * rebuilt from scratch.
	 */
	private void buildHashTable(Object[] elements, int tableSize) {
		Assert.assertTrue("Table size must be a power of two!", (tableSize & (tableSize - 1)) == 0);
		init(tableSize);
		for (Object element : elements) {
			if (element != null) {
				internalInsert(element, hash(element));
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
		// Takes the lowest occupied slot, so the result follows hash order, not insertion order.
		if (this.isEmpty()) {
			return null;
		}
		int i = 0;
		while (i < fTable.length) {
			if (fTable[i] != null) {
				return ObjectUtil.unwrapNull(fTable[i]);
			}
			i++;
		}
		return (E) fTable[i];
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
