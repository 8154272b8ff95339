package ch.dalbenex.util.collection.tree;

import net.jcip.annotations.Immutable;

/**
 * This interface descibes an immutable tree node.
 * 
 * @param <K>
 *            key type
 * @param <N>
 *            type of node
 */
@Immutable
public interface IImmutableTreeNode<K, N extends IImmutableTreeNode<K, N>> extends ITreeNode<K, N> {
}
