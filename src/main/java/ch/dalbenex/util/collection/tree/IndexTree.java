package ch.dalbenex.util.collection.tree;

import ch.dalbenex.util.DefaultComparator;

import java.util.Iterator;

/**
 * <p>
 * This class implements an generic tree from which elements can be retrieved either through key based access or index based access. 
 * Index based accesses serve as a replacement for list based data structures which can generally manage the same, but by replacing them with 
 * a tree based structure both insertions within the list and removals are no more dependent on the total length of the collection but 
 * can be achieved in logarithmic time condition to the list Length.
 * </p>
 * <p>
 * {@link IndexTree} is a (binary) search tree based on a self-balancing AVL tree with logarithmic time complexity. 
 * The default {@link ITreeNodeFactory} is the {@link IndexTreeNodeFactory}.
 * </p> 
 *
 */
public class IndexTree<V>
      extends Tree<Integer, V, IIndexTreeNode<V>>
      implements Iterable<V> {

    public IndexTree() {
        this(new IndexTreeNodeFactory<V>());
    }

    public IndexTree(ITreeNodeFactory<Integer, V, IIndexTreeNode<V>> treeNodeFactory) {
        super(DefaultComparator.instance(), treeNodeFactory);
    }

    @Override
    public V put(final Integer key, final V value) {
        IIndexTreeNode<V> node = fTreeNodeFactory.createNode(key, value);
        // Insertion may rebalance, so the returned node becomes the new root.
        fRoot = fRoot.insertNode(fComparator, key, node);
        // The new root may have been an inner node, so its old parent link is cleared.
        fRoot.setParent(null);
        fSize++;
        // Always returns null; every put adds a node and increases the size.
        return null;
    }

    @Override
    public V remove(final Integer key) {
        V result = super.remove(key);
        // Removal may change the root, so its parent link is cleared again.
        fRoot.setParent(null);
        return result;
    }

    @Override
    public void removeNode(IIndexTreeNode<V> node) {
        super.removeNode(node);
        fRoot.setParent(null);
    }

    /**
     * Returns the value stored at a specific position.
     * 
     * @param index
     *          the value to be retrieved from
     * @return the value currently stored at position index
     * @throws IndexOutOfBoundsException
     *          if there is no value at the given position
     */
    public V get(int index) {
        // A primitive int argument picks this overload over get(Integer).
        IIndexTreeNode<V> node = getNode(index);
        if (node == null) {
            throw new IndexOutOfBoundsException();
        }

        return node.getValue();
    }

    /**
     * Returns an iterator that starts iterating from the overall smallest value within the tree to
     * the highest value.
     * 
     * @return the tree iterator.
     */
    @Override
    public Iterator<V> iterator() {
        // Yields values from the smallest to the highest key.
        return new TreeIterator<V, IIndexTreeNode<V>>(fRoot) {
            @Override
            protected V extractElement(IIndexTreeNode<V> tree) {
                return tree.getValue();
            }
        };
    }
}
