package ch.dalbenex.util.collection;

/**
 * An IMultiMap where all elements of a unique key have a order.
 * 
 * The ordering for a specific key can be changed by adding a new value.
 * 
 *
 * @param <K>
 * @param <V>
 */
public interface IMultiMapOrdered<K, V> extends IMultiMap<K, V> {

  /**
   * Narrowed to IList so that the values of a key keep their order.
   */
  @Override
  public IList<V> get(K key);

  @Override
  public IEntryIterator<K, ? extends IList<V>> entryIterator();

}
