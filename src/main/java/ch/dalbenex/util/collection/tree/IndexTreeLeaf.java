/*
 * Stands in for every empty child of an index tree: one shared, stateless instance reports height,
 * balance and subtree size zero, finds nothing, and turns an insertion into a new node whose two
 * children are itself. Key, value, child, parent and index accessors and the child setters throw,
 * so callers must check isLeaf before reading a node.
 */
package ch.dalbenex.util.collection.tree;

import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

/**
 * Shared leaf of an index tree.
 * 
 * @param V
 *          value type
 */
public class IndexTreeLeaf<V> implements IIndexTreeNode<V> {

  /**
   * One instance serves all value types, since the leaf stores no value.
   */
  private static final IndexTreeLeaf<?> INSTANCE = new IndexTreeLeaf<Object>();

  @SuppressWarnings("unchecked")
  public static <V> IndexTreeLeaf<V> getInstance() {
    return (IndexTreeLeaf<V>) INSTANCE;
  }

  private IndexTreeLeaf() {
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public V getValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public V setValue(V value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Integer getKey() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IIndexTreeNode<V> getLeft() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IIndexTreeNode<V> getRight() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getHeight() {
    return 0;
  }

  @Override
  public int getBalance() {
    return 0;
  }

  @Override
  @CheckForNull
  public IIndexTreeNode<V> get(Comparator<? super Integer> comparator, Integer aKey) {
    return null;
  }    

  @Override
  public int getSubTreeSize() {
    // Zero lets an empty child count as no elements in a subtree size.
    return 0;
  }

  /**
   * Ignored, so IndexTree may call setParent(null) on a root that is a leaf.
   */
  @Override
  public void setParent(IIndexTreeNode<V> node) {
  }

  @Override
  public IIndexTreeNode<V> getParent() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getIndex() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void revalidate() {
  }

  @Override
  public IIndexTreeNode<V> insertNode(Comparator<? super Integer> comparator, Integer key, IIndexTreeNode<V> node) {
    // The search ended at an empty slot, so the new node gets this leaf as both children and takes
    // its place.
    node.setLeft(this);
    node.setRight(this);
    return node;
  }

  @Override
  public IIndexTreeNode<V> removeNode(Comparator<? super Integer> comparator, Integer key, IIndexTreeNode<V> node) {
    // Reaching a leaf means the key is not in the tree.
    throw new NoSuchElementException();
  }

  @Override
  public void setLeft(IIndexTreeNode<V> left) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setRight(IIndexTreeNode<V> right) {
    throw new UnsupportedOperationException();
  }
}
