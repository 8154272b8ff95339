/*
 * Memoizes the abstract uncachedGet per context. It stores either the value produced or the
 * RuntimeException thrown, so a later get replays the stored outcome instead of recomputing it.
 * Lookup, presence checks and clearing all go through a SimpleCache built on the same map that
 * subclasses see as fCache.
 */
package ch.dalbenex.util.cache;

import ch.dalbenex.util.ExecutionResult;
import ch.dalbenex.util.IThrowableResult;
import ch.dalbenex.util.ThrowableResult;
import ch.dalbenex.util.collection.HashMap;
import ch.dalbenex.util.collection.IMap;
import ch.dalbenex.util.collection.WeakHashMap;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public abstract class Cache<C, V> implements ICache<C, V> {

    private final SimpleCache<C, IThrowableResult<V, RuntimeException>> fSimpleCache;
    protected final IMap<C, IThrowableResult<V, RuntimeException>> fCache;

    protected Cache() {
        this(false);
    }

    protected Cache(final boolean weakHashMap) {
        this(weakHashMap ? new WeakHashMap<C, IThrowableResult<V, RuntimeException>>()
                : new HashMap<C, IThrowableResult<V, RuntimeException>>());
    }

    protected Cache(final IMap<C, IThrowableResult<V, RuntimeException>> map) {
        fCache = map;
        // The anonymous SimpleCache's hook wraps each computation as a result object. Only
        // RuntimeException is captured, so Errors and other throwables propagate to the caller.
        fSimpleCache = new SimpleCache<C, IThrowableResult<V, RuntimeException>>(map) {

            @Override
            protected IThrowableResult<V, RuntimeException> uncachedGet(final C context) {
                try {
                    return ExecutionResult.create(Cache.this.uncachedGet(context));
                } catch (final RuntimeException e) {
                    return ThrowableResult.create(e);
                }
            }
        };
    }

    @Override
    public V get(final C context) {
        // A captured exception reaches the caller through getOrThrow rather than as a returned
        // value.
        return fSimpleCache.get(context).getOrThrow();
    }

    public boolean hasValue(final C context) {
        return fSimpleCache.hasValue(context);
    }

    public void clear() {
        fSimpleCache.clear();
    }

    public void clear(final C context) {
        fSimpleCache.clear(context);
    }

    protected abstract V uncachedGet(C context);
}
