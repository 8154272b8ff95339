/*
 * Concrete AVL map node holding a key and a value; self returns this so the generic base code can
 * pass it on as IAvlTreeNode.
 */
package ch.dalbenex.util.collection.tree;

public class AvlTreeMapNode<K, V> extends AbstractAvlTreeMapNode<K, V, IAvlTreeNode<K, V>>
		implements IAvlTreeNode<K, V> {

	public AvlTreeMapNode(final K aKey, final IAvlTreeNode<K, V> aLeft, final IAvlTreeNode<K, V> aRight,
			final V aValue) {
		super(aLeft, aRight, aKey, aValue);
	}

	@Override
	protected IAvlTreeNode<K, V> self() {
		return this;
	}

}
