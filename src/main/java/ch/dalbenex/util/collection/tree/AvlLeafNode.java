/*
 * One shared empty-subtree sentinel for AVL map trees; it holds no key or value, so the single
 * instance is handed out for every K and V.
 */
package ch.dalbenex.util.collection.tree;

public class AvlLeafNode<K, V> extends AbstractAvlLeafNode<K, V, IAvlTreeNode<K, V>> implements IAvlTreeNode<K, V> {

	private static final AvlLeafNode<Object, Object> INSTANCE = new AvlLeafNode<>();

	@SuppressWarnings("unchecked")
	public static <K, V> IAvlTreeNode<K, V> getInstance() {
		return (IAvlTreeNode<K, V>) INSTANCE;
	}

	private AvlLeafNode() {
		// Do nothing
	}

	@Override
	protected IAvlTreeNode<K, V> self() {
		return this;
	}

}
