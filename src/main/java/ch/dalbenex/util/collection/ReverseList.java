package ch.dalbenex.util.collection;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A reversed view of a list.
 */
public class ReverseList<E> extends AbstractList<E> {

  private final List<E> fList;

  public ReverseList(final List<E> list) {
    fList = list;
  }

  @Override
  public E get(final int index) {
    return fList.get(fList.size() - 1 - index);
  }

  @Override
  public int size() {
    return fList.size();
  }

  /**
   * @return an iterator over the collection from its last element to its first.
   */
  public static <E> Iterator<E> iterator(final IIndexedCollection<E> collection) {
    return new Iterator<E>() {

      private int fIndex = collection.size();

      @Override
      public boolean hasNext() {
        return fIndex > 0;
      }

      @Override
      public E next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return collection.get(--fIndex);
      }
    };
  }
}
