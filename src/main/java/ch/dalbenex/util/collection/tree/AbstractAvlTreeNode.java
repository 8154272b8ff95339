/*
 * Inner node of a mutable AVL tree, keyed through getKey and ordered by the comparator passed to
 * each call. Insert and remove recurse into the child that holds the key, store the child's
 * returned subtree root, then call balance, which rotates when the two sides differ in height by
 * two. Each call returns the root of its rebuilt subtree, so callers must always store that
 * result. Heights are cached in fHeight and refreshed by every child setter.
 */
package ch.dalbenex.util.collection.tree;

import ch.dalbenex.util.Assert;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public abstract class AbstractAvlTreeNode<K, V, N extends IImmutableAvlTreeNode<K, V, N> & IModifiableTreeNode<K, V, N>>
		implements IImmutableAvlTreeNode<K, V, N>, IModifiableTreeNode<K, V, N> {

	/**
	 * Cached height is one more than the taller child, with a leaf counting 0, so a node with two
	 * leaf children has height 1.
	 */
	protected int fHeight;

	protected N fLeft;

	protected N fRight;

	/**
	 * Both children must be non-null because their heights are read at once; a leaf sentinel
	 * stands for an empty side.
	 */
	public AbstractAvlTreeNode(final N aLeft, final N aRight) {
		fLeft = aLeft;
		fRight = aRight;
		calcHeight();
	}

	private void calcHeight() {
		fHeight = Math.max(fLeft.getHeight(), fRight.getHeight()) + 1;
	}

	@Override
	public N getLeft() {
		return fLeft;
	}

	@Override
	public void setLeft(final N aLeft) {
		fLeft = aLeft;
		calcHeight();

	}

	@Override
	public N getRight() {
		return fRight;
	}

	@Override
	public void setRight(final N aRight) {
		fRight = aRight;
		calcHeight();
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public int getHeight() {
		return fHeight;
	}

	@Override
	public int getBalance() {
		return fRight.getHeight() - fLeft.getHeight();
	}

	@Override
	public N get(final Comparator<? super K> aComparator, final K aKey) {
		final int cmp = aComparator.compare(aKey, getKey());
		if (cmp < 0) {
			return fLeft.get(aComparator, aKey);
		}
		if (cmp > 0) {
			return fRight.get(aComparator, aKey);
		}
		return self();
	}

	public static <K, V, N extends IImmutableAvlTreeNode<K, V, N> & IModifiableTreeNode<K, V, N>> N balance(
			final N aLeft, final N aTop, final N aRight) {
		// Example: left height 1 and right height 3 give 2. If the right child leans right
		// (balance 1), one left rotation fixes it; if it leans left (-1), a right-left double
		// rotation is needed. A value from -1 to 1 returns aTop unchanged.
		final int balance = aRight.getHeight() - aLeft.getHeight();

		// right subtree is two levels higher
		if (balance == 2) {
			if (aRight.getBalance() == 1) {
				return rotateLeft(aTop, aRight);
			}
			if (aRight.getBalance() == -1) {
				return doubleRotateLeft(aTop, aRight);
			}
			if (aRight.getBalance() == 0) {
				Assert.assertEquals(0, aLeft.getBalance());
				return rotateLeft(aTop, aRight);
			}
			throw Assert.fail("unexpected balance: " + aRight.getBalance());
		}

		// left subtree is two levels higher
		if (balance == -2) {
			if (aLeft.getBalance() == -1) {
				return rotateRight(aLeft, aTop);
			}
			if (aLeft.getBalance() == 1) {
				return doubleRotateRight(aLeft, aTop);
			}
			if (aLeft.getBalance() == 0) {
				Assert.assertEquals(0, aRight.getBalance());
				return rotateRight(aLeft, aTop);
			}
			throw Assert.fail("unexpected balance: " + aLeft.getBalance());
		}

		return aTop;
	}

	/**
	 * Right-left double rotation: the left child of aRight becomes the new subtree root.
	 */
	private static <K, V, T extends IImmutableAvlTreeNode<K, V, T> & IModifiableTreeNode<K, V, T>> T doubleRotateLeft(
			final T aTop, final T aRight) {
		final T rightLeft = aRight.getLeft();

		// Each setter recomputes its node's height from its children, so the lower nodes aTop and
		// aRight are relinked first and rightLeft last, when their heights are already current.
		aTop.setRight(rightLeft.getLeft());
		aRight.setLeft(rightLeft.getRight());
		rightLeft.setLeft(aTop);
		rightLeft.setRight(aRight);
		return rightLeft;
	}

	/**
	 * Left-right double rotation: the right child of aLeft becomes the new subtree root.
	 */
	private static <K, V, T extends IImmutableAvlTreeNode<K, V, T> & IModifiableTreeNode<K, V, T>> T doubleRotateRight(
			final T aLeft, final T aTop) {
		final T leftRight = aLeft.getRight();

		aTop.setLeft(leftRight.getRight());
		aLeft.setRight(leftRight.getLeft());
		leftRight.setLeft(aLeft);
		leftRight.setRight(aTop);
		return leftRight;

	}

	/**
	 * Single left rotation: aRight becomes the new subtree root.
	 */
	private static <K, V, T extends IImmutableAvlTreeNode<K, V, T> & IModifiableTreeNode<K, V, T>> T rotateLeft(
			final T aTop, final T aRight) {
		// aTop's new height must be set before it becomes aRight's child, because aRight.setLeft
		// reads it.
		aTop.setRight(aRight.getLeft());
		aRight.setLeft(aTop);
		return aRight;
	}

	/**
	 * Single right rotation: aLeft becomes the new subtree root.
	 */
	private static <K, V, T extends IImmutableAvlTreeNode<K, V, T> & IModifiableTreeNode<K, V, T>> T rotateRight(
			final T aLeft, final T aTop) {
		aTop.setLeft(aLeft.getRight());
		aLeft.setRight(aTop);
		return aLeft;

	}

	@Override
	public N insertNode(final Comparator<? super K> aComparator, final K aKey, final N aNode) {

		final int cmp = aComparator.compare(aKey, getKey());

		// A key equal to this node's key goes into the left subtree.
		if (cmp <= 0) {
			final N newSubTree = fLeft.insertNode(aComparator, aKey, aNode);
			setLeft(newSubTree);
			return balance(newSubTree, self(), fRight);
		}
		final N newSubTree = fRight.insertNode(aComparator, aKey, aNode);
		setRight(newSubTree);
		return balance(fLeft, self(), newSubTree);
	}

	protected abstract N self();

	@Override
	@CheckForNull
	public N removeNode(final Comparator<? super K> aComparator, final K aKey, final N aNode) {
		final int cmp = aComparator.compare(aKey, getKey());
		if (cmp < 0) {
			final N newSubTree = fLeft.removeNode(aComparator, aKey, aNode);
			setLeft(newSubTree);
			return balance(newSubTree, self(), fRight);
		}
		if (cmp > 0) {
			final N newSubTree = fRight.removeNode(aComparator, aKey, aNode);
			setRight(newSubTree);
			return balance(fLeft, self(), newSubTree);
		}
		// A matching key is not enough: the node is compared by identity, and a different node
		// with an equal key ends the search with NoSuchElementException.
		if (aNode != this) {
			throw new NoSuchElementException();
		}
		// With no right subtree, the left subtree replaces this node directly.
		if (fRight.isLeaf()) {
			return fLeft;
		}
		// Otherwise the node TreeUtil.getMinNode gives from the right subtree is removed there and
		// takes this node's place, adopting both remaining subtrees before the new root is
		// rebalanced.
		final N successor = TreeUtil.getMinNode(fRight);
		final N newRight = fRight.removeNode(aComparator, successor.getKey(), successor);
		successor.setLeft(fLeft);
		successor.setRight(newRight);
		return balance(fLeft, successor, newRight);
	}
}
