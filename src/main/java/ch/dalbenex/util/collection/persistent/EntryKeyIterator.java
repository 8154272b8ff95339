package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.IEntryIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

/**
 * A EntryIterator to Key Iterator transformer.
 * <p>
 * <h4>Generic Type: &lt;E&gt;</h4> The generic types E describes the type of the element of this iterator.
 * </p>
 */
public class EntryKeyIterator<E> implements Iterator<E> {

   /**
    * The Entry Iterator
    */
   @CheckForNull
   private IEntryIterator<E, ?> fEntryIterator = null;

   /**
    * Constructor.
    * 
    * @param entryIterator
    *           the entry iterator.
    */
   public EntryKeyIterator(final IEntryIterator<E, ?> entryIterator) {
      fEntryIterator = entryIterator;
      // The first entry is fetched here, so hasNext only checks for null. An empty entry iterator
      // is dropped at once.
      if (!fEntryIterator.next()) {
         fEntryIterator = null;
      }

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean hasNext() {
      if (fEntryIterator != null) {
         return true;
      }
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public E next() {
      if (fEntryIterator == null) {
         throw new NoSuchElementException();
      }
      // The key is read before advancing, because advancing moves the current entry. This iterator
      // stays one entry ahead and clears the reference at the end.
      final E result = fEntryIterator.getCurrentKey();
      if (!fEntryIterator.next()) {
         fEntryIterator = null;
      }
      return result;
   }

   /**
    * {@inheritDoc}<br>
    * <br>
    * The remove operation is not supported.
    */
   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }
}
