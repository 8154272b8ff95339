/*
 * Immutable ordered set of exactly one non-null element, where size, index 0, first, last and
 * membership all answer from the stored value. Iteration yields it once, forward and reverse
 * alike, and equality between two such sets compares only their values.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.AbstractOrderedCollection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ImmutableSingletonOrderedSet<E> extends AbstractOrderedCollection<E> implements IImmutableOrderedSet<E> {

  protected final E fValue;

  public ImmutableSingletonOrderedSet(E value) {
    // Null is refused, so membership, hashing and equality can call methods on the value.
    Assert.assertNotNull(value);
    fValue = value;
  }

  @Override
  public boolean contains(E element) {
    return containsAny(element);
  }

  @Override
  public boolean containsAny(Object object) {
    // Membership is equality with the stored value; a null argument gives false because the value
    // itself is never null.
    return fValue.equals(object);
  }

  @Override
  public E get(int index) {
    // Any index but 0 fails the assertion.
    Assert.assertEquals(0, index);
    return fValue;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public Iterator<E> iterator() {
    return new Iterator<E>() {

      private boolean fIterationDone = false;

      @Override
      public boolean hasNext() {
        // True until next has returned the value once; a second next throws
        // NoSuchElementException.
        return !fIterationDone;
      }

      @Override
      public E next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        fIterationDone = true;
        return fValue;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public Iterator<E> reverseIterator() {
    return iterator();
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public E getFirst() {
    return fValue;
  }

  @Override
  public E getLast() {
    return fValue;
  }

  @Override
  public String toString() {
    return new StringBuilder("[").append(fValue).append("]").toString();
  }

  @Override
  public final int hashCode() {
    int hashCode = 1;
    // With a value hash of 7 this gives 31 * 1 + 7 = 38.
    hashCode = 31 * hashCode + fValue.hashCode();
    return hashCode;
  }

  @Override
  public final boolean equals(Object o) {
    ImmutableSingletonOrderedSet<?> other = ObjectUtil.castOrNull(o, this.getClass());
    if (other == null) {
      // Objects not of this exact class are compared by the superclass instead.
      return super.equals(o);
    }
    return this.fValue.equals(other.fValue);
  }

  @Override
  public E getFirstOrNull() {
    return fValue;
  }

  @Override
  public E getLastOrNull() {
    return fValue;
  }

}
