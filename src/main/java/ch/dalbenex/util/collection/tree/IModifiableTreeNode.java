package ch.dalbenex.util.collection.tree;

/**
 * This interface descibes a modifiable tree node as a foundation for tree nodes
 * like the nodes of an avl tree.
 * 
 */
public interface IModifiableTreeNode<K, V, N extends IModifiableTreeNode<K, V, N>> extends ITreeNode<K, N> {

	public V getValue();
	
	public V setValue(V newValue);
	
	/**
	 * IndexTreeLeaf throws here, so only inner nodes accept children.
	 */
	public void setLeft(N left);

	public void setRight(N right);
	
}
