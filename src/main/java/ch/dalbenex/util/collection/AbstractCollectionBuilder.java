package ch.dalbenex.util.collection;

/**
 * Base of the {@link ICollectionBuilder}s: {@link #addAll(Iterable)} goes through {@link #add(Object)}.
 */
public abstract class AbstractCollectionBuilder<E, C extends ICollection<E>> implements ICollectionBuilder<E, C> {

  @Override
  public int addAll(final Iterable<? extends E> elements) {
    int count = 0;
    for (final E element : elements) {
      if (add(element)) {
        count++;
      }
    }
    return count;
  }
}
