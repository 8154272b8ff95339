package ch.dalbenex.util.collection.tree;

import java.util.Comparator;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * This interface descibes an immutable tree node of an AVL tree.
 *
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 * @param <N>
 *            node type
 */
@Immutable
public interface IImmutableAvlTreeNode<K, V, N extends IImmutableAvlTreeNode<K,V,N>> extends ITreeNode<K, N>  {
	
	int getHeight();

	int getBalance();

	V getValue();

	@CheckForNull
	public N get(Comparator<? super K> comparator, K aKey);

	/**
	 * Returns the new subtree root, which the caller must store instead of the old one.
	 */
	public N insertNode(Comparator<? super K> comparator, K key, N node);

	public N removeNode(Comparator<? super K> comparator, K key, N node);
	
}
