/*
 * Creates AVL map nodes. Every empty side is the shared leaf sentinel, each new node starts with
 * it on both sides, and deleting a node needs no cleanup.
 */
package ch.dalbenex.util.collection.tree;

public class AvlTreeNodeFactory<K, V> implements ITreeNodeFactory<K, V, IAvlTreeNode<K, V>> {

	@Override
	public IAvlTreeNode<K, V> createLeaf() {
		return AvlLeafNode.getInstance();
	}

	@Override
	public IAvlTreeNode<K, V> createNode(final K aKey, final V aValue) {
		final IAvlTreeNode<K, V> leaf = createLeaf();
		return new AvlTreeMapNode<>(aKey, leaf, leaf, aValue);
	}

	@Override
	public void deleteNode(final IAvlTreeNode<K, V> aNode) {
		// Do nothing
	}

}
