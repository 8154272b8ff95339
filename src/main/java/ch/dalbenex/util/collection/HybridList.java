/*
 * Stores elements in an ArrayList while small and in a MappableTreeList while large, checking for
 * a switch after each size-changing operation. The two thresholds form a band: the list becomes a
 * tree once it exceeds the array maximum and returns to an array only when it drops below the tree
 * minimum, so sizes in between keep whichever form is current. Each switch copies all elements
 * into a new backing list and asks the optional mapping factory to rebuild its mappings against
 * it. The list iterator tracks modCount and re-creates its underlying iterator after a switch.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.collection.tree.IMappedList;
import ch.dalbenex.util.collection.tree.MappableTreeList;
import ch.dalbenex.util.convert.ConvertingList;
import ch.dalbenex.util.convert.IConverter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.CheckForNull;

/**
 * A hybrid list switches the underlying {@link List} implementation between
 * {@link ArrayList} and <code>MappableTreeList</code> for providing good performance for small and
 * large lists.
 * 
 * Careful: This class is not synchronized.
 * 
 * @param <E>
 */
public class HybridList<E> extends AbstractList<E> {

  public interface IMappingFactory<E> {
    public void updateMappings(IValueIndexMappingSupport<E> mappingSupport);
  }

  /**
   * With the defaults, growing to 101 elements switches to a tree and shrinking to 49 switches
   * back; sizes 50 to 100 cause no switch.
   */
  private static final int TREE_MIN_SIZE = 50;

  private static final int ARRAY_MAX_SIZE = 100;

  /**
   * Replaced on every switch, which is why mappings over it are recreated through the factory.
   */
  private List<E> fList;

  private final int fArrayMaxSize;

  private final int fTreeMinSize;

  @CheckForNull
  private final IMappingFactory<E> fMappingFactory;

  private boolean fIsArrayList;

  public HybridList() {
    this(TREE_MIN_SIZE, ARRAY_MAX_SIZE, 10);
  }

  public HybridList(final int initialSize) {
    this(TREE_MIN_SIZE, ARRAY_MAX_SIZE, initialSize);
  }

  public HybridList(final Collection<E> initialValues) {
    this(TREE_MIN_SIZE, ARRAY_MAX_SIZE, initialValues);
  }

  public HybridList(final int treeMinSize, final int arrayMaxSize, final int initialSize) {
    this(treeMinSize, arrayMaxSize, initialSize, null);
  }

  public HybridList(final int treeMinSize, final int arrayMaxSize, final Collection<E> initialValues) {
    this(treeMinSize, arrayMaxSize, initialValues, null);
  }

  public HybridList(final int treeMinSize, final int arrayMaxSize, final int initialSize, @CheckForNull final IMappingFactory<E> mappingFactory) {
    // Keeps the band well formed: with treeMinSize above arrayMaxSize, a size between them would
    // qualify for both switches and flip on every operation.
    if (treeMinSize > arrayMaxSize)
      throw new IllegalArgumentException();
    fTreeMinSize = treeMinSize;
    fArrayMaxSize = arrayMaxSize;
    // An initial capacity above the array maximum starts with an empty tree; the first
    // size-changing operation turns it back into an array, since its size is then below the tree
    // minimum.
    fList = createInitialList(initialSize);
    fIsArrayList = fList instanceof ArrayList;
    fMappingFactory = mappingFactory;
    updateMappings(mappingFactory);
  }

  public HybridList(final int treeMinSize, final int arrayMaxSize, final Collection<E> initialValues, @CheckForNull final IMappingFactory<E> mappingFactory) {
    if (treeMinSize > arrayMaxSize)
      throw new IllegalArgumentException();
    fTreeMinSize = treeMinSize;
    fArrayMaxSize = arrayMaxSize;
    fList = createInitialList(initialValues.size());
    fIsArrayList = fList instanceof ArrayList;
    fList.addAll(initialValues);
    fMappingFactory = mappingFactory;
    updateMappings(mappingFactory);
  }

  public boolean isArrayList() {
    return fIsArrayList;
  }

  private AbstractList<E> createInitialList(final int initialSize) {
    return initialSize > fArrayMaxSize ? new MappableTreeList<E>() : new ArrayList<E>(initialSize);
  }

  /**
   * Returns true when the backing list was replaced, telling iterators to rebuild their position
   * over the new list.
   */
  private boolean exchangeList() {
    if (fList.size() > fArrayMaxSize && isArrayList()) {
      fList = replaceByTree(fList);
      fIsArrayList = false;
      updateMappings(fMappingFactory);
      return true;
    }
    if (fList.size() < fTreeMinSize && !isArrayList()) {
      fList = replaceByArrayList(fList);
      fIsArrayList = true;
      updateMappings(fMappingFactory);
      return true;
    }
    return false;
  }

  private void updateMappings(@CheckForNull final IMappingFactory<E> mappingFactory) {
    if (mappingFactory == null)
      return;
    // Each call hands the factory a new support object whose createMapping checks the
    // representation at call time, giving a converting view over the array or the tree's own
    // mapping.
    mappingFactory.updateMappings(new IValueIndexMappingSupport<E>() {

      @Override
      public <M> IMappedList<M> createMapping(final IConverter<E, M> converter) {
        if (isArrayList())
          return HybridList.this.createListMapper(converter);
        else
          return ((MappableTreeList<E>) fList).createMapping(converter);
      }
    });
  }

  @Override
  public int size() {
    return fList.size();
  }

  @Override
  public boolean contains(Object o) {
    return fList.contains(o);
  }

  @Override
  public Iterator<E> iterator() {
    // Iteration goes through the checked list iterator below, so modification tracking and
    // switching apply to it as well.
    return listIterator();
  }

  private static <E> List<E> replaceByArrayList(final List<E> oldList) {
    return new ArrayList<E>(oldList);
  }

  private static <E> List<E> replaceByTree(final List<E> oldList) {
    List<E> newList = new MappableTreeList<E>();
    newList.addAll(oldList);
    return newList;
  }

  @Override
  public ListIterator<E> listIterator(final int index) {
    return new ListIterator<E>() {

      private ListIterator<E> fParent;

      // Snapshot of modCount; a modification made through the outer list makes next, previous and
      // the index queries throw.
      private int fIteratorModCount;
      {
        fParent = fList.listIterator(index);
        fIteratorModCount = modCount;
      }

      private void checkForModification() {
        if (fIteratorModCount != modCount)
          throw new ConcurrentModificationException();
      }

      @Override
      public boolean hasNext() {
        return fParent.hasNext();
      }

      @Override
      public E next() {
        checkForModification();
        return fParent.next();
      }

      @Override
      public boolean hasPrevious() {
        return fParent.hasPrevious();
      }

      @Override
      public E previous() {
        checkForModification();
        return fParent.previous();
      }

      @Override
      public int nextIndex() {
        checkForModification();
        return fParent.nextIndex();
      }

      @Override
      public int previousIndex() {
        checkForModification();
        return fParent.previousIndex();
      }

      @Override
      public void remove() {
        checkForModification();
        fParent.remove();
        // The position is taken before a possible switch so a replacement iterator can resume at
        // the same index in the new list.
        final int nextIndex = fParent.nextIndex();
        if (exchangeList()) {
          fParent = fList.listIterator(nextIndex);
        }
        fIteratorModCount = modCount;
      }

      @Override
      public void set(E e) {
        checkForModification();
        fParent.set(e);
        fIteratorModCount = modCount;
      }

      @Override
      public void add(E e) {
        checkForModification();
        // Taken before the add, after which the cursor sits one further; e.g. adding at 100 in a
        // 100-element array gives 101 elements, a tree, and a new iterator at index 101, clamped
        // to the size.
        final int nextIndex = nextIndex();
        fParent.add(e);
        if (exchangeList()) {
          fParent = fList.listIterator(Math.min(fList.size(), nextIndex + 1));
        }
        fIteratorModCount = modCount;
      }
    };
  }

  @Override
  public void add(int index, E element) {
    // Counting the change first makes open iterators fail on their next checked call.
    ++modCount;
    fList.add(index, element);
    exchangeList();
  }

  @Override
  public E remove(int index) {
    ++modCount;
    E element = fList.remove(index);
    exchangeList();
    return element;
  }

  @Override
  public boolean remove(final Object o) {
    ++modCount;
    final boolean changed = fList.remove(o);
    // Only an actual removal changes the size, so the switch check is skipped otherwise.
    if (changed)
      exchangeList();
    return changed;
  }

  @Override
  public E get(int index) {
    return fList.get(index);
  }

  @Override
  public E set(int index, E element) {
    ++modCount;
    return fList.set(index, element);
  }

  @Override
  public int indexOf(Object o) {
    return fList.indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    return fList.lastIndexOf(o);
  }

  @Override
  public void clear() {
    ++modCount;
    fList.clear();
    exchangeList();
  }

  /**
   * Array-side mapping: a converting view over the list, with nothing to release on dispose.
   */
  private static class MappedList<E, M> extends ConvertingList<E, M> implements IMappedList<M> {

    public MappedList(final List<E> source, final IConverter<E, ? extends M> converter) {
      super(source, converter);
    }

    @Override
    public void dispose() {
    }
  }

  private <M> IMappedList<M> createListMapper(final IConverter<E, ? extends M> converter) {
    return new MappedList<E, M>(fList, converter);
  }

}
