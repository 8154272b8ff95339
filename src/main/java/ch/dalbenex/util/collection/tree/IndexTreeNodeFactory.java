package ch.dalbenex.util.collection.tree;

/**
 * Factory for the nodes of an index tree.
 *
 * @param V
 *          value type
 */
public class IndexTreeNodeFactory<V> implements ITreeNodeFactory<Integer, V, IIndexTreeNode<V>> {

	@Override
	public IIndexTreeNode<V> createLeaf() {
		return IndexTreeLeaf.getInstance();
	}

	@Override
	public IIndexTreeNode<V> createNode(Integer key, V value) {
		// The key is ignored; only the value is stored.
		return createNode(value);
	}
	
	protected IIndexTreeNode<V> createNode(V value) {
		IIndexTreeNode<V> leaf = createLeaf();
		// The same shared leaf is passed for both sides.
		return new IndexTreeNode<V>(leaf, leaf, value);
	}
	
	/**
	 * Nodes are not pooled, so nothing has to be released.
	 */
	@Override
	public void deleteNode(IIndexTreeNode<V> node) {
		// nothing to do
	}
	
}
