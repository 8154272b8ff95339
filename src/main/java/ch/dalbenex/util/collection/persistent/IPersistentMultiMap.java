package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.collection.IMultiMap;
import ch.dalbenex.util.collection.immutable.IImmutableUnOrderedSet;

/**
 * An interface Persistent MultiMap.
 *
 * <h4>Generic Type: &lt;K&gt;, &lt;V&gt;</h4> The generic types describes the keys and the value.
 * <p>
 * In contrast to the conventional map, also called a single-valued map, which maps keys to values, a multimap can map a
 * key to more than one value.
 * </p>
 * 
 */
public interface IPersistentMultiMap<K, V> extends IMultiMap<K, V> {

   /**
    * Returns an immutable set view of the keys contained in this map.
    *
    * @return an immutable set view of the keys contained in this map.
    */
   IImmutableUnOrderedSet<K> keySet();

}
