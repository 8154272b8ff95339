package ch.dalbenex.util.cache;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.collection.WeakValueMap;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

/**
 * A cache for which it is assumed that a cached value and its context is
 * equivalent. Thus, a synchronized get() call first checks if the requested
 * context is present already, otherwise re-computes and returns the value for
 * that context.
 * <p>
 * This cache is meant for cases in which re-computation cannot fail and a
 * single map synchronization is not considered a (significant) bottleneck.
 * <p>
 * This cache holds only weak references to its values, as a simple memory
 * system.
 * <p>
 * Derived classes must implement {@link #uncachedGet(Object)}.
 * <p>
 * This implementation is <em>performance optimized</em> for:
 * <ol>
 * <li>cached gets: once a value was generated for a context, further gets
 * return the cached value as long as it was not garbage collected.
 * <li>high concurrency: single gets inline the synchronization, to reduce
 * footprint. As uncached gets use weak references, the map locking performance
 * is probably neglectable.
 * <li>stable cache: it is expected, and assumed, that the cache does not grow
 * un-limited: the map .cleanup() method is not called, unless
 * {@link #cleanupCache()} is explicitly called.
 * </ol>
 *
 * @param <C>
 *           the context type
 * @param <V>
 *           the value type
 */
@ThreadSafe
public abstract class SafeWeakReferenceCache<C, V> {

   /**
    * Every access synchronizes on this map, which is also the lock held while uncachedGet runs.
    */
   private final WeakValueMap<C, V> fCache;

   /**
    * Create a new cache with initial size.
    *
    * @param size
    *            the size of the cache
    */
   public SafeWeakReferenceCache(int size) {
      this(new WeakValueMap<C, V>(size));
   }

   /**
    * Create a new cache.
    */
   public SafeWeakReferenceCache() {
      this(new WeakValueMap<C, V>());
   }

   /**
    * Create a new cache using the provided map.
    *
    * @param map
    *            the map to use to store the cache content
    */
   private SafeWeakReferenceCache(final WeakValueMap<C, V> map) {
      // Private, so only the two public constructors choose the map.
      fCache = map;
   }

   /**
    * Get a cached value for a context. If the value is already in the cache, it
    * is returned immediately.
    * <p>
    * If not in cache, this method immediately creates a value using the
    * {@link #uncachedGet(Object)} call and return this value.
    * <p>
    * The returned value is guaranteed to always not be null.
    * <p>
    * Beware of recursive access: this method always synchronizes on the cache
    * and calls {@link #uncachedGet(Object)} while holding the lock.
    * 
    * @param context
    *           the context for the {@link #uncachedGet(Object)} call
    *
    * @return the cached value, never null
    *
    * @see #getIfPresent(Object)
    */
   public V get(final C context) {
      // One lock covers lookup, computation and store, so concurrent gets for different contexts
      // wait for each other while uncachedGet runs. Java monitors are reentrant, so uncachedGet
      // may call get on the same thread.
      synchronized (fCache) {
         V cachedValue = fCache.get(context);
         if (cachedValue != null) {
            return cachedValue;
         }
         // A null lookup may mean the value was collected while its entry remains. Removing it
         // first lets the put below expect no previous value.
         fCache.remove(context);
         cachedValue = uncachedGet(context);
         // A null value would read as absent on the next get, so uncachedGet must not return null.
         Assert.assertNotNull(cachedValue);
         // The put must return null. A nested get for the same context inside uncachedGet would
         // already have filled the slot.
         Assert.assertNull("concurrent modification", fCache.put(context, cachedValue)); //$NON-NLS-1$
         return cachedValue;
      }
   }

   /**
    * Put a context with a key into the cache, if no value is present for the
    * context. An existing value is never overwritten.
    * <p>
    * Note that clear() and cleanupCache() are never called, so you risk cache
    * growth.
    * 
    * @param context
    *           the context to put
    * @param newValue
    *           the new cache value
    *
    * @return the old cache value, or null
    *
    * @see #put(Object, Object) to always add a new value
    * @see #get(Object), which may generate values
    */
   @CheckForNull
   public V putIfNotPresent(final C context, final V newValue) {
      // Check and put share one lock, so two callers cannot both see an empty slot and overwrite
      // each other.
      synchronized (fCache) {
         final V oldValue = fCache.get(context);
         if (oldValue != null) {
            return oldValue;
         }
         // The slot looked empty, so this normally stores newValue and returns null.
         return fCache.put(context, newValue);
      }
   }

   /**
    * Put a context with a key into the cache. (Over)write the existing value
    * for this context, if any.
    *
    * @param context
    *           the context
    * @param newValue
    *           the new cache value
    *
    * @return the old cache value, or null
    */
   @CheckForNull
   public V put(final C context, final V newValue) {
      synchronized (fCache) {
         return fCache.put(context, newValue);
      }
   }

   /**
    * Completely clear this cache: all contents are dropped.
    */
   public void clear() {
      synchronized (fCache) {
         fCache.clear();
      }
   }

   /**
    * Remove a value from the cache. This is useful if the objects are cached in context, but you
    * invalidate a whole set at once.
    *
    * @param context
    *           the context to remove
    */
   public void clear(final C context) {
      synchronized (fCache) {
         fCache.remove(context);
      }
   }

   /**
    * Perform a cleanup operation of the cache, allowing to clean the underlying
    * map. This may be a lengthy operation and may slow down les operations.
    * This method also is only useful for situations in which there is some way
    * to GC values of this cache.
    */
   public void cleanupCache() {
      // Runs under the cache lock, so every get, put and clear waits for the whole cleanup.
      synchronized (fCache) {
         fCache.cleanup();
      }
   }

   /**
    * Get a cached value for a context. If the value is already in the cache, it
    * is returned immediately.
    * 
    * @param context
    *           the context to look for
    *
    * @return the cached value, or null if none is present for the context
    *
    * @see #get(Object)
    */
   @CheckForNull
   public V getIfPresent(final C context) {
      synchronized (fCache) {
         return fCache.get(context);
      }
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
