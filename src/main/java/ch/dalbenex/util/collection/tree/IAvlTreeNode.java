package ch.dalbenex.util.collection.tree;

/**
 * This interface descibes a modifiable tree node of an AVL tree.
 *
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public interface IAvlTreeNode<K, V> extends IImmutableAvlTreeNode<K, V, IAvlTreeNode<K,V>> , IModifiableTreeNode<K,V,IAvlTreeNode<K,V>> {
}
