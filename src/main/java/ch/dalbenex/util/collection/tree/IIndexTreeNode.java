package ch.dalbenex.util.collection.tree;

import javax.annotation.CheckForNull;

/**
 * Interface for a node of an {@link Tree} that has an parent and the size of the substree below the
 * current element.
 * 
 * @param <V>
 *            type of value
 */
public interface IIndexTreeNode<V> extends IImmutableAvlTreeNode<Integer, V, IIndexTreeNode<V>>, IModifiableTreeNode<Integer, V, IIndexTreeNode<V>> {

  /**
   * Returns the size of the subtree: all elements from the current node to the left and to the
   * right side.
   * 
   * @return the tree size from the current tree
   */
  int getSubTreeSize();

  /**
   * Sets the new parent elment
   * @param parent new parent
   */
  void setParent(@CheckForNull IIndexTreeNode<V> parent);

  /**
   * Gets the parent element of the current node.
   * @return parent element
   */
  @CheckForNull
  IIndexTreeNode<V> getParent();
  
  /**
   * Returns the index within the surrounding node.
   * @return the index calculated based on the surround nodes.
   */
  int getIndex();
  
  /**
   * <p>Should be used after modifications of the tree. This is required to be invoked if the node is a
   * result of an {@link #insertNode(java.util.Comparator, Object, IImmutableAvlTreeNode)} or
   * {@link #removeNode(java.util.Comparator, Object, IImmutableAvlTreeNode)} for each of the nodes
   * in the current sub tree.
   */
  void revalidate();

}
