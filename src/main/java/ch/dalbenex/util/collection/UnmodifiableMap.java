/*
 * Read-only view over an IMap: queries go to the wrapped map, and every mutator throws
 * UnsupportedOperationException. Collection views are wrapped by the JDK unmodifiable wrappers, so
 * changes made to the delegate still show through, but no change can be made through this view.
 */
package ch.dalbenex.util.collection;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class UnmodifiableMap<K, V> implements IMap<K, V> {

  private static final long serialVersionUID = 1L;
  private final IMap<K, V> fDelegate;

  /**
   * The delegate is kept by reference, not copied, so later changes to it are visible here.
   */
  public UnmodifiableMap(IMap<K, V> delegate) {
    fDelegate = delegate;
  }

  @Override
  public boolean containsKey(Object key) {
    return fDelegate.containsKey((K)key);
  }

  @Override
  public boolean containsValue(Object value) {
    return fDelegate.containsValue((V)value);
  }

  @Override
  public V get(Object key) {
    return fDelegate.get((K)key);
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // Passing an anonymous AbstractMap through Collections.unmodifiableMap and taking its entrySet
    // gives entries whose setValue throws, which a plain unmodifiableSet of the entries would not
    // block.
    return Collections.unmodifiableMap(new AbstractMap<K, V>() {
      @Override
      public Set<Map.Entry<K, V>> entrySet() {
        return fDelegate.entrySet();
      }
    }).entrySet();
  }

  @Override
  public boolean isEmpty() {
    return fDelegate.isEmpty();
  }

  @Override
  public Set<K> keySet() {
    return Collections.unmodifiableSet(fDelegate.keySet());
  }

  @Override
  public int size() {
    return fDelegate.size();
  }

  @Override
  public Collection<V> values() {
    return Collections.unmodifiableCollection(fDelegate.values());
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public V put(K key, V value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V remove(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(IMap<? extends K, ? extends V> m) {
    throw new UnsupportedOperationException();
  }

  /**
   * Equality, hash and text come from the delegate, so this view compares like the map it wraps.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return fDelegate.equals(other);
  }

  @Override
  public int hashCode() {
    return fDelegate.hashCode();
  }

  @Override
  public String toString() {
    return fDelegate.toString();
  }

}
