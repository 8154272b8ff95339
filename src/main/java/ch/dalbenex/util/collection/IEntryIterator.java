package ch.dalbenex.util.collection;

import java.util.NoSuchElementException;

/**
 * Faster access for multi-maps entries without the costs of {@link Map.Entry}
 *
 */
public interface IEntryIterator<K, V> {

  /**
   * Advances to the next entry; returns false when none remain.
   */
  boolean next();

  K getCurrentKey() throws NoSuchElementException;

  V getCurrentValue() throws NoSuchElementException;

}
