/*
 * Adds a key fixed at construction and a replaceable value to the child links of
 * AbstractAvlTreeNode, so a node can act as a map entry inside an AVL tree.
 */
package ch.dalbenex.util.collection.tree;

/**
 * An AVL tree node which holds a key and its value.
 */
public abstract class AbstractAvlTreeMapNode<K, V, N extends IImmutableAvlTreeNode<K, V, N> & IModifiableTreeNode<K, V, N>>
		extends AbstractAvlTreeNode<K, V, N> {

	private final K fKey;

	private V fValue;

	public AbstractAvlTreeMapNode(final N aLeft, final N aRight, final K aKey, final V aValue) {
		super(aLeft, aRight);
		fKey = aKey;
		fValue = aValue;
	}

	@Override
	public K getKey() {
		return fKey;
	}

	@Override
	public V getValue() {
		return fValue;
	}

	@Override
	public V setValue(final V aValue) {
		// Returns the replaced value so that Tree.put can report it to its caller.
		final V oldValue = fValue;
		fValue = aValue;
		return oldValue;
	}
}
