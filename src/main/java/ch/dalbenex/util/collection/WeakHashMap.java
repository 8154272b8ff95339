/*
 * IMap backed by java.util.WeakHashMap through JavaMapAdapter, so an entry goes away once its key
 * is no longer strongly reachable; the constructors pass capacity and load factor straight
 * through, and instances need outside locking for concurrent use.
 */
package ch.dalbenex.util.collection;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "Nm" })
public class WeakHashMap<K, V> extends JavaMapAdapter<K, V> {
  private static final long serialVersionUID = 2L;

  public WeakHashMap(int initialCapacity, float loadFactor) {
    super(new java.util.WeakHashMap<K, V>(initialCapacity, loadFactor));
  }

  public WeakHashMap(int initialCapacity) {
    super(new java.util.WeakHashMap<K, V>(initialCapacity));
  }

  public WeakHashMap() {
    super(new java.util.WeakHashMap<K, V>());
  }

}
