/*
 * Node of an AVL tree keyed by position instead of a stored key. Each node caches its subtree size
 * and height, and the size of its left subtree is its index within its own subtree. Get, insert
 * and remove turn the index into a child-relative one on the way down and reuse
 * AbstractAvlTreeNode.balance on the way up. Children point back to their parent through links set
 * in the constructor and the child setters. revalidate is a hook called after each change, and it
 * does nothing here.
 */
package ch.dalbenex.util.collection.tree;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public class AbstractIndexTreeNode<V> implements IIndexTreeNode<V> {

	/**
	 * Shared by all nodes; getIndex, and so getKey, ask it for this node's position.
	 */
	private static final IndexTreeNodeIndexCalculator INDEX_CALCULATOR = new IndexTreeNodeIndexCalculator();

	private int fSubTreeSize;

	private int fHeight;

	private IIndexTreeNode<V> fLeft;

	private IIndexTreeNode<V> fRight;

	private V fValue;

	@CheckForNull
	private IIndexTreeNode<V> fParent = null;

	protected AbstractIndexTreeNode(final IIndexTreeNode<V> aLeft, final IIndexTreeNode<V> aRight, final V aValue) {
		fLeft = aLeft;
		fRight = aRight;
		fValue = aValue;
		calculateSizeAndHeight();
		aLeft.setParent(this);
		aRight.setParent(this);
	}

	private void calculateSizeAndHeight() {
		fSubTreeSize = fLeft.getSubTreeSize() + fRight.getSubTreeSize() + 1;
		fHeight = Math.max(fLeft.getHeight(), fRight.getHeight()) + 1;
	}

	@Override
	public int getSubTreeSize() {
		return fSubTreeSize;
	}

	@Override
	@CheckForNull
	public IIndexTreeNode<V> getParent() {
		return fParent;
	}

	@Override
	public int getIndex() {
		return INDEX_CALCULATOR.getIndex(this);
	}

	public int getNodeCount() {
		return getSubTreeSize();
	}

	@Override
	public IIndexTreeNode<V> insertNode(final Comparator<? super Integer> aComparator, final Integer aKey,
			final IIndexTreeNode<V> aNode) {
		// The left subtree holds the positions before this node, so its size is this node's
		// relative index. Example: with left size 3, key 5 goes right as 5 - 3 - 1 = 1.
		final int myRelativeIndex = getLeft().getSubTreeSize();
		final int cmp = aComparator.compare(aKey, myRelativeIndex);
		// An index equal to this node's index descends left, so the new node ends up just before
		// this one.
		if (cmp <= 0) {
			final IIndexTreeNode<V> newSubTree = fLeft.insertNode(aComparator, aKey, aNode);
			setLeft(newSubTree);
			return AbstractAvlTreeNode.balance(newSubTree, this, fRight);
		}
		final IIndexTreeNode<V> newSubTree = fRight.insertNode(aComparator, aKey - myRelativeIndex - 1, aNode);
		setRight(newSubTree);
		revalidate();
		return AbstractAvlTreeNode.balance(fLeft, self(), newSubTree);
	}

	@Override
	public IIndexTreeNode<V> get(final Comparator<? super Integer> aComparator, final Integer aKey) {
		final int myRelativeIndex = getLeft().getSubTreeSize();
		final int cmp = aComparator.compare(aKey, myRelativeIndex);
		if (cmp < 0) {
			return fLeft.get(aComparator, aKey);
		}
		if (cmp > 0) {
			return fRight.get(aComparator, aKey - myRelativeIndex - 1);
		}
		return self();
	}

	@Override
	public IIndexTreeNode<V> removeNode(final Comparator<? super Integer> aComparator, final Integer aKey,
			final IIndexTreeNode<V> aNode) {
		final int myRelativeIndex = getLeft().getSubTreeSize();
		final int cmp = aComparator.compare(aKey, myRelativeIndex);
		if (cmp < 0) {
			final IIndexTreeNode<V> newSubTree = fLeft.removeNode(aComparator, aKey, aNode);
			setLeft(newSubTree);
			revalidate();
			return AbstractAvlTreeNode.balance(newSubTree, self(), fRight);
		}
		if (cmp > 0) {
			final IIndexTreeNode<V> newSubTree = fRight.removeNode(aComparator, aKey - myRelativeIndex - 1, aNode);
			setRight(newSubTree);
			revalidate();
			return AbstractAvlTreeNode.balance(fLeft, self(), newSubTree);
		}
		// The node found at the index must be the very node passed in.
		if (this != aNode) {
			throw new NoSuchElementException();
		}
		if (fRight.isLeaf()) {
			return fLeft;
		}
		final IIndexTreeNode<V> successor = TreeUtil.getMinNode(fRight);
		// Index 0 in the right subtree is its first node, the same one getMinNode returned, so
		// that node is taken out and moved up to replace this node.
		final IIndexTreeNode<V> newRight = fRight.removeNode(aComparator, 0, successor);
		successor.setLeft(fLeft);
		successor.setRight(newRight);
		revalidate();
		return AbstractAvlTreeNode.balance(fLeft, successor, newRight);
	}

	private IIndexTreeNode<V> self() {
		return this;
	}

	@Override
	public Integer getKey() {
		return getIndex();
	}

	/**
	 * Parent links are set by whichever node adopts this one, so a node moved during a rotation
	 * gets its new parent through setLeft or setRight.
	 */
	@Override
	public void setParent(final IIndexTreeNode<V> aParent) {
		fParent = aParent;
		revalidate();
	}

	@Override
	public V setValue(final V aValue) {
		final V oldValue = fValue;
		fValue = aValue;
		revalidate();
		return oldValue;
	}

	@Override
	public void revalidate() {
		// Do nothing
	}

	@Override
	public V getValue() {
		return fValue;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public IIndexTreeNode<V> getLeft() {
		return fLeft;
	}

	@Override
	public IIndexTreeNode<V> getRight() {
		return fRight;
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
	public void setLeft(final IIndexTreeNode<V> aLeft) {
		// Size and height are recomputed after the link changes; ancestors are refreshed through
		// their own setters as the recursion unwinds.
		fLeft = aLeft;
		aLeft.setParent(this);
		calculateSizeAndHeight();
		revalidate();
	}

	@Override
	public void setRight(final IIndexTreeNode<V> aRight) {
		fRight = aRight;
		aRight.setParent(this);
		calculateSizeAndHeight();
		revalidate();
	}

}
