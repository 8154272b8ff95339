/*
 * A sorted persistent map stored as an AVL tree. SubTree nodes carry a key, a value, two children
 * and a cached height, and EmptyTree acts as the leaf sentinel. ComparatorIdentificatorTreeManager
 * wraps a comparator, orders keys with it, and creates both kinds of node. put and remove return
 * null when the tree is unchanged, or a new root in which every node on the changed path is
 * rebuilt through balance. empty orders Comparable keys with DefaultComparator, and emptyMap
 * accepts any comparator. createTree carries the same manager into each new version.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ComparatorIdentificator;
import ch.dalbenex.util.DefaultComparator;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public class PersistentTreeMap<K, V> extends AbstractPersistentTreeMap<K, V, PersistentTreeMap.ILocalSubTree<K, V>> {
	private static final long serialVersionUID = 1;

	/**
	 * Gets the comparator from ComparatorIdentificator and adds node creation for this tree.
	 */
	private static class ComparatorIdentificatorTreeManager<K, V> extends ComparatorIdentificator<K>
			implements
				ITreeManager<K, V, ILocalSubTree<K, V>> {
		public ComparatorIdentificatorTreeManager(Comparator<? super K> comparator) {
			super(comparator);
		}

		@Override
		public int compare(K key1, K key2) {
			return fComparator.compare(key1, key2);
		}

		@Override
		public ILocalSubTree<K, V> createEmptyTree() {
			return new EmptyTree<K, V>();
		}

		@Override
		public ILocalSubTree<K, V> createSubTree(ILocalSubTree<K, V> left, ILocalSubTree<K, V> right, K key,
				V value) {
			return new SubTree<K, V>(left, right, key, value);
		}
	}

	/**
	 * The leaf sentinel. Lookups miss, put creates a node, and the key, value and child accessors
	 * fail because a leaf has none.
	 */
	private static class EmptyTree<K, V> implements ILocalSubTree<K, V> {
		private static final long serialVersionUID = 1;

		@CheckForNull
		@Override
		public V get(Comparator<? super K> comparator, K aKey) {
			return null;
		}

		@CheckForNull
		@Override
		public K find(Comparator<? super K> comparator, K aKey) {
			return null;
		}

		@Override
		public ILocalSubTree<K, V> put(ITreeManager<? super K, V, ILocalSubTree<K, V>> treeManager, K key,
				V value) {
			// Builds a one-node tree of height 1, with this leaf as both of its children.
			return treeManager.createSubTree(this, this, key, value);
		}

		@CheckForNull
		@Override
		public ILocalSubTree<K, V> remove(ITreeManager<? super K, V, ILocalSubTree<K, V>> comparator, K aKey) {
			// Null means nothing changed, because the key is absent.
			return null;
		}

		@Override
		public K getKey() {
			throw Assert.fail("unexpected condition");
		}

		@Override
		public V getValue() {
			throw Assert.fail("unexpected condition");
		}

		@Override
		public ILocalSubTree<K, V> getLeft() {
			throw Assert.fail("unexpected condition");
		}

		@Override
		public ILocalSubTree<K, V> getRight() {
			throw Assert.fail("unexpected condition");
		}

		@Override
		public ILocalSubTree<K, V> getMax() {
			throw new NoSuchElementException();
		}

		@Override
		public ILocalSubTree<K, V> getMin() {
			throw new NoSuchElementException();
		}

		@Override
		public boolean isLeaf() {
			return true;
		}

		@Override
		public String toString() {
			// Leaves print as nothing, so a single node with key 5 prints "[,5,]".
			return "";
		}

		@Override
		public int height() {
			return 0;
		}

		@Override
		public int checkInvariants(Comparator<? super K> comparator) {
			return 0;
		}

		@Override
		public int getBalance() {
			return 0;
		}

		@Override
		public boolean contains(Comparator<? super K> comparator, K aKey) {
			return false;
		}
	}

	/**
	 * Fixes the self type of the node contract for this map.
	 */
	protected static interface ILocalSubTree<K, V> extends ISubTree<K, V, ILocalSubTree<K, V>> {
	}

	private static class SubTree<K, V> extends MapEntry<K, V> implements ILocalSubTree<K, V> {
		private static final long serialVersionUID = 1;

		private final ILocalSubTree<K, V> fLeft;
		private final ILocalSubTree<K, V> fRight;
		private final int fHeight;

		SubTree(ILocalSubTree<K, V> left, ILocalSubTree<K, V> right, K key, @CheckForNull V value) {
			super(key, value);
			this.fLeft = left;
			this.fRight = right;
			// Leaves have height 0, so each node is one taller than its taller child.
			this.fHeight = 1 + Math.max(right.height(), left.height());
		}

		@CheckForNull
		@Override
		public ILocalSubTree<K, V> put(ITreeManager<? super K, V, ILocalSubTree<K, V>> comparator, K aKey,
				@CheckForNull V aValue) {
			// The parameter named comparator is the tree manager, which also builds nodes during
			// balance.
			final int cmp = comparator.compare(aKey, this.fKey);
			if (cmp < 0) {
				final ILocalSubTree<K, V> newSubTree = fLeft.put(comparator, aKey, aValue);
				if (newSubTree == null) {
					return null;
				}
				return balance(comparator, newSubTree, this, fRight);
			} else if (cmp > 0) {
				final ILocalSubTree<K, V> newSubTree = fRight.put(comparator, aKey, aValue);
				if (newSubTree == null) {
					return null;
				}
				return balance(comparator, fLeft, this, newSubTree);
			} else {
				// The value is compared by reference. The same reference returns null so callers
				// keep the old root, while any other value builds a replacement node with the same
				// children.
				if (this.fValue == aValue) {
					return null;
				}
				return new SubTree<K, V>(this.fLeft, this.fRight, aKey, aValue);
			}
		}

		@CheckForNull
		@Override
		public V get(Comparator<? super K> comparator, K aKey) {
			final int cmp = comparator.compare(aKey, this.fKey);
			if (cmp < 0) {
				// An absent key ends at a leaf and returns null. A stored null value also returns
				// null, so contains is what tells the two apart.
				return fLeft.get(comparator, aKey);
			} else if (cmp > 0) {
				return fRight.get(comparator, aKey);
			} else {
				return this.fValue;
			}
		}

		@CheckForNull
		@Override
		public K find(Comparator<? super K> comparator, K aKey) {
			final int cmp = comparator.compare(aKey, this.fKey);
			if (cmp < 0) {
				return fLeft.find(comparator, aKey);
			} else if (cmp > 0) {
				return fRight.find(comparator, aKey);
			} else {
				// Returns the stored key instance, which may differ from aKey even though the two
				// compare as equal.
				return this.fKey;
			}
		}

		@Override
		public boolean contains(Comparator<? super K> comparator, K aKey) {
			final int cmp = comparator.compare(aKey, this.fKey);
			if (cmp < 0) {
				return fLeft.contains(comparator, aKey);
			} else if (cmp > 0) {
				return fRight.contains(comparator, aKey);
			} else {
				return true;
			}
		}

		@CheckForNull
		@Override
		public ILocalSubTree<K, V> remove(ITreeManager<? super K, V, ILocalSubTree<K, V>> comparator, K aKey) {
			final int cmp = comparator.compare(aKey, this.fKey);
			if (cmp < 0) {
				final ILocalSubTree<K, V> newSubTree = fLeft.remove(comparator, aKey);
				if (newSubTree == null) {
					return null;
				}
				return balance(comparator, newSubTree, this, fRight);
			} else if (cmp > 0) {
				final ILocalSubTree<K, V> newSubTree = fRight.remove(comparator, aKey);
				if (newSubTree == null) {
					return null;
				}
				return balance(comparator, fLeft, this, newSubTree);
			} else {
				// With no right subtree, the left subtree, which may be a leaf, takes this node's
				// place.
				if (this.fRight.isLeaf()) {
					return this.fLeft;
				}
				// Otherwise the minimum of the right subtree becomes this node's replacement after
				// being removed from that subtree. The right subtree is non-empty, so that removal
				// cannot return null.
				final ILocalSubTree<K, V> successor = this.fRight.getMin();
				final ILocalSubTree<K, V> newRight = this.fRight.remove(comparator, successor.getKey());
				Assert.assertNotNull(newRight);
				return balance(comparator, fLeft, successor, newRight);
			}
		}

		@Override
		public ILocalSubTree<K, V> getLeft() {
			return this.fLeft;
		}

		@Override
		public ILocalSubTree<K, V> getRight() {
			return this.fRight;
		}

		@Override
		public ILocalSubTree<K, V> getMax() {
			if (fRight.isLeaf()) {
				return this;
			}
			return this.fRight.getMax();
		}

		@Override
		public ILocalSubTree<K, V> getMin() {
			if (fLeft.isLeaf()) {
				return this;
			}
			return this.fLeft.getMin();
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public int getBalance() {
			return this.fRight.height() - this.fLeft.height();
		}

		@Override
		public String toString() {
			// Prints the tree in order with brackets. For example, root 2 with children 1 and 3
			// prints "[[,1,],2,[,3,]]".
			return new StringBuilder("[").append(this.fLeft).append(",").append(this.fKey).append(",").append(this.fRight)
					.append("]").toString();
		}

		@Override
		public int height() {
			return this.fHeight;
		}

		@Override
		public int checkInvariants(Comparator<? super K> comparator) {
			final int lh = fLeft.checkInvariants(comparator);
			final int rh = fRight.checkInvariants(comparator);
			// Ordering is checked only against the immediate children, not the whole subtree.
			if ((!fLeft.isLeaf()) && (comparator.compare(fLeft.getKey(), getKey()) >= 0)
					|| ((!fRight.isLeaf()) && comparator.compare(fRight.getKey(), getKey()) <= 0)) {
				throw Assert.fail("Binary tree violation");
			}
			if (Math.abs(lh - rh) > 1) {
				throw Assert.fail("Balance violation");
			}
			final int rootHeight = 1 + Math.max(lh, rh);
			Assert.assertEquals(rootHeight, this.fHeight);
			return this.fHeight;
		}
	}

	public static <K extends Comparable<K>, V> IPersistentMap<K, V> empty() {
		// Orders Comparable keys with DefaultComparator.
		return emptyMap(DefaultComparator.instance());
	}

	public static <K, V> IPersistentMap<K, V> emptyMap(Comparator<? super K> comparator) {
		return emptyMap(new ComparatorIdentificatorTreeManager<K, V>(comparator));
	}

	protected static <K, V> IPersistentMap<K, V> emptyMap(ITreeManager<? super K, V, ILocalSubTree<K, V>> treeManager) {
		// Starts with a fresh leaf and a size of 0.
		return new PersistentTreeMap<K, V>(treeManager, new EmptyTree<K, V>(), 0);
	}

	protected PersistentTreeMap(ITreeManager<? super K, V, ILocalSubTree<K, V>> treeManager, ILocalSubTree<K, V> root,
			int size) {
		super(root, size, treeManager);
	}

	@Override
	protected IPersistentMap<K, V> createTree(ILocalSubTree<K, V> root, int size) {
		return new PersistentTreeMap<K, V>(getTreeManager(), root, size);
	}
}
