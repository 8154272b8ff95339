package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.IEntryIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

/**
 * A EntryIterator to Value Iterator transformer.
 * <p>
 * Generic Type: &lt;V&gt; The generic types V describes the type of the element of this iterator.
 * </p>
 */
public class EntryValueIterator<V> implements Iterator<V> {

   /**
    * The Entry Iterator
    */
   @CheckForNull
   private IEntryIterator<?, V> fEntryIterator = null;

   /**
    * Constructor.
    * 
    * @param entryIterator
    *           the entry iterator.
    */
   public EntryValueIterator(final IEntryIterator<?, V> entryIterator) {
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
   public V next() {
      if (fEntryIterator == null) {
         throw new NoSuchElementException();
      }
      // The value is read before advancing, because advancing moves the current entry. This
      // iterator stays one entry ahead and clears the reference at the end.
      final V result = fEntryIterator.getCurrentValue();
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
