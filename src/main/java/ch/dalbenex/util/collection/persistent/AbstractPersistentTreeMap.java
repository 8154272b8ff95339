package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.AbstractUnOrderedCollection;
import ch.dalbenex.util.collection.IEntryIterator;
import ch.dalbenex.util.collection.immutable.IImmutableCollection;
import ch.dalbenex.util.collection.tree.IImmutableTreeNode;
import ch.dalbenex.util.collection.tree.TreeIterator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * An abstract Persistent Tree Map based on a balanced binary tree.
 * <p>
 * <h4>Generic Type: &lt;K, V, T&gt;</h4> The generic types K and V describes the keys and values of the tree map. The
 * generic parameter T is the type of the sub trees in the map.
 * </p>
 */
public abstract class AbstractPersistentTreeMap<K, V, T extends AbstractPersistentTreeMap.ISubTree<K, V, T>>
      extends AbstractPersistentMap<K, V, AbstractPersistentTreeMap.ITreeManager<? super K, V, T>> {

   /**
    * The Java Serialization Version Id
    */
   private static final long serialVersionUID = 1L;

   /**
    * The root tree node.
    */
   private final T fRoot;

   /**
    * The collection size.
    */
   private final int fSize;

   /**
    * A immutable key and value entry.
    * <p>
    * <h4>Generic Type: &lt;K, V&gt;</h4> The generic types K and V describes the keys and values of the map.
    * </p>
    */
   @Immutable
   protected static class MapEntry<K, V> {

      /**
       * The immutable key.
       */
      protected final K fKey;

      /**
       * The value, may be {@code null}.
       */
      @CheckForNull
      protected final V fValue;

      /**
       * The constructor.
       *
       * @param key
       *           the key.
       * @param value
       *           the value.
       */
      public MapEntry(final K key, @CheckForNull final V value) {
         fKey = key;
         fValue = value;
      }

      /**
       * The constructor of an entry without key and value.
       */
      @edu.umd.cs.findbugs.annotations.SuppressWarnings("NP_STORE_INTO_NONNULL_FIELD")
      protected MapEntry() {
         // Both fields are left null, so getKey returns null for such an entry.
         fKey = null;
         fValue = null;
      }

      /**
       * Returns the entry’s key.
       *
       * @return the key.
       */
      public K getKey() {
         return fKey;
      }

      /**
       * Returns the entry’s value.
       *
       * @return the value.
       */
      @CheckForNull
      public V getValue() {
         return fValue;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String toString() {
         return fKey + "=" + fValue;
      }
   }

   /**
    * The key set of a persistent tree map.
    * <p>
    * <h4>Generic Type: &lt;K, V, T&gt;</h4> The generic types K and V describes the keys and values of the tree map.
    * </p>
    */
   private static class KeySet<K, V, T extends ISubTree<K, V, T>> extends AbstractUnOrderedCollection<K>
         implements IPersistentUnOrderedSet<K> {

      /**
       * The Java Serialization Version Id
       */
      private static final long serialVersionUID = 1L;

      /**
       * The tree map comparator.
       */
      private final ITreeManager<? super K, V, T> fComparator;

      /**
       * The tree map root.
       */
      private final T fRoot;

      /**
       * The collection size.
       */
      private final int fSize;

      /**
       * Constructor.
       *
       * @param comparator
       *           the comparator.
       * @param root
       *           the tree map root.
       * @param size
       *           the collection size.
       */
      KeySet(final ITreeManager<? super K, V, T> comparator, final T root, final int size) {
         fComparator = comparator;
         Assert.assertNotNull(root);
         fRoot = root;
         fSize = size;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public IPersistentUnOrderedSet<K> add(final K key) {
         // The presence check keeps the size exact: an existing key returns this set rather than
         // counting the key twice.
         if (contains(key)) {
            return this;
         }
         // Keys in the set carry no value, so null is stored. The key was absent, so put is
         // expected to yield a new root.
         final T newRoot = fRoot.put(fComparator, key, null);
         return new KeySet<K, V, T>(fComparator, ObjectUtil.checkForNull(newRoot), fSize + 1);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public IPersistentUnOrderedSet<K> addAll(final Iterable<? extends K> keys) {
         IPersistentUnOrderedSet<K> result = this;
         // Each add returns a new set, and duplicate keys are returned unchanged by add, so each
         // key is counted once.
         for (final K key : keys) {
            result = result.add(key);
         }
         return result;
      }

      /**
       * {@inheritDoc}<br>
       * <br>
       * Returns an empty persistent tree set with the same comparator.
       */
      @Override
      public IPersistentUnOrderedSet<K> clear() {
         // The cleared set is a separate tree set with the same comparator, no longer a view of
         // this map.
         return PersistentTreeSet.empty(fComparator);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean contains(final K element) {
         return fRoot.contains(fComparator, element);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      @CheckForNull
      public K getContainedOrNull(final K element) {
         throw new UnsupportedOperationException();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public K getFirstOrNull() {
         // getMin throws on an empty tree, so emptiness is checked first.
         if (this.isEmpty()) {
            return null;
         }
         return fRoot.getMin().getKey();
      }

      /**
       * {@inheritDoc}<br>
       */
      @Override
      public K getFirst() throws NoSuchElementException {
         // On an empty set getMin throws NoSuchElementException, which is the documented result.
         return fRoot.getMin().getKey();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean isEmpty() {
         // An empty tree is represented by a leaf root.
         return fRoot.isLeaf();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public IPersistentUnOrderedSet<K> remove(final K key) {
         final T newRoot = fRoot.remove(fComparator, key);
         // A null root means the key was absent, so only an actual removal lowers the size.
         if (newRoot == null) {
            return this;
         }
         return new KeySet<K, V, T>(fComparator, newRoot, fSize - 1);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public IPersistentUnOrderedSet<K> removeAll(final Iterable<? extends K> keys) {
         IPersistentUnOrderedSet<K> result = this;
         for (final K key : keys) {
            result = result.remove(key);
         }
         return result;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int size() {
         return fSize;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Iterator<K> iterator() {
         return new TreeIterator<K, T>(fRoot) {
            /**
             * {@inheritDoc}
             */
            @Override
            protected K extractElement(final T tree) {
               return tree.getKey();
            }
         };
      }

   }

   /**
    * A Entry Iterator.
    * <p>
    * <h4>Generic Type: &lt;K, V&gt;</h4> The generic types K and V describes the keys and values of the iteration
    * element.
    * </p>
    */
   private static class EntryIterator<K, V, T extends ISubTree<K, V, T>> implements IEntryIterator<K, V> {

      /**
       * The Sub Tree Iterator.
       */
      private final TreeIterator<T, T> fSubTreeIterator;

      /**
       * The current element.
       */
      @CheckForNull
      private T fCurrent = null;

      /**
       * Constructor.
       *
       * @param root
       *           the root.
       */
      public EntryIterator(final T root) {
         fSubTreeIterator = new TreeIterator<T, T>(root) {
            /**
             * {@inheritDoc}
             */
            @Override
            protected T extractElement(final T tree) {
               return tree;
            }
         };
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean next() {
         // Once the iteration is exhausted, fCurrent keeps the last entry, so the getters still
         // return it after next() has returned false.
         if (!fSubTreeIterator.hasNext()) {
            return false;
         }
         fCurrent = fSubTreeIterator.next();
         return true;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public K getCurrentKey() throws NoSuchElementException {
         // Before the first call to next() there is no current entry.
         if (fCurrent == null) {
            throw new NoSuchElementException();
         }
         return fCurrent.getKey();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public V getCurrentValue() throws NoSuchElementException {
         if (fCurrent == null) {
            throw new NoSuchElementException();
         }
         return fCurrent.getValue();
      }

   }

   /**
    * Values Collection of a AbstractPersistentTreeMap.
    * <p>
    * <h4>Generic Type: &lt;V&gt;</h4> The generic types V describes the values of this collection.
    * </p>
    */
   private static class Values<V> implements IImmutableCollection<V> {

      /**
       * The Map.
       */
      private final AbstractPersistentTreeMap<?, V, ?> fMap;

      /**
       * Constructor.
       *
       * @param map
       *           the map.
       */
      Values(final AbstractPersistentTreeMap<?, V, ?> map) {
         fMap = map;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public V getFirstOrNull() {
         // The empty case is handled here because getMin would throw on it.
         if (this.isEmpty()) {
            return null;
         }
         return fMap.fRoot.getMin().getValue();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean isEmpty() {
         return fMap.isEmpty();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int size() {
         return fMap.size();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Iterator<V> iterator() {
         // Values are read from the map's entry iterator, one per entry and in the same order.
         return new EntryValueIterator<V>(fMap.iterator());
      }

      /**
       * {@inheritDoc}<br>
       */
      @Override
      public V getFirst() throws NoSuchElementException {
         final V first = getFirstOrNull();
         // Because put rejects null values, a null first value means the map is empty.
         if (first == null) {
            throw new NoSuchElementException();
         }
         return first;
      }
   }

   /**
    * Balance a new tree and ensure the balanced tree invariants.
    *
    * @param <K>
    *           the key.
    * @param <V>
    *           the value.
    * @param <T>
    *           the tree.
    * @param treeManager
    *           the tree manager.
    * @param left
    *           the left tree.
    * @param top
    *           the top tree.
    * @param right
    *           the right tree.
    * @return the new tree.
    */
   protected static <K, V, T extends ISubTree<K, V, T>> T balance(final ITreeManager<? super K, V, T> treeManager,
         final T left, final T top, final T right) {
      // The sign gives the heavy side: 2 means right-heavy, -2 means left-heavy. Callers must pass
      // subtrees that are each balanced and whose heights differ by at most 2. Example: left
      // height 1 and right height 3 give 2.
      final int balance = right.height() - left.height();
      if (balance == 2) {
         // The right subtree leans outward, so one left rotation evens the heights.
         if (right.getBalance() == 1) {
            return rotateLeft(treeManager, left, top, right);
         }
         // The right subtree leans inward. A single rotation would only move the excess to the
         // other side, so its left child is lifted to the top instead.
         if (right.getBalance() == -1) {
            return doubleRotateLeft(treeManager, left, top, right);
         }
         // Both children of right have equal height, so after a single left rotation the heights
         // still differ by at most 1.
         if (right.getBalance() == 0) {
            Assert.assertEquals(0, left.getBalance());
            return rotateLeft(treeManager, left, top, right);
         }
         throw Assert.fail("unexpected balance: " + right.getBalance());
      }
      if (balance == -2) {
         // This mirrors the right-heavy case above.
         if (left.getBalance() == -1) {
            return rotateRight(treeManager, left, top, right);
         }
         // This mirrors the inward case above, so left.right is lifted to the top.
         if (left.getBalance() == 1) {
            return doubleRotateRight(treeManager, left, top, right);
         }
         // This mirrors the equal-children case above.
         if (left.getBalance() == 0) {
            Assert.assertEquals(0, right.getBalance());
            return rotateRight(treeManager, left, top, right);
         }
         throw Assert.fail("unexpected balance: " + left.getBalance());
      }
      // The heights differ by at most 1, so the node is rebuilt unchanged, without rotation.
      return treeManager.createSubTree(left, right, top.getKey(), top.getValue());
   }

   /**
    * Do a rotate left.
    *
    * @param <K>
    *           the key.
    * @param <V>
    *           the value.
    * @param <T>
    *           the tree.
    * @param treeManager
    *           the tree manager.
    * @param left
    *           the left tree.
    * @param top
    *           the top tree.
    * @param right
    *           the right tree.
    * @return the new tree.
    */
   protected static <K, V, T extends ISubTree<K, V, T>> T rotateLeft(final ITreeManager<? super K, V, T> treeManager,
         final T left, final T top, final T right) {

      // The in-order sequence left < top < right.left < right < right.right is kept. Example: with
      // left at height h and right at h+2, whose children are h and h+1, newLeft reaches h+1 and
      // the result h+2.
      final T newLeft = treeManager.createSubTree(left, right.getLeft(), top.getKey(), top.getValue());
      return treeManager.createSubTree(newLeft, right.getRight(), right.getKey(), right.getValue());
   }

   /**
    * Do a double rotate left.
    *
    * @param <K>
    *           the key.
    * @param <V>
    *           the value.
    * @param <T>
    *           the tree.
    * @param treeManager
    *           the tree manager.
    * @param left
    *           the left tree.
    * @param top
    *           the top tree.
    * @param right
    *           the right tree.
    * @return the new tree.
    */
   protected static <K, V, T extends ISubTree<K, V, T>> T doubleRotateLeft(
         final ITreeManager<? super K, V, T> treeManager, final T left, final T top, final T right) {
      // This case applies when right.left is the taller child of right. Its children are split so
      // that the smaller keys go under top and the larger keys under right, and right.left becomes
      // the root. Example: with left at h, right.left at h+1 and right.right at h, both new
      // children reach h+1 and the root reaches h+2.
      final T rightLeft = right.getLeft();
      final T newLeft = treeManager.createSubTree(left, rightLeft.getLeft(), top.getKey(), top.getValue());
      final T newRight = treeManager.createSubTree(rightLeft.getRight(), right.getRight(), right.getKey(),
            right.getValue());
      return treeManager.createSubTree(newLeft, newRight, rightLeft.getKey(), rightLeft.getValue());
   }

   /**
    * Do a rotate right.
    *
    * @param <K>
    *           the key.
    * @param <V>
    *           the value.
    * @param <T>
    *           the tree.
    * @param treeManager
    *           the tree manager.
    * @param left
    *           the left tree.
    * @param top
    *           the top tree.
    * @param right
    *           the right tree.
    * @return the new tree.
    */
   protected static <K, V, T extends ISubTree<K, V, T>> T rotateRight(
         final ITreeManager<? super K, V, T> treeManager, final T left, final T top, final T right) {

      // This mirrors rotateLeft: the right child of left moves under top, and left becomes the
      // root.
      final T newRight = treeManager.createSubTree(left.getRight(), right, top.getKey(), top.getValue());
      return treeManager.createSubTree(left.getLeft(), newRight, left.getKey(), left.getValue());
   }

   /**
    * Do a double rotate right.
    *
    * @param <K>
    *           the key.
    * @param <V>
    *           the value.
    * @param <T>
    *           the tree.
    * @param treeManager
    *           the tree manager.
    * @param left
    *           the left tree.
    * @param top
    *           the top tree.
    * @param right
    *           the right tree.
    * @return the new tree.
    */
   protected static <K, V, T extends ISubTree<K, V, T>> T doubleRotateRight(
         final ITreeManager<? super K, V, T> treeManager, final T left, final T top, final T right) {
      // This mirrors doubleRotateLeft: left.right becomes the root, and its children are shared
      // out between left and top.
      final T leftRight = left.getRight();
      final T newLeft = treeManager.createSubTree(left.getLeft(), leftRight.getLeft(), left.getKey(), left.getValue());
      final T newRight = treeManager.createSubTree(leftRight.getRight(), right, top.getKey(), top.getValue());
      return treeManager.createSubTree(newLeft, newRight, leftRight.getKey(), leftRight.getValue());
   }

   /**
    * Constructs the Persistent Tree Map with the root and the size.
    *
    * @param root
    *           the tree map root.
    * @param size
    *           the collection size.
    * @param treeManager
    *           the tree manager.
    */
   protected AbstractPersistentTreeMap(final T root, final int size,
         final ITreeManager<? super K, V, T> treeManager) {
      // The size is not derived from root, so callers must keep it equal to the number of entries
      // in root.
      super(treeManager);
      fRoot = root;
      fSize = size;
   }

   /**
    * Returns the tree manager.
    *
    * @return the tree manager.
    */
   @SuppressWarnings("unchecked")
   protected final ITreeManager<? super K, V, T> getTreeManager() {
      // The constructor passes the tree manager to the superclass, and this cast relies on
      // getKeyIdentificator returning that same object.
      return (ITreeManager<? super K, V, T>) getKeyIdentificator();
   }

   /**
    * Creates a new tree map from the given root.
    *
    * @param root
    *           the tree root.
    * @param size
    *           the collection size.
    * @return the tree map.
    */
   protected abstract IPersistentMap<K, V> createTree(T root, int size);

   /**
    * {@inheritDoc}
    */
   @Override
   public IPersistentMap<K, V> clear() {
      // A fresh empty tree from the same manager keeps the ordering for the cleared map.
      return createTree(getTreeManager().createEmptyTree(), 0);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean containsKey(final K key) {
      // This test is only sound because put never stores a null value.
      if (fRoot.get(getTreeManager(), key) != null) {
         return true;
      }
      return false;
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * Returns the internal key.
    */
   @Override
   @CheckForNull
   public K getContainedKeyOrNull(final K key) {
      // This returns the stored key, which may be a different object than the argument when the
      // comparator treats the two as equal.
      return fRoot.find(getTreeManager(), key);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @CheckForNull
   public V get(final K key) {
      return fRoot.get(getTreeManager(), key);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isEmpty() {
      if (fSize == 0) {
         return true;
      }
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IPersistentUnOrderedSet<K> keySet() {
      return new KeySet<K, V, T>(getTreeManager(), fRoot, fSize);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IPersistentMap<K, V> put(final K key, final V value) {
      // Null values are rejected because containsKey and the Values view read a null from get as
      // an absent key.
      if (key == null || value == null) {
         throw new NullPointerException();
      }
      final ITreeManager<? super K, V, T> treeManager = getTreeManager();
      final T newRoot = fRoot.put(treeManager, key, value);
      // A null result from the tree means nothing changed, so this instance is returned.
      if (newRoot == null) {
         return this;
      }
      // The old root is not changed by put, so it still shows whether the key existed before: a
      // replaced value keeps the size, and a new key adds one.
      return createTree(newRoot, fSize + (fRoot.contains(treeManager, key) ? 0 : 1));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IPersistentMap<K, V> putAll(final IPersistentMap<? extends K, ? extends V> map) {
      IPersistentMap<K, V> result = this;
      final IEntryIterator<? extends K, ? extends V> iter = map.iterator();
      // Each put returns a new map. For a key present in both maps, the value from the argument
      // wins. A null key or value makes put throw, and the partial result is discarded.
      while (iter.next()) {
         result = result.put(iter.getCurrentKey(), iter.getCurrentValue());
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IPersistentMap<K, V> putAll(final Map<? extends K, ? extends V> map) {
      IPersistentMap<K, V> result = this;
      // This works as above for a java.util.Map.
      for (final Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
         result = result.put(entry.getKey(), entry.getValue());
      }
      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IPersistentMap<K, V> remove(final K key) {
      final T newRoot = fRoot.remove(getTreeManager(), key);
      // A null result means the key was absent, so this map is returned and the size stays.
      if (newRoot == null) {
         return this;
      }
      return createTree(newRoot, fSize - 1);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int size() {
      return fSize;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IEntryIterator<K, V> iterator() {
      return new EntryIterator<K, V, T>(fRoot);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IImmutableCollection<V> values() {
      return new Values<V>(this);
   }

   /**
    * The sub tree definition of the persistent tree map.
    * <p>
    * <h4>Generic Type: &lt;K&gt;, &lt;V&gt;, &lt;T&gt;</h4> The generic types describes the key and the value of the
    * tree map elements and the sub tree type.
    * </p>
    */
   @Immutable
   protected interface ISubTree<K, V, T extends ISubTree<K, V, T>> extends IImmutableTreeNode<K, T>, Serializable {
      /**
       * The tree map contains procedure.
       *
       * @param comparator
       *           the comparator.
       * @param key
       *           the key.
       * @return {@code true} iff elements is in the tree map, otherwise returns {@code false}.
       */
      boolean contains(Comparator<? super K> comparator, K key);

      /**
       * Returns the contained key in the tree map.
       *
       * @param comparator
       *           the comparator.
       * @param key
       *           the key.
       * @return the contained key or {@code null}.
       */
      @CheckForNull
      K find(Comparator<? super K> comparator, K key);

      /**
       * Returns the value in the tree map.
       *
       * @param comparator
       *           the comparator.
       * @param key
       *           the key.
       * @return the value or {@code null} if the elements not exist.
       */
      @CheckForNull
      V get(Comparator<? super K> comparator, K key);

      /**
       * The adding procedure.
       *
       * @param treeManager
       *           the tree manager.
       * @param key
       *           the key.
       * @param value
       *           the value.
       * @return the new tree or {@code null}.
       */
      @CheckForNull
      T put(ITreeManager<? super K, V, T> treeManager, K key, @CheckForNull V value);

      /**
       * The remove elements procedure.
       *
       * @param treeManager
       *           the tree manager.
       * @param key
       *           the key.
       * @return the new tree or {@code null} if the elements not exist on the current tree.
       */
      @CheckForNull
      T remove(ITreeManager<? super K, V, T> treeManager, K key);

      /**
       * Returns the value.
       *
       * @return the value.
       */
      V getValue();

      /**
       * Returns the minimum sub tree.
       *
       * @return the minimum sub tree.
       * @throws NoSuchElementException
       *            , iff called an empty tree.
       */
      T getMin() throws NoSuchElementException;

      /**
       * Returns the maximum sub tree.
       *
       * @return the maximum sub tree.
       * @throws NoSuchElementException
       *            , iff called an empty tree.
       */
      T getMax() throws NoSuchElementException;

      /**
       * Returns the height of the tree.
       *
       * @return the height of the tree.
       */
      int height();

      /**
       * Returns the balance of the tree.
       *
       * @return the balance of the tree.
       */
      int getBalance();

      /**
       * The checkInvariants detects invariant fails in recursively tree.
       *
       * @param comparator
       *           the comparator, which defines the invariant order.
       * @return the tree size.
       */
      int checkInvariants(Comparator<? super K> comparator);
   }

   /**
    * Describes the requirements for the tree managment.
    * <p>
    * <h4>Generic Type: &lt;K&gt;, &lt;V&gt;, &lt;T&gt;</h4> The generic types describes the key and the value of the
    * tree map elements and the sub tree type.
    * </p>
    */
   public interface ITreeManager<K, V, T extends ISubTree<K, V, T>> extends Comparator<K>, IIdentificator<K> {

      /**
       * Create an empty tree.
       *
       * @return the empty tree.
       */
      T createEmptyTree();

      /**
       * Create a new sub tree.
       *
       * @param left
       *           the left tree.
       * @param right
       *           the right tree.
       * @param key
       *           the key.
       * @param value
       *           the value.
       * @return the created sub tree.
       */
      T createSubTree(T left, T right, K key, V value);
   }

}
