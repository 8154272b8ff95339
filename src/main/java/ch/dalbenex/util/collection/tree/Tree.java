/*
 * Keeps key-value pairs in an AVL search tree ordered by the given comparator, with one node per
 * key. Each insert or remove replaces the root with the node that the old root's insertNode or
 * removeNode returns, because rebalancing can bring a different node to the top. A separate
 * counter tracks the size. The factory supplies new nodes and empty leaves, and it receives
 * removed nodes through deleteNode.
 */
package ch.dalbenex.util.collection.tree;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * A modifiable self-balancing (AVL) search tree whose nodes are made by an {@link ITreeNodeFactory}. Each key is held once.
 */
@NotThreadSafe
public class Tree<K, V, N extends IImmutableAvlTreeNode<K, V, N> & IModifiableTreeNode<K, V, N>>
		implements IModifiableTree<K, V, N> {

	protected final Comparator<? super K> fComparator;

	protected final ITreeNodeFactory<K, V, N> fTreeNodeFactory;

	/**
	 * Never null: an empty tree is a leaf from the factory, so lookups and the min/max checks can
	 * call it directly.
	 */
	protected N fRoot;

	/**
	 * Counts entries apart from the nodes; only put, removeNode and clear change it.
	 */
	protected int fSize = 0;

	public Tree(final Comparator<? super K> aComparator, final ITreeNodeFactory<K, V, N> aTreeNodeFactory) {
		fComparator = aComparator;
		fTreeNodeFactory = aTreeNodeFactory;
		fRoot = aTreeNodeFactory.createLeaf();
	}

	@Override
	@CheckForNull
	public N getNode(final K aKey) {
		return fRoot.get(fComparator, aKey);
	}

	@Override
	@CheckForNull
	public V get(final K aKey) {
		final N node = getNode(aKey);
		return node == null ? null : node.getValue();
	}

	@Override
	@CheckForNull
	public V put(final K aKey, final V aValue) {
		// An existing key keeps its node and only its value changes, so the size and the tree
		// shape stay as they are.
		final N node = getNode(aKey);
		if (node != null) {
			return node.setValue(aValue);
		}
		// Insertion may rebalance, so the returned subtree becomes the new root.
		fRoot = fRoot.insertNode(fComparator, aKey, fTreeNodeFactory.createNode(aKey, aValue));
		fSize++;
		return null;
	}

	@Override
	@CheckForNull
	public V remove(final K aKey) {
		final N node = getNode(aKey);
		if (node == null) {
			return null;
		}
		final V value = node.getValue();
		removeNode(node);
		return value;
	}

	@Override
	public void removeNode(final N aNode) throws NoSuchElementException {
		// The node's own key guides the descent. The factory gets the node only after it has been
		// unlinked and counted out.
		fRoot = fRoot.removeNode(fComparator, aNode.getKey(), aNode);
		fSize--;
		fTreeNodeFactory.deleteNode(aNode);
	}

	@Override
	@CheckForNull
	public N getMinNode() {
		// An empty tree is a single leaf, so null is returned instead of searching it.
		return fRoot.isLeaf() ? null : TreeUtil.getMinNode(fRoot);
	}

	@Override
	@CheckForNull
	public N getMaxNode() {
		return fRoot.isLeaf() ? null : TreeUtil.getMaxNode(fRoot);
	}

	@Override
	public void clear() {
		// Drops the whole old structure by starting again from a fresh leaf.
		fRoot = fTreeNodeFactory.createLeaf();
		fSize = 0;
	}

	@Override
	public int size() {
		return fSize;
	}

	@Override
	public boolean isEmpty() {
		return fSize == 0;
	}

	@Override
	public Comparator<? super K> comparator() {
		return fComparator;
	}

	@Override
	public N getRoot() {
		return fRoot;
	}
}
