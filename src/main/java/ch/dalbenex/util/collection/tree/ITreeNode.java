package ch.dalbenex.util.collection.tree;

/**
 * This interface descibes a binary tree node.
 * 
 * @param <K>
 *            key type
 * @param <N>
 *            node type
 */
public interface ITreeNode<K, N extends ITreeNode<K, N>> {

	K getKey();

	N getLeft();

	N getRight();

	/**
	 * IndexTreeLeaf throws from getKey, getLeft and getRight, so check this first.
	 */
	boolean isLeaf();

}
