/*
 * Chains several iterables into one sequence: each call to iterator maps the outer iterable's
 * elements to their iterators and hands that sequence of iterators to a CompoundIterator.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;

import ch.dalbenex.util.convert.IConverter;

/**
 * Iterable which joins multiple iterables to one, without copying their elements.
 */
public class CompoundIterable<E> implements Iterable<E> {

  private final Iterable<? extends Iterable<? extends E>> fIterables;

  public CompoundIterable(final Iterable<? extends Iterable<? extends E>> iterables) {
    fIterables = iterables;
  }

  public static <E> CompoundIterable<E> create(final Iterable<? extends Iterable<? extends E>> iterables) {
    return new CompoundIterable<E>(iterables);
  }

  @Override
  public Iterator<E> iterator() {
    // A new iterator is taken from the outer iterable on each call, so every returned iterator
    // starts from the first inner iterable.
    return new CompoundIterator<E>(CollectionUtil.convert(fIterables.iterator(),
        new IConverter<Iterable<? extends E>, Iterator<? extends E>>() {

          @Override
          public Iterator<? extends E> convert(final Iterable<? extends E> iterable) {
            return iterable.iterator();
          }
        }));
  }
}
