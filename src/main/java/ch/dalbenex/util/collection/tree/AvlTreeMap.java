/*
 * AVL-balanced map built on Tree and ordered by the given comparator; without a factory, it builds
 * nodes with AvlTreeNodeFactory.
 */
package ch.dalbenex.util.collection.tree;

import java.util.Comparator;

public class AvlTreeMap<K, V> extends Tree<K, V, IAvlTreeNode<K, V>> {

	public AvlTreeMap(final Comparator<? super K> aComparator) {
		this(aComparator, new AvlTreeNodeFactory<>());
	}

	public AvlTreeMap(final Comparator<? super K> aComparator,
			final ITreeNodeFactory<K, V, IAvlTreeNode<K, V>> aTreeNodeFactory) {
		super(aComparator, aTreeNodeFactory);
	}
}
