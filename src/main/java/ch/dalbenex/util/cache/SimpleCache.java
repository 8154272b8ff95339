package ch.dalbenex.util.cache;

import ch.dalbenex.util.collection.HashMap;
import ch.dalbenex.util.collection.IMap;
import ch.dalbenex.util.collection.WeakHashMap;

import net.jcip.annotations.NotThreadSafe;

/**
 * A cache for which it is assumed that a cached value and its context is
 * equivalent. Thus, get() first checks if the requested context is present
 * already, otherwise re-computes and returns the value for that context.
 * <p>
 * This cache is only meant for cases in which re-computation cannot fail and
 * they are not considered a (significant) bottleneck.
 * <p>
 * This cache does no locking or synchronization.
 * Derived classes must implement {@link #uncachedGet(Object)}.
 *
 * @param <C>
 *           the context type
 * @param <V>
 *           the value type
 */
@NotThreadSafe
public abstract class SimpleCache<C, V> implements ICache<C, V> {

   /**
    * Protected, so subclasses can reach the map directly. No synchronization guards it.
    */
   protected final IMap<C, V> fCache;

   /**
    * Create a new cache.
    */
   protected SimpleCache() {
      this(false);
   }

   /**
    * Create a new cache.
    * 
    * @param weak use a weak hash map (default: false)
    */
   protected SimpleCache(boolean weak) {
      this(weak ? new WeakHashMap() : new HashMap());
   }

   /**
    * Create a new cache using the provided map.
    *
    * @param map a (correctly implemented) map to use to store the cache
    *        content.
    */
   protected SimpleCache(final IMap<C,V> map) {
      fCache = map;
   }

   @Override
   public V get(final C context) {
      // Null counts as absent, so a null from uncachedGet is stored but recomputed on every call.
      V cachedValue = fCache.get(context);
      if (cachedValue == null) {
         cachedValue = uncachedGet(context);
         fCache.put(context, cachedValue);
      }
      return cachedValue;
   }

   /**
    * Uses containsKey, so a context stored with a null value reports true even though get
    * recomputes it.
    */
   public boolean hasValue(final C context) {
      return fCache.containsKey(context);
   }

   /**
    * Completely clears this cache: All contents are dropped.
    */
   public void clear() {
      fCache.clear();
   }

   /**
    * Remove a value from the cache. This is useful if the objects are cached
    * in-dependant, but you invalidate more than one at some event.
    *
    * @param context
    *           the context to remove
    */
   public void clear(final C context) {
      fCache.remove(context);
   }

   /**
    * Compute the value for a context that is not in the cache.
    * 
    * @param context
    *           the context to get the value for
    *
    * @return the newly computed value
    */
   protected abstract V uncachedGet(C context);

}
