package ch.dalbenex.util.collection.tree;

/**
 * Node of an index tree.
 *
 * @param V
 *          type of value
 */
public class IndexTreeNode<V> extends AbstractIndexTreeNode<V> {

	/**
	 * Both children are either nodes or the shared leaf.
	 */
	public IndexTreeNode(IIndexTreeNode<V> left, IIndexTreeNode<V> right, V value) {
		super(left, right, value);
	}
	
}
