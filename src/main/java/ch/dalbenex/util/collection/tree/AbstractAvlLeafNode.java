/*
 * Sentinel for an empty subtree in an AVL tree: height and balance 0, no key, value or children,
 * and a lookup that finds nothing. Inserting into it returns the new node with this sentinel on
 * both sides, which is how every insertion path ends.
 */
package ch.dalbenex.util.collection.tree;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public abstract class AbstractAvlLeafNode<K, V, N extends IImmutableAvlTreeNode<K, V, N> & IModifiableTreeNode<K, V, N>>
		implements IImmutableAvlTreeNode<K, V, N>, IModifiableTreeNode<K, V, N> {

	@Override
	public int getBalance() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public N getLeft() {
		throw new UnsupportedOperationException();
	}

	@Override
	public N getRight() {
		throw new UnsupportedOperationException();
	}

	@Override
	@CheckForNull
	public N get(final Comparator<? super K> aComparator, final K aKey) {
		return null;
	}

	@Override
	public K getKey() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public V getValue() {
		throw new UnsupportedOperationException();
	}

	@Override
	public V setValue(final V aValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The new node becomes the root of the subtree that this sentinel stood for, and the caller
	 * stores the returned node in place of the leaf.
	 */
	@Override
	public N insertNode(final Comparator<? super K> aComparator, final K aKey, final N aNode) {
		aNode.setLeft(self());
		aNode.setRight(self());
		return aNode;
	}

	protected abstract N self();

	@Override
	public N removeNode(final Comparator<? super K> aComparator, final K aKey, final N aNode) {
		// A removal that descends this far has found no node with the key.
		throw new NoSuchElementException();
	}

	@Override
	public void setLeft(final N aLeft) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRight(final N aRight) {
		throw new UnsupportedOperationException();
	}

}
