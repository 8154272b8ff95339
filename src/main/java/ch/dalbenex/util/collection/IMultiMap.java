package ch.dalbenex.util.collection;

/**
 * A multi-map with keys and values that does not allow duplicate values.
 * 
 * Furthermore it should not be assumed that duplicate keys are allowed either.
 * 
 * @param <K>
 * @param <V>
 */
public interface IMultiMap<K, V> {

  public boolean contains(K key);

  public boolean contains(K key, V value);

  public int numberOfValues(K key);

  public boolean isEmpty();

  public int numberOfKeys();

  /**
   * Iterates the distinct keys.
   */
  public Iterable<K> keyIterable();

  @Deprecated
  public ISet<K> keySet();

  /**
   *
   * @param key
   * @return guaranteed non-null collection
   */
  public ICollection<V> get(K key);

  /**
   * Each entry pairs one key with the collection of all its values.
   */
  public IEntryIterator<K, ? extends ICollection<V>> entryIterator();

}
