/*
 * A persistent AVL tree keyed by Integer, in which every node also records the number of entries
 * in its subtree. It plugs into AbstractPersistentTreeMap through SizedTreeManager, which compares
 * keys by natural Integer order and creates EmptyTree leaves and SizedSubTree nodes. put and
 * remove walk down by comparison and return null when nothing changed. Otherwise they return a
 * rebuilt path whose nodes are passed through balance with the tree manager. Height and size are
 * fixed when a node is constructed, and checkInvariants recomputes both to verify them.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.Assert;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public class PersistentTreeList<E> extends AbstractPersistentTreeMap<Integer, E, PersistentTreeList.ISizedTree<E>> {
	private static final long serialVersionUID = 1;

	/**
	 * The leaf sentinel, with height 0 and size 0. Lookups miss, and the key, value and child
	 * accessors fail because a leaf has none.
	 */
	private static class EmptyTree<V> implements ISizedTree<V> {
		private static final long serialVersionUID = 1;

		@Override
		public boolean contains(Comparator<? super Integer> comparator, Integer aKey) {
			return false;
		}

		@Override
		@CheckForNull
		public Integer find(Comparator<? super Integer> comparator, Integer aKey) {
			return null;
		}

		@Override
		@CheckForNull
		public V get(Comparator<? super Integer> comparator, Integer aKey) {
			return null;
		}

		@Override
		public ISizedTree<V> put(ITreeManager<? super Integer, V, ISizedTree<V>> comparator, Integer key,
				V value) {
			// Inserting into a leaf builds a one-node tree that reuses this leaf as both of its
			// children.
			return comparator.createSubTree(this, this, key, value);
		}

		@Override
		@CheckForNull
		public ISizedTree<V> remove(ITreeManager<? super Integer, V, ISizedTree<V>> comparator, Integer aKey) {
			// Null means nothing changed, because the key is absent.
			return null;
		}

		@Override
		public V getValue() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public Integer getKey() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public ISizedTree<V> getMin() throws NoSuchElementException {
			throw new NoSuchElementException();
		}

		@Override
		public ISizedTree<V> getMax() throws NoSuchElementException {
			throw new NoSuchElementException();
		}

		@Override
		public int height() {
			return 0;
		}

		@Override
		public int getBalance() {
			return 0;
		}

		@Override
		public int checkInvariants(Comparator<? super Integer> comparator) {
			return 0;
		}

		@Override
		public ISizedTree<V> getLeft() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public ISizedTree<V> getRight() {
			throw Assert.fail("unexpected call");
		}

		@Override
		public boolean isLeaf() {
			return true;
		}

		@Override
		public int size() {
			return 0;
		}
	}

	/**
	 * Adds the subtree entry count to the common node contract.
	 */
	protected static interface ISizedTree<E> extends ISubTree<Integer, E, ISizedTree<E>> {
		public int size();
	}

	/**
	 * A node of the tree, as {@link PersistentTreeMap}'s, which also counts the entries of its subtree.
	 */
	private static class SizedSubTree<V> extends MapEntry<Integer, V> implements ISizedTree<V> {
		private static final long serialVersionUID = 1;

		private final ISizedTree<V> fLeft;
		private final ISizedTree<V> fRight;
		private final int fHeight;
		private final int fSize;

		SizedSubTree(ISizedTree<V> left, ISizedTree<V> right, Integer key, @CheckForNull V value) {
			super(key, value);
			fLeft = left;
			fRight = right;
			// Leaves have height 0, so a node with two leaf children has height 1.
			fHeight = 1 + Math.max(right.height(), left.height());
			// For example, a left subtree of size 2 and a leaf on the right give 1 + 2 + 0 = 3.
			fSize = 1 + left.size() + right.size();
		}

		@CheckForNull
		private ISizedTree<V> getNode(Comparator<? super Integer> comparator, Integer aKey) {
			final int cmp = comparator.compare(aKey, fKey);
			if (cmp == 0) {
				return this;
			}
			final ISizedTree<V> child = cmp < 0 ? fLeft : fRight;
			// Every non-leaf child is cast to SizedSubTree. createSubTree only ever builds that
			// type, so the cast holds for trees made through this class.
			return child.isLeaf() ? null : ((SizedSubTree<V>) child).getNode(comparator, aKey);
		}

		@Override
		public boolean contains(Comparator<? super Integer> comparator, Integer aKey) {
			return getNode(comparator, aKey) != null;
		}

		@Override
		@CheckForNull
		public Integer find(Comparator<? super Integer> comparator, Integer aKey) {
			final ISizedTree<V> node = getNode(comparator, aKey);
			return node == null ? null : node.getKey();
		}

		@Override
		@CheckForNull
		public V get(Comparator<? super Integer> comparator, Integer aKey) {
			final ISizedTree<V> node = getNode(comparator, aKey);
			return node == null ? null : node.getValue();
		}

		@Override
		@CheckForNull
		public ISizedTree<V> put(ITreeManager<? super Integer, V, ISizedTree<V>> treeManager, Integer aKey,
				@CheckForNull V aValue) {
			final int cmp = treeManager.compare(aKey, fKey);
			if (cmp == 0) {
				// The value is compared by reference. The same reference returns null so callers
				// keep the old root, while any other value builds a replacement node with the same
				// children.
				return fValue == aValue ? null : new SizedSubTree<V>(fLeft, fRight, aKey, aValue);
			}
			final ISizedTree<V> newSubTree = (cmp < 0 ? fLeft : fRight).put(treeManager, aKey, aValue);
			// Null from a child means no change, and it propagates up unchanged.
			if (newSubTree == null) {
				return null;
			}
			// Rebuilds this node around the new child through balance, which may restructure the
			// nodes and recompute their sizes.
			return cmp < 0 ? balance(treeManager, newSubTree, this, fRight) : balance(treeManager, fLeft, this, newSubTree);
		}

		@Override
		@CheckForNull
		public ISizedTree<V> remove(ITreeManager<? super Integer, V, ISizedTree<V>> treeManager, Integer aKey) {
			final int cmp = treeManager.compare(aKey, fKey);
			if (cmp == 0) {
				// With no right subtree, the left subtree, which may be a leaf, takes this node's
				// place.
				if (fRight.isLeaf()) {
					return fLeft;
				}
				// Otherwise the in-order successor, the minimum of the right subtree, replaces
				// this node after being removed from that subtree. The right subtree is non-empty,
				// so that removal cannot return null.
				final ISizedTree<V> successor = fRight.getMin();
				final ISizedTree<V> newRight = fRight.remove(treeManager, successor.getKey());
				Assert.assertNotNull(newRight);
				return balance(treeManager, fLeft, successor, newRight);
			}
			final ISizedTree<V> newSubTree = (cmp < 0 ? fLeft : fRight).remove(treeManager, aKey);
			// The key is absent below, so the whole tree is unchanged.
			if (newSubTree == null) {
				return null;
			}
			return cmp < 0 ? balance(treeManager, newSubTree, this, fRight) : balance(treeManager, fLeft, this, newSubTree);
		}

		@Override
		public ISizedTree<V> getLeft() {
			return fLeft;
		}

		@Override
		public ISizedTree<V> getRight() {
			return fRight;
		}

		@Override
		public ISizedTree<V> getMin() {
			return fLeft.isLeaf() ? this : fLeft.getMin();
		}

		@Override
		public ISizedTree<V> getMax() {
			return fRight.isLeaf() ? this : fRight.getMax();
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public int getBalance() {
			// Positive when the right side is taller.
			return fRight.height() - fLeft.height();
		}

		@Override
		public int height() {
			return fHeight;
		}

		@Override
		public int size() {
			return fSize;
		}

		@Override
		public int checkInvariants(Comparator<? super Integer> comparator) {
			// Checks children first, post-order. It verifies ordering only against the immediate
			// children, enforces a height difference of at most 1, recomputes size and height, and
			// returns the height.
			final int lh = fLeft.checkInvariants(comparator);
			final int rh = fRight.checkInvariants(comparator);
			if ((!fLeft.isLeaf()) && (comparator.compare(fLeft.getKey(), getKey()) >= 0)
					|| ((!fRight.isLeaf()) && comparator.compare(fRight.getKey(), getKey()) <= 0)) {
				throw Assert.fail("Binary tree violation");
			}
			if (Math.abs(lh - rh) > 1) {
				throw Assert.fail("Balance violation");
			}
			Assert.assertEquals(fSize, 1 + fLeft.size() + fRight.size());
			Assert.assertEquals(1 + Math.max(lh, rh), fHeight);
			return fHeight;
		}
	}

	private static class SizedTreeManager<E> implements ITreeManager<Integer, E, ISizedTree<E>> {
		@Override
		public int compare(Integer object1, Integer object2) {
			// A null key would throw NullPointerException here.
			return object1.compareTo(object2);
		}

		@Override
		public boolean equals(Integer object1, Integer object2) {
			return object1.equals(object2);
		}

		@Override
		public int hashCode(Integer object1) {
			return object1.hashCode();
		}

		@Override
		public ISizedTree<E> createEmptyTree() {
			return new EmptyTree<E>();
		}

		@Override
		public ISizedTree<E> createSubTree(ISizedTree<E> left, ISizedTree<E> right, Integer key, E value) {
			return new SizedSubTree<E>(left, right, key, value);
		}
	}

	public static <E> PersistentTreeList<E> emptyList() {
		// A fresh leaf, a size of 0 and a new natural-order manager.
		return new PersistentTreeList<E>(new EmptyTree<E>(), 0, new SizedTreeManager<E>());
	}

	protected PersistentTreeList(ISizedTree<E> root, int size,
			ITreeManager<? super Integer, E, ISizedTree<E>> treeManager) {
		super(root, size, treeManager);
	}

	@Override
	protected IPersistentMap<Integer, E> createTree(ISizedTree<E> root, int size) {
		// Passes the same tree manager on, so every derived version orders its keys alike.
		return new PersistentTreeList<E>(root, size, getTreeManager());
	}
}
