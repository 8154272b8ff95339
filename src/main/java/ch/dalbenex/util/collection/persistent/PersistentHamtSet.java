/*
 * Implements an immutable hash set as a hash array mapped trie, in which each level of the tree
 * uses 4 bits of an element's strengthened hash code to choose one of up to 16 branches. A node is
 * one of three kinds: a SingleEntry holding one element, a CollisionEntry holding elements whose
 * strengthened hashes are identical, or a SubSetEntry holding a bitmap and a compact slot array
 * whose slots hold raw elements or nested entries. Adding or removing an element builds new nodes
 * along the path it takes and reuses unchanged subtrees, and it returns the same instance when
 * nothing changes. Equality and hashing come from an IIdentificator, which reaches every node
 * through the tree argument. Iteration walks the nodes depth-first through a chain of Cursor
 * objects.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.DefaultIdentificator;
import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.AbstractCollectionBuilder;
import ch.dalbenex.util.collection.AbstractUnOrderedCollection;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.ISet;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;

public class PersistentHamtSet<E> extends AbstractUnOrderedCollection<E> implements IPersistentUnOrderedSet<E> {
	
	/**
	 * The shift is done on a long so that 32 bits do not wrap, and the cast happens before the
	 * subtraction. For 4 bits, 16 - 1 gives 15 (0b1111). For 32 bits, the cast of 2^32 gives 0,
	 * and 0 - 1 gives -1, which has all bits set.
	 */
	public static int createBitMask(int numberOfBits) {
		return (int) (1L << numberOfBits) - 1;
	}
	
	/**
	 * The unsigned shift keeps a negative hash from sign-extending into the mask. For example, a
	 * hash of 0x1234ABCD with a shift of 4 and a mask of 15 gives 0x01234ABC & 0xF = 12.
	 */
	public static int getBitPosition(int hashCode, int requiredShift, int bitMask) {
		return (hashCode >>> requiredShift) & bitMask;
	}

	/**
	 * One shared empty set with a null root and the default identificator. A null root means empty
	 * throughout this class.
	 */
	private final static PersistentHamtSet<?> EMPTY = new PersistentHamtSet<>((IEntry<Object>) null);
	
	@SuppressWarnings("unchecked")
	public static <E> PersistentHamtSet<E> empty() {
		return (PersistentHamtSet<E>) EMPTY;
	}
	
	/**
	 * A custom identificator cannot use the shared EMPTY instance, so each call creates a new
	 * empty set.
	 */
	public static <E> PersistentHamtSet<E> empty(IIdentificator<? super E> identificator) {
		return new PersistentHamtSet<>(identificator, (IEntry<E>) null);
	}

	/**
	 * Trie node contract: hashCode is always the strengthened hash, and requiredShift is the
	 * number of hash bits already used by the nodes above. The mutators return the same node when
	 * nothing changes, and remove returns null when the node becomes empty. getElement and
	 * directElementCount expose a node's direct children for Cursor.
	 */
	static interface IEntry<E> {
		IEntry<E> addIfDifferent(PersistentHamtSet<E> tree, E key, int hashCode, int requiredShift);
		
		@CheckForNull
		E findElement(PersistentHamtSet<E> tree, E key, int hashCode, int requiredShift);
		
		IEntry<E> remove(PersistentHamtSet<E> tree, E key, int hashCode, int requiredShift);

		int recursiveElementCount();
		
		Object getElement(int i);
		
		int directElementCount();

	}
	
	public static class SingleEntry<E> implements IEntry<E> {

		private final E fElement;

		public SingleEntry(E element) {
			fElement = element;
		}

		public E getElement() {
			return fElement;
		}

		@Override
		public IEntry<E> addIfDifferent(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			// An equal element leaves the node unchanged. This check must come before the hash
			// comparison so that duplicates never become collisions.
			if (tree.keyEquals(element, fElement)) {
				return this;
			}
			int hc = tree.getStrengthedHashCode(fElement);
			if (hc == hashCode) {
				return new CollisionEntry<>(fElement, element);
			}
			// The split node replaces this leaf at the same level, so requiredShift is not
			// increased. If both hashes share the bits at this level, the second add pushes the
			// two elements one level deeper.
			IEntry<E> subSetEntry = new SubSetEntry<>();
			subSetEntry = subSetEntry.addIfDifferent(tree, fElement, hc, requiredShift);
			subSetEntry = subSetEntry.addIfDifferent(tree, element, hashCode, requiredShift);
			return subSetEntry;
		}

		@CheckForNull
		@Override
		public E findElement(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			int hc = tree.getStrengthedHashCode(fElement);
			// Comparing hashes first is a cheap rejection before the identificator's equality
			// check.
			if (hc != hashCode) {
				return null;
			}
			return tree.keyEquals(element, fElement) ? fElement : null;
		}

		@Override
		public IEntry<E> remove(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			// Returning null tells the parent that this leaf is now empty.
			return findElement(tree, element, hashCode, requiredShift) != null ? null : this;
		}

		@Override
		public int recursiveElementCount() {
			return directElementCount();
		}

		@Override
		public int directElementCount() {
			return 1;
		}

		@Override
		public Object getElement(int i) {
			return fElement;
		}
	}

	/**
	 * Leaf for elements whose strengthened hash codes are all equal, so fElements[0] stands in for
	 * the hash of the whole group. It holds at least two elements, because remove turns a
	 * two-element group into a SingleEntry.
	 */
	public static class CollisionEntry<E> implements IEntry<E> {

		private final E[] fElements;

		@SuppressWarnings("unchecked")
		public CollisionEntry(E element1, E element2) {
			this((E[]) new Object[] {element1, element2});
		}

		public CollisionEntry(E[] elements) {
			this.fElements = elements;
		}

		@CheckForNull
		@Override
		public E findElement(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			int hc = tree.getStrengthedHashCode(fElements[0]);
			if (hc != hashCode) {
				return null;
			}
			for (E entry : fElements) {
				if (tree.keyEquals(element, entry)) {
					return entry;
				}
			}
			return null;
		}

		@Override
		public IEntry<E> remove(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			int hc = tree.getStrengthedHashCode(fElements[0]);
			if (hc != hashCode) {
				return this;
			}
			// An element with a different hash cannot be in this group, so the check above returns
			// early.
			int keyCount = fElements.length;
			for (int i = 0; i < keyCount; i++) {
				if (tree.keyEquals(fElements[i], element)) {
					if (keyCount > 2) {
						return new CollisionEntry<>(CollectionUtil.removeArrayElement(fElements, i));
					}
					// With exactly two elements, 1 - i picks the survivor. For example, removing
					// index 0 keeps index 1.
					return new SingleEntry<>(fElements[1 - i]);
				}
			}
			return this;
		}

		@Override
		public int recursiveElementCount() {
			return directElementCount();
		}

		@Override
		public int directElementCount() {
			return fElements.length;
		}

		@Override
		public Object getElement(int i) {
			return fElements[i];
		}

		@Override
		public IEntry<E> addIfDifferent(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			int hc = tree.getStrengthedHashCode(fElements[0]);
			// A different hash means this group and the new element must be separated by hash
			// bits. The group is wrapped as the only branch of a new node at this same level, and
			// the new element is then added beside it or below it.
			if (hc != hashCode) {
				SubSetEntry<E> subSetEntry = new SubSetEntry<>(tree, this, hc, requiredShift);
				subSetEntry = subSetEntry.addIfDifferent(tree, element, hashCode, requiredShift);
				return subSetEntry;
			}
			int entryCount = fElements.length;
			for (int i = 0; i < entryCount; i++) {
				if (tree.keyEquals(fElements[i], element)) {
					return this;
				}
			}
			// The hash is already equal and no member equals the element, so the element joins the
			// group.
			return new CollisionEntry<>(CollectionUtil.appendArrayElement(fElements, element));
		}
	}

	/**
	 * Bit b of fUsedBranchesBitSet is set exactly when branch b is occupied, and fHashTable stores
	 * the occupied branches in ascending bit order. A branch's slot index is therefore the number
	 * of set bits below it. Each slot holds either a raw element or an IEntry. fFullSize caches
	 * the total number of elements below this node.
	 */
	public static class SubSetEntry<E> implements IEntry<E> {

		private final int fUsedBranchesBitSet;
		private final Object[] fHashTable;
		private final int fFullSize;

		/**
		 * Empty node used as the starting point when two colliding leaves are split.
		 */
		public SubSetEntry() {
			this(0, ObjectUtil.EMPTY_OBJECTS);
		}

		public SubSetEntry(PersistentHamtSet<E> tree, CollisionEntry<E> collisionEntry, int hashCode, int requiredShift) {
			// The collision group becomes the only branch, at the bit chosen by its hash at this
			// level.
			this(1 << getBitPosition(tree, hashCode, requiredShift), new Object[] { collisionEntry });
		}

		/**
		 * A raw element in a slot counts as one element.
		 */
		private static int getRecursiveElementCount(Object object) {
			if (object instanceof IEntry<?>) {
				return ((IEntry<?>) object).recursiveElementCount();
			}
			return 1;
		}

		private static int getBitPosition(PersistentHamtSet<?> tree, int hashCode, int requiredShift) {
			return PersistentHamtSet.getBitPosition(hashCode, requiredShift, tree.fBitMask);
		}

		/**
		 * fFullSize is computed once here from the children, so recursiveElementCount and size()
		 * never walk the tree.
		 */
		private SubSetEntry(int usedBranchesBitSet, Object[] hashTable) {
			fUsedBranchesBitSet = usedBranchesBitSet;
			fHashTable = hashTable;
			int fullSize = 0;
			for (int i = 0; i < hashTable.length; i++) {
				fullSize += getRecursiveElementCount(hashTable[i]);
			}
			fFullSize = fullSize;
		}

		@Override
		public SubSetEntry<E> addIfDifferent(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			final int branchesBitSet;
			final Object[] hashTable;
			int bitPosition = getBitPosition(tree, hashCode, requiredShift);
			// A negative index means the branch is free, and -index - 1 gives the slot position
			// that keeps the array ordered by branch.
			final int index = findArrayIndex(fUsedBranchesBitSet, bitPosition);
			if (index < 0) {
				hashTable = CollectionUtil.insertArrayElement(fHashTable, -index - 1, element);
				final int bitValue = 1 << bitPosition;
				branchesBitSet = fUsedBranchesBitSet | bitValue;
			} else {
				if (fHashTable[index] instanceof IEntry<?>) {
					@SuppressWarnings("unchecked")
					IEntry<E> oldEntry = (IEntry<E>) fHashTable[index];
					// Child nodes sit one level deeper, so they consume the next 4 bits.
					IEntry<E> newEntry = oldEntry.addIfDifferent(tree, element, hashCode, requiredShift + tree.fBitsPerLevel);
					// Returning this when the child is unchanged lets update() detect a no-op add
					// by identity.
					if (oldEntry == newEntry) {
						return this;
					}
					hashTable = CollectionUtil.replaceArrayElementOnCopy(fHashTable, index, newEntry);
					branchesBitSet = fUsedBranchesBitSet;
				} else {
					@SuppressWarnings("unchecked")
					E storedElement = (E) fHashTable[index];
					if (tree.keyEquals(element, storedElement)) {
						return this;
					}
					int storedElementHashCode = tree.getStrengthedHashCode(storedElement);
					final IEntry<E> newEntry;
					// Equal full hashes cannot be separated at any depth, so the two elements form
					// a collision group instead of a deeper node.
					if (storedElementHashCode == hashCode) {
						newEntry = new CollisionEntry<>(storedElement, element);
					} else {
						// The two elements share this level's bits, so they move into a new node
						// one level down. If they also share the next 4 bits, the recursion keeps
						// going deeper.
						IEntry<E> subSetEntry = new SubSetEntry<>();
						subSetEntry = subSetEntry.addIfDifferent(tree, storedElement, storedElementHashCode, requiredShift + tree.fBitsPerLevel);
						subSetEntry = subSetEntry.addIfDifferent(tree, element, hashCode, requiredShift + tree.fBitsPerLevel);
						newEntry = subSetEntry;
					}
					hashTable = CollectionUtil.replaceArrayElementOnCopy(fHashTable, index, newEntry);
					branchesBitSet = fUsedBranchesBitSet;
				}
			}
			return new SubSetEntry<>(branchesBitSet, hashTable);
		}

		
		@CheckForNull
		@Override
		public E findElement(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			int bitPosition = getBitPosition(tree, hashCode, requiredShift);
			int arrayIndex = findArrayIndex(fUsedBranchesBitSet, bitPosition);
			if (arrayIndex < 0) {
				// no branch is used at this bit position
				return null;
			}
			Object hashTableEntry = fHashTable[arrayIndex];
			if (hashTableEntry instanceof IEntry<?>) {
				@SuppressWarnings("unchecked")
				IEntry<E> returnEntry = (IEntry<E>) hashTableEntry;
				return returnEntry.findElement(tree, element, hashCode, requiredShift + tree.fBitsPerLevel);
			}
			@SuppressWarnings("unchecked")
			E localElement = (E) hashTableEntry;
			// The identity check skips hashing and equality when the caller passes the stored
			// instance.
			if (hashTableEntry == element) { // same instance
				return localElement;
			}
			// Comparing hashes first is a cheap rejection before keyEquals.
			int leafHc = tree.getStrengthedHashCode(localElement);
			if (leafHc != hashCode) {
				return null;
			}
			if (tree.keyEquals(localElement, element)) {
				return localElement;
			}
			return null;
		}

		@Override
		public IEntry<E> remove(PersistentHamtSet<E> tree, E element, int hashCode, int requiredShift) {
			int bitPosition = getBitPosition(tree, hashCode, requiredShift);
			
			int index = findArrayIndex(fUsedBranchesBitSet, bitPosition);
			if (index < 0) {
				return this;
			} 

			if (fHashTable[index] instanceof IEntry<?>) {
				@SuppressWarnings("unchecked")
				IEntry<E> oldEntry = (IEntry<E>) fHashTable[index];
				
				IEntry<E> newEntry = oldEntry.remove(tree, element, hashCode, requiredShift + tree.fBitsPerLevel);
				
				if (newEntry != null) {
					if (oldEntry == newEntry) {
						return this;
					}
					// A node with a single branch collapses into its child when that child is a
					// leaf. Leaves do not depend on the shift, so they can move up a level, but a
					// SubSetEntry's bit positions do depend on its depth, so it must stay nested.
					if (fHashTable.length == 1 && !(newEntry instanceof SubSetEntry)) {
						return newEntry;
					}
					final Object[] hashTable;
					// A SingleEntry in a slot is unwrapped to the raw element, matching how add
					// stores single elements.
					if (newEntry instanceof SingleEntry<?>) {
						hashTable = CollectionUtil.replaceArrayElementOnCopy(fHashTable, index, ((SingleEntry<?>) newEntry).getElement());
					} else {
						hashTable = CollectionUtil.replaceArrayElementOnCopy(fHashTable, index, newEntry);
					}
					return new SubSetEntry<>(fUsedBranchesBitSet, hashTable);
				} else {
					// newEntry == null
					if (fHashTable.length == 1) {
						return null;
					}
					// With two branches and one removed, the remaining sibling is pulled up when
					// it is a leaf. Because there are two slots, index is 0 or 1, and 1 - index
					// points to the sibling.
					if (fHashTable.length <= 2 && !(fHashTable[1 - index] instanceof SubSetEntry<?>)) {
						Object maybeEntry = fHashTable[1 - index];
						if (maybeEntry instanceof IEntry<?>) {
							@SuppressWarnings("unchecked")
							IEntry<E> remainingEntry = (IEntry<E>) maybeEntry;
							return remainingEntry;
						}
						@SuppressWarnings("unchecked")
						E singleRemainingElement = (E) maybeEntry;
						return new SingleEntry<>(singleRemainingElement);
					}
					Object[] hashTable = CollectionUtil.removeArrayElement(fHashTable, index);
					// The bit is known to be set because index is not negative, so XOR clears it.
					int usedBranchesBitSet = fUsedBranchesBitSet ^ (1 << bitPosition);
					return new SubSetEntry<>(usedBranchesBitSet, hashTable);
				}
			} else {
				// findElement at the same shift checks the raw slot, using the identity shortcut,
				// the hash and then equality.
				E existingElement = findElement(tree, element, hashCode, requiredShift);
				if (existingElement == null) {
					return this;
				}
				if (fHashTable.length == 1) {
					return null;
				}
				if (fHashTable.length <= 2 && !(fHashTable[1 - index] instanceof SubSetEntry<?>)) {
					Object maybeEntry = fHashTable[1 - index];
					if (maybeEntry instanceof IEntry<?>) {
						@SuppressWarnings("unchecked")
						IEntry<E> remainingEntry = (IEntry<E>) maybeEntry;
						return remainingEntry;
					}
					@SuppressWarnings("unchecked")
					E singleRemainingElement = (E) maybeEntry;
					return new SingleEntry<>(singleRemainingElement);
				}
				Object[] hashTable = CollectionUtil.removeArrayElement(fHashTable, index);
				int usedBranchesBitSet = fUsedBranchesBitSet ^ (1 << bitPosition);
				return new SubSetEntry<>(usedBranchesBitSet, hashTable);
			}
		}

		@Override
		public int recursiveElementCount() {
			return fFullSize;
		}

		@Override
		public int directElementCount() {
			return fHashTable.length;
		}

		@Override
		public Object getElement(int i) {
			return fHashTable[i];
		}

		/**
		 * Returns the slot index of an occupied branch, or -(insertion point) - 1 for a free one.
		 * For example, with bitSet 0b1011 and position 3, the bits below are 0b011, so the count
		 * is 2 and the index is 2. With position 2, the count is also 2 but the bit is clear, so
		 * the result is -3.
		 */
		public static int findArrayIndex(final int bitSet, final int bitPosition) {
			final int bitValue = 1 << bitPosition;
			final int bitCount = Integer.bitCount(bitSet & (bitValue - 1));
			if ((bitSet & bitValue) == 0) {
				return -bitCount - 1;
			}
			return bitCount;
		}

	}

	private static final long serialVersionUID = 1L;

	/**
	 * Four bits per level gives up to 16 branches per node, and fBitMask is 15 for this value.
	 */
	private final int fBitsPerLevel = 4;

	private final int fBitMask = createBitMask(fBitsPerLevel);

	/**
	 * Defines element equality and hashing for every node of this set. It is passed on unchanged
	 * to every set derived from this one.
	 */
	protected final IIdentificator<? super E> fIdentificator;

	/**
	 * Null when the set is empty. Otherwise it can be any node kind, including a SingleEntry for a
	 * one-element set.
	 */
	@CheckForNull
	final IEntry<E> fRootTable;
	
	private PersistentHamtSet(@CheckForNull IEntry<E> root) {
		this(DefaultIdentificator.instance(), root);
	}

	PersistentHamtSet(IIdentificator<? super E> identificator, @CheckForNull IEntry<E> root) {
		this.fIdentificator = identificator;
		this.fRootTable = root;
	}
	
	protected boolean keyEquals(@CheckForNull E obj1, @CheckForNull E obj2) {
		return fIdentificator.equals(obj1, obj2);
	}

	protected int getHashCode(@CheckForNull E obj) {
		return fIdentificator.hashCode(obj);
	}

	/**
	 * Every node compares these strengthened values, so every insert, lookup and removal must use
	 * this same function.
	 */
	protected int getStrengthedHashCode(@CheckForNull E obj) {
		return ObjectUtil.strengthenedHashcode(getHashCode(obj));
	}

	/**
	 * Null elements are rejected, because a null result means "not found".
	 */
	private Object getContainedElementOrNull(E element) {
		if (element == null) {
			throw new NullPointerException();
		}
		if (fRootTable == null) {
			return null;
		}
		int hashCode = getStrengthedHashCode(element);
		return fRootTable.findElement(this, element, hashCode, 0);
	}

	@CheckForNull
	private Cursor first(@CheckForNull IEntry<E> table) {
		if (table == null) {
			return null;
		}
		return new Cursor(null, table, 0).first();
	}

	/**
	 * An unchanged root returns the same set, so no-op updates allocate nothing.
	 */
	private PersistentHamtSet<E> update(IEntry<E> newRootTable) {
		if (fRootTable == newRootTable) {
			return this;
		}
		return new PersistentHamtSet<>(fIdentificator, newRootTable);
	}

	@Override
	public int size() {
		// The cached counts in each node make this constant time.
		return fRootTable == null ? 0 : fRootTable.recursiveElementCount();
	}

	@Override
	@CheckForNull
	public E getFirstOrNull() {
		if (fRootTable == null) {
			return null;
		}
		Iterator<E> iterator = this.iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		}
		return null;
	}

	@Override
	public Iterator<E> iterator() {
		// The cursor is null for an empty set, which hasNext reports as exhausted.
		final Cursor cursor = first(fRootTable);
		return new Iterator<E>(){ 
			private Cursor fCursor  =  cursor;
			@Override
			public E next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// The element is read before the cursor advances, because next() may move the same
				// cursor object.
				E element = fCursor.getElement();
				fCursor = fCursor.next();
				return element;
			}
			@Override
			public boolean hasNext() {
				if (fCursor != null) {
					return true;
				}
				return false;
			}
			@Override
			public void remove() {
				// The set is immutable, so removal through the iterator is rejected.
				throw new UnsupportedOperationException();
			}};
	}

	@Override
	public boolean contains(E element) {
		if (getContainedElementOrNull(element) != null) {
			return true;
		}
		return false;
	}

	@Override
	@CheckReturnValue
	public PersistentHamtSet<E> add(final E element) {
		if (element == null) {
			throw new NullPointerException();
		}
		if (fRootTable == null) {
			return this.update(new SingleEntry<>(element));
		}
		int hashCode = getStrengthedHashCode(element);
		return this.update(fRootTable.addIfDifferent(this, element, hashCode, 0));
	}

	@Override
	@CheckReturnValue
	public PersistentHamtSet<E> addAll(final Iterable<? extends E> elements) {
		// One root is threaded through all the inserts, and a single new set object is built at
		// the end.
		final Iterator<? extends E> itElements = elements.iterator();
		if (!itElements.hasNext()) {
			return this;
		}
		IEntry<E> newRoot = fRootTable;
		E element = itElements.next();
		if (newRoot == null) {
			newRoot = new SingleEntry<>(element);
		} else {
			int hashCode = getStrengthedHashCode(element);
			newRoot = newRoot.addIfDifferent(this, element, hashCode, 0);
		}
		while (itElements.hasNext()) {
			element = itElements.next();
			int hashCode = getStrengthedHashCode(element);
			newRoot = newRoot.addIfDifferent(this, element, hashCode, 0);
		}
		// If every element was already present, the root is unchanged and this set is returned.
		if (newRoot == fRootTable) {
			return this;
		}
		return new PersistentHamtSet<>(fIdentificator, newRoot);
	}

	@Override
	@CheckReturnValue
	public IPersistentUnOrderedSet<E> remove(E element) {
		if (element == null) {
			throw new NullPointerException();
		}
		if (fRootTable == null) {
			return this;
		}
		int hashCode = getStrengthedHashCode(element);
		IEntry<E> newRootTable = fRootTable.remove(this, element, hashCode, 0);
		// A null root means the last element was removed, so clear() supplies an empty set that
		// keeps the identificator.
		return newRootTable != null ? this.update(newRootTable) : clear();
	}

	@Override
	@CheckReturnValue
	public IPersistentUnOrderedSet<E> removeAll(Iterable<? extends E> elements) {
		if (fRootTable == null) {
			return this;
		}
		IEntry<E> newRootTable = fRootTable;
		for (E element : elements) {
			int hashCode = getStrengthedHashCode(element);
			newRootTable = newRootTable.remove(this, element, hashCode, 0);
			// Stops once the set is empty, because there is no node left to call remove on.
			if (newRootTable == null) {
				break;
			}
		}
		if (newRootTable == fRootTable) {
			return this;
		}
		return newRootTable != null ? (new PersistentHamtSet<>(fIdentificator, newRootTable)) : clear();
	}

	@Override
	@CheckForNull
	public E getContainedOrNull(E element) {
		if (element == null) {
			throw new NullPointerException();
		}
		if (fRootTable == null) {
			return null;
		}
		int hashCode = getStrengthedHashCode(element);
		return fRootTable.findElement(this, element, hashCode, 0);
	}

	@Override
	@CheckReturnValue
	public PersistentHamtSet<E> clear() {
		if (fRootTable == null) {
			return this;
		}
		// Keeps the identificator instead of returning the shared default EMPTY.
		return PersistentHamtSet.empty(fIdentificator);
	}

	/**
	 * Mutable wrapper that replaces its persistent set on each add. add reports a change by
	 * comparing sizes before and after.
	 */
	public static class Builder<E> extends AbstractCollectionBuilder<E, PersistentHamtSet<E>>   {
		private PersistentHamtSet<E> fSet;
		
		private Builder(PersistentHamtSet<E> emptySet) {
			fSet = emptySet;
		}
		@Override
		public boolean add(final E element) {
			final int oldSize = fSet.size();
			fSet = fSet.add(element);
			if (fSet.size() != oldSize) {
				return true;
			}
			return false;
		}
		@Override
		public PersistentHamtSet<E> createCollection() {
			final PersistentHamtSet<E> oldSet = fSet;
			// Resets the builder to an empty set with the same identificator, so it can build
			// another collection.
			fSet = fSet.clear();
			return oldSet;
		}
	}
	
	
	public static <E> Builder<E> buildHamtSet() {
		return new Builder<>(PersistentHamtSet.empty());
	}
	
	public static <E> Builder<E> buildHamtSet(IIdentificator<? super E> identificator) {
		return new Builder<>(PersistentHamtSet.empty(identificator));
	}


	/**
	 * Uses the default identificator, regardless of the equality rules of the source set.
	 */
	public static <E> PersistentHamtSet<E> of(Set<E> set) {
		return PersistentHamtSet.<E>empty().addAll(set);
	}

	public static <E> PersistentHamtSet<E> of(ISet<E> set) {
		return PersistentHamtSet.<E>empty().addAll(set);
	}

	
	/**
	 * Position inside one node, linked to the cursor of the node above it, so the chain records
	 * the path from the root. Cursor.next() moves fPosition in place and can return the same
	 * object, so a cursor cannot be reused after it advances.
	 */
	private class Cursor {
		@CheckForNull
		private final Cursor fParentPosition;
		private final IEntry<E> fParent;
		private int fPosition;

		public Cursor(Cursor parentPosition, IEntry<E> parent, int position) {
			this.fParentPosition = parentPosition;
			this.fParent = parent;
			this.fPosition = position;
		}

		public Cursor first() {
			// Descends through the first slots until it reaches a raw element. It relies on every
			// node reached being non-empty.
			Object element = fParent.getElement(0);
			if (element instanceof IEntry<?>) {
				@SuppressWarnings("unchecked")
				IEntry<E> entry = (IEntry<E>) element;
				return new Cursor(this, entry, 0).first();
			}
			return this;
		}

		public E getElement() {
			@SuppressWarnings("unchecked")
			E object = (E) fParent.getElement(fPosition);
			return object;
		}

		@CheckForNull
		public Cursor next() {
			int nextPosition = fPosition + 1;
			if (nextPosition < fParent.directElementCount()) {
				fPosition = nextPosition;
				Object element = fParent.getElement(nextPosition);
				if (element instanceof IEntry<?>) {
					@SuppressWarnings("unchecked")
					IEntry<E> entry = (IEntry<E>) element;
					return new Cursor(this, entry, 0).first();
				}
				return this;
			}
			// The root node is exhausted, so iteration ends.
			if (fParentPosition == null) {
				return null;
			}
			// This node is done, so the parent advances past the subtree it has just finished.
			return fParentPosition.next();
		}
	}

}
