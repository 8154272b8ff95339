package ch.dalbenex.util.collection.tree;

/**
 * This interface describes a factory to create and delete nodes of a tree.
 * @param K
 * 			key type
 * @param V
 *			value type
 * @param N
 *			node type, sub type of {@link IImmutableAvlTreeNode}
 */
public interface ITreeNodeFactory<K, V, N extends IImmutableAvlTreeNode<K,V,N> > {

	/**
	 * IndexTreeNodeFactory returns one shared instance, so a leaf must hold no per-node state.
	 */
	N createLeaf();

	N createNode(K key, V value);
	
	/**
	 * Clears the current node. May be used to return the node instance to some 
	 * creation pool. It is the client responsibility to break any reference to
	 * the node.
	 * @param node node to be deleted.
	 */
	void deleteNode(N node);
	
}
