/*
 * Backs JavaMapAdapter with a newly created java.util.HashMap; the copying constructors fill that
 * new map, so later changes to the source map are not seen through this one.
 */
package ch.dalbenex.util.collection;

import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
@edu.umd.cs.findbugs.annotations.SuppressWarnings("Nm")
public class HashMap<K, V> extends JavaMapAdapter<K, V> {

  private static final long serialVersionUID = 2L;

  public HashMap(final int initialCapacity, final float loadFactor) {
    super(new java.util.HashMap<K, V>(initialCapacity, loadFactor));
  }
  
  public HashMap(final int initialCapacity) {
    super(new java.util.HashMap<K, V>(initialCapacity));
  }
  
  public HashMap() {
    super(new java.util.HashMap<K, V>());
  }
  
  @Deprecated
  public HashMap(final Map<K, V> map) {
    super(new java.util.HashMap<K, V>(map));
  }

  public HashMap(final IMap<K, V> map) {
	// Sized to the source's entry count, then filled through putAll.
	super(new java.util.HashMap<K, V>(map.size()));
	putAll(map);
  }

}
