/*
 * Keeps an immutable, AVL-balanced binary search tree set ordered by a given comparator. Each add
 * or remove walks down from the root, rebuilds only the nodes on that path, and passes every
 * rebuilt node through balance and the rotation helpers, so the new set shares all untouched
 * subtrees with the old one. A null result from the tree signals that nothing changed, and the set
 * then returns itself; otherwise a new set wraps the new root, with the size moved by one.
 * EmptyTree is the leaf sentinel, SubTree nodes cache their heights, and the Builder gathers
 * elements before converting them in one pass.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.DefaultComparator;
import ch.dalbenex.util.collection.AbstractCollectionBuilder;
import ch.dalbenex.util.collection.AbstractUnOrderedCollection;
import ch.dalbenex.util.collection.ISet;
import ch.dalbenex.util.collection.LinearHashSet;
import ch.dalbenex.util.collection.tree.IImmutableTreeNode;
import ch.dalbenex.util.collection.tree.TreeIterator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 *
 * A persistent set implementation that is based on a binary tree. <br>
 *
 * @param <E> The key type.
 */
public class PersistentTreeSet<E> extends AbstractUnOrderedCollection<E> implements IPersistentUnOrderedSet<E> {

  private static final long serialVersionUID = 1L;

  /**
   * Gathers elements in a hash set and turns them into a tree set only when createCollection is
   * called.
   */
  public static class Builder<E> extends AbstractCollectionBuilder<E, PersistentTreeSet<E>> {

    private final Comparator<? super E> fComparator;

    private final LinearHashSet<E> fSet = new LinearHashSet<E>();

    public Builder(Comparator<? super E> comparator) {
      this.fComparator = comparator;
    }

    @Override
    public boolean add(E element) {
      return fSet.add(element);
    }

    @Override
    public PersistentTreeSet<E> createCollection() {
      // The hash set is cleared after the conversion, so the same builder can start a new
      // collection.
      PersistentTreeSet<E> result = PersistentTreeSet.of(fComparator, fSet);
      fSet.clear();
      return result;
    }

  }

  /**
   * Leaf sentinel at the bottom of every tree. getKey, getLeft and getRight fail here, so callers
   * must check isLeaf first; remove and find return null because the element is absent.
   */
  private static class EmptyTree<E> implements ISubTree<E> {

    private static final long serialVersionUID = 1L;

    @Override
    public ISubTree<E> add(Comparator<? super E> comparator, E anElement) {
      // The new node uses this same sentinel as both of its children, and its height is 1 + max(0,
      // 0) = 1.
      return new SubTree<E>(this, this, anElement);
    }

    @Override
    @CheckForNull
    public ISubTree<E> remove(Comparator<? super E> comparator, E element) {
      return null;
    }

    @Override
    public E getKey() {
      throw Assert.fail("unexpected condition");
    }

    @Override
    public ISubTree<E> getLeft() {
      throw Assert.fail("unexpected condition");
    }

    @Override
    public ISubTree<E> getRight() {
      throw Assert.fail("unexpected condition");
    }

    @Override
    public E getMax() {
      throw new NoSuchElementException();
    }

    @Override
    public E getMin() {
      throw new NoSuchElementException();
    }

    @Override
    public boolean isLeaf() {
      return true;
    }

    @Override
    public String toString() {
      return "";
    }

    @Override
    public int height() {
      return 0;
    }

    @Override
    public int checkInvariants(Comparator<? super E> comparator) {
      return 0;
    }

    @Override
    public int getBalance() {
      return 0;
    }

    @Override
    public E find(Comparator<? super E> comparator, E element) {
      return null;
    }

    @Override
    public boolean contains(Comparator<? super E> comparator, E element) {
      return false;
    }

  }

  /**
   * Builds the node (left, element, right) and restores the AVL rule if the child heights differ
   * by 2. Example: adding 1, 2, 3 gives root 1 with an empty left side (height 0) and right node 2
   * (height 2, balance 1), so rotateLeft makes 2 the root with children 1 and 3. With a difference
   * of at most 1, the node is built as is.
   */
  @SuppressWarnings("unchecked")
  private static <E> ISubTree<E> balance(ISubTree<E> left, E element, ISubTree<E> right) {
    int balance = right.height() - left.height();
    if (balance == 2) {
      if (right.getBalance() == 1) {
        return rotateLeft(left, element, right);
      }
      else if (right.getBalance() == -1) {
        // The right child leans left, for example keys 1, 3, 2. A single rotation would leave the
        // tree unbalanced, so 2 is lifted to the root.
        return doubleRotateLeft(left, element, right);
      }
      else if (right.getBalance() == 0) {
        /* can happen when removing an element of the left subtree */
        Assert.assertEquals(0, left.getBalance());
        return rotateLeft(left, element, right);
      }
      else {
        // Both children are already balanced, so their own balance lies in -1..1, and any other
        // value counts as a failure.
        throw Assert.fail("unexpected balance: " + right.getBalance());
      }
    }
    else if (balance == -2) {
      if (left.getBalance() == -1) {
        return rotateRight(left, element, right);
      }
      else if (left.getBalance() == 1) {
        return doubleRotateRight(left, element, right);
      }
      else if (left.getBalance() == 0) {
        /* can happen when removing an element of the right subtree */
        Assert.assertEquals(0, right.getBalance());
        return rotateRight(left, element, right);
      }
      else {
        throw Assert.fail("unexpected balance: " + left.getBalance());
      }
    }
    else {
      return new SubTree<E>(left, right, element);
    }
  }

  /**
   * Precondition: right is not a leaf. Its key becomes the root, and its left subtree moves under
   * the old element.
   */
  private static <E> ISubTree<E> rotateLeft(ISubTree<E> left, E element, ISubTree<E> right) {
    return new SubTree<E>(new SubTree<E>(left, right.getLeft(), element), right.getRight(), right.getKey());
  }

  /**
   * The right child has balance -1, so its left child is not a leaf. That grandchild becomes the
   * root, and its two subtrees are split between the old element and the right child's key.
   */
  private static <E> ISubTree<E> doubleRotateLeft(ISubTree<E> left, E element, ISubTree<E> right) {
    ISubTree<E> rightLeft = right.getLeft();
    SubTree<E> newLeft = new SubTree<E>(left, rightLeft.getLeft(), element);
    SubTree<E> newRight = new SubTree<E>(rightLeft.getRight(), right.getRight(), right.getKey());
    return new SubTree<E>(newLeft, newRight, rightLeft.getKey());
  }

  /**
   * Mirror of rotateLeft: left must not be a leaf, and its key becomes the root.
   */
  private static <E> ISubTree<E> rotateRight(ISubTree<E> left, E element, ISubTree<E> right) {
    return new SubTree<E>(left.getLeft(), new SubTree<E>(left.getRight(), right, element), left.getKey());
  }

  /**
   * Mirror of doubleRotateLeft: left has balance 1, so its right child exists and becomes the
   * root.
   */
  private static <E> ISubTree<E> doubleRotateRight(ISubTree<E> left, E element, ISubTree<E> right) {
    ISubTree<E> leftRight = left.getRight();
    SubTree<E> newLeft = new SubTree<E>(left.getLeft(), leftRight.getLeft(), left.getKey());
    SubTree<E> newRight = new SubTree<E>(leftRight.getRight(), right, element);
    return new SubTree<E>(newLeft, newRight, leftRight.getKey());
  }

  private static class SubTree<E> implements ISubTree<E> {

    private static final long serialVersionUID = 1L;

    private final ISubTree<E> fLeft;

    private final ISubTree<E> fRight;

    private final E fElement;

    /**
     * Cached so that height and balance checks take constant time instead of walking the subtree.
     */
    private final int fHeight;

    public SubTree(ISubTree<E> left, ISubTree<E> right, E element) {
      this.fLeft = left;
      this.fRight = right;
      this.fElement = element;
      this.fHeight = 1 + Math.max(right.height(), left.height());
    }

    /**
     * Returns null when the comparator finds an equal key. The null passes up through every level
     * unchanged, so no nodes are rebuilt for a duplicate.
     */
    @Override
    @CheckForNull
    public ISubTree<E> add(Comparator<? super E> comparator, E anElement) {
      int cmp = comparator.compare(anElement, fElement);
      if (cmp < 0) {
        ISubTree<E> newSubTree = fLeft.add(comparator, anElement);
        if (newSubTree == null) return null;
        return PersistentTreeSet.balance(newSubTree, fElement, fRight);
      }
      else if (cmp > 0) {
        ISubTree<E> newSubTree = fRight.add(comparator, anElement);
        if (newSubTree == null) return null;
        return PersistentTreeSet.balance(fLeft, fElement, newSubTree);
      }
      else return null;
    }

    /**
     * Returns the stored element that the comparator finds equal, which can be a different object
     * from the argument.
     */
    @Override
    @CheckForNull
    public E find(Comparator<? super E> comparator, E anElement) {
      int cmp = comparator.compare(anElement, fElement);
      if (cmp < 0) {
        return fLeft.find(comparator, anElement);
      }
      else if (cmp > 0) {
        return fRight.find(comparator, anElement);
      }
      else {
        return fElement;
      }
    }

    @Override
    public boolean contains(Comparator<? super E> comparator, E anElement) {
      int cmp = comparator.compare(anElement, fElement);
      if (cmp < 0) {
        return fLeft.contains(comparator, anElement);
      }
      else if (cmp > 0) {
        return fRight.contains(comparator, anElement);
      }
      else {
        return true;
      }
    }

    /**
     * Returns null when the element is absent. Otherwise it removes the element and rebalances
     * every node on the path back up.
     */
    @Override
    @CheckForNull
    public ISubTree<E> remove(Comparator<? super E> comparator, E anElement) {
      int cmp = comparator.compare(anElement, fElement);
      if (cmp < 0) {
        ISubTree<E> newSubTree = fLeft.remove(comparator, anElement);
        if (newSubTree == null) return null;
        return PersistentTreeSet.balance(newSubTree, fElement, fRight);
      }
      else if (cmp > 0) {
        ISubTree<E> newSubTree = fRight.remove(comparator, anElement);
        if (newSubTree == null) return null;
        return PersistentTreeSet.balance(fLeft, fElement, newSubTree);
      }
      else {
        // With an empty right child, the AVL rule leaves the left child empty or a single node, so
        // that child replaces this node directly.
        if (fRight.isLeaf()) {
          return fLeft;
        }
        else {
          // Must be a SubTree but not an empty set.
          E successor = fRight.getMin();
          // The successor was taken from fRight, so this removal finds it and returns a tree one
          // element smaller.
          ISubTree<E> newRight = fRight.remove(comparator, successor);
          return PersistentTreeSet.balance(fLeft, successor, newRight);
        }
      }
    }

    @Override
    public E getKey() {
      return fElement;
    }

    @Override
    public ISubTree<E> getLeft() {
      return fLeft;
    }

    @Override
    public ISubTree<E> getRight() {
      return fRight;
    }

    @Override
    public E getMax() {
      if (fRight.isLeaf()) {
        return fElement;
      }
      else {
        return fRight.getMax();
      }
    }

    @Override
    public E getMin() {
      if (fLeft.isLeaf()) {
        return fElement;
      }
      else {
        return fLeft.getMin();
      }
    }

    @Override
    public boolean isLeaf() {
      return false;
    }

    @Override
    public int getBalance() {
      return fRight.height() - fLeft.height();
    }

    @Override
    public String toString() {
      return "[" + fLeft + "," + fElement + "," + fRight + "]";
    }

    @Override
    public int height() {
      return fHeight;
    }

    /**
     * Checks the tree from the bottom up and returns the height it has measured. For each node it
     * checks the order against its direct children's keys, the AVL height difference and the
     * cached height.
     */
    @Override
    public int checkInvariants(Comparator<? super E> comparator) {
      int lh = fLeft.checkInvariants(comparator);
      int rh = fRight.checkInvariants(comparator);
      if ((!fLeft.isLeaf() && comparator.compare(fLeft.getKey(), getKey()) >= 0)
          || (!fRight.isLeaf() && comparator.compare(fRight.getKey(), getKey()) <= 0)) throw Assert.fail("Binary tree violation");
      if (Math.abs(lh - rh) > 1) throw Assert.fail("Balance violation");
      int rootHeight = 1 + Math.max(lh, rh);
      Assert.assertEquals(rootHeight, fHeight);
      return fHeight;
    }

  }

  /**
   * Node contract shared by the sentinel and the real nodes. A null from add or remove means
   * nothing changed: the element was a duplicate or was absent.
   */
  @Immutable
  private static interface ISubTree<E> extends IImmutableTreeNode<E, ISubTree<E>>, Serializable {

    @CheckForNull
    public ISubTree<E> add(Comparator<? super E> comparator, E element);

    @CheckForNull
    public ISubTree<E> remove(Comparator<? super E> comparator, E element);

    public E getMin() throws NoSuchElementException;

    public E getMax() throws NoSuchElementException;

    public int height();

    public int checkInvariants(Comparator<? super E> comparator);

    public int getBalance();

    /**
     * @param compare [keyOfTree: compare -> key]
     * @param element [key]
     */
    @CheckForNull
    public E find(Comparator<? super E> compare, E element);

    /**
     * @param compare [keyOfTree: compare -> key]
     * @param element [key]
     */
    public boolean contains(Comparator<? super E> compare, E element);

  }

  /**
   * Adapts TreeIterator so that iteration yields the key of each node.
   */
  @NotThreadSafe
  private static class SetIterator<E> extends TreeIterator<E, ISubTree<E>> {

    public SetIterator(ISubTree<E> root) {
      super(root);
    }

    @Override
    protected E extractElement(ISubTree<E> tree) {
      return tree.getKey();
    }

  }

  /**
   *
   * @return The empty set with the default comparator.
   */
  public static <E extends Comparable<E>> PersistentTreeSet<E> empty() {
    return new PersistentTreeSet<E>(DefaultComparator.<E> instance());
  }

  /**
   *
   * @return The empty set with the given comparator.
   */
  public static <E> PersistentTreeSet<E> empty(Comparator<? super E> comparator) {
    return new PersistentTreeSet<E>(comparator);
  }

  public static <E> PersistentTreeSet<E> of(Comparator<? super E> comparator, ISet<E> elements) {
    return PersistentTreeSet.<E> empty(comparator).addAll(elements);
  }

  public static <E extends Comparable<E>> PersistentTreeSet<E> of(ISet<E> elements) {
    return PersistentTreeSet.<E> empty(DefaultComparator.<E> instance()).addAll(elements);
  }

  private final Comparator<? super E> fComparator;

  /**
   * Starts as an EmptyTree. It is replaced only in new set instances, never changed in place.
   */
  private final ISubTree<E> fRoot;

  /**
   * Counted here from add and remove results, because the nodes store no subtree sizes.
   */
  private final int fSize;

  protected PersistentTreeSet(Comparator<? super E> comparator) {
    this.fComparator = comparator;
    this.fRoot = new EmptyTree<E>();
    this.fSize = 0;
  }

  protected PersistentTreeSet(Comparator<? super E> comparator, ISubTree<E> root, int size) {
    this.fComparator = comparator;
    this.fRoot = root;
    this.fSize = size;
  }

  @Override
  public PersistentTreeSet<E> add(E element) {
    if (isEmpty()) {
      // Adding to an empty tree makes no comparison, so this call makes a comparator that rejects
      // the element fail now instead of at a later add.
      this.fComparator.compare(element, element); /* check that element is consistent with the set */
    }
    ISubTree<E> newRoot = fRoot.add(fComparator, element);
    if (newRoot == null) return this;
    else {
      return new PersistentTreeSet<E>(fComparator, newRoot, fSize + 1);
    }
  }

  @Override
  public PersistentTreeSet<E> addAll(Iterable<? extends E> elements) {
    PersistentTreeSet<E> result = this;
    for (E element : elements) {
      // Each add returns either the same set or a new one, so the result is chained through the
      // loop and the original set stays unchanged.
      result = result.add(element);
    }
    return result;
  }

  @Override
  public PersistentTreeSet<E> clear() {
    return new PersistentTreeSet<E>(fComparator);
  }

  @Override
  public boolean contains(E element) {
    return this.fRoot.contains(this.fComparator, element);
  }

  @Override
  @CheckForNull
  public E getContainedOrNull(E element) {
    return find(element);
  }

  @CheckForNull
  public E find(E element) {
    return this.fRoot.find(this.fComparator, element);
  }

  @Override
  public E getFirstOrNull() {
    // This guard is needed because getMin on the empty sentinel throws NoSuchElementException.
    if (isEmpty()) return null;
    else return this.fRoot.getMin();
  }

  @Override
  public boolean isEmpty() {
    if (fSize == 0) return true;
    else return false;
  }

  @Override
  public PersistentTreeSet<E> remove(E element) {
    ISubTree<E> newRoot = this.fRoot.remove(this.fComparator, element);
    if (newRoot == null) return this;
    else {
      // A non-null root means exactly one element was removed.
      return new PersistentTreeSet<E>(fComparator, newRoot, fSize - 1);
    }
  }

  @Override
  public IPersistentUnOrderedSet<E> removeAll(Iterable<? extends E> elements) {
    IPersistentUnOrderedSet<E> result = this;
    for (E element : elements) {
      result = result.remove(element);
    }
    return result;
  }

  @Override
  public int size() {
    return this.fSize;
  }

  @Override
  public Iterator<E> iterator() {
    return new SetIterator<E>(fRoot);
  }

  /**
   * Reads the cached root height; the empty set gives 0.
   */
  public int calculateTreeHeight() {
    return this.fRoot.height();
  }

  public void checkInvariants() {
    this.fRoot.checkInvariants(fComparator);
  }

  public Comparator<? super E> getComparator() {
    return this.fComparator;
  }

  public static <E> Builder<E> buildTreeSet(Comparator<? super E> comparator) {
    return new Builder<E>(comparator);
  }

  public static <E extends Comparable<E>> Builder<E> buildTreeSet() {
    return buildTreeSet(DefaultComparator.<E> instance());
  }

}
