/*
 * Keeps a bounded set of resident values using a clock scheme with hot, cold and test pages. _data
 * tracks each key: resident keys map to a PageData, and test keys, whose values were dropped, map
 * to null. _meta holds one MetaData per tracked key in a circular list walked by three hand
 * indices. Before each insert, _evict turns the cold hand, which in turn drives the hot and test
 * hands to keep the hot and test counts within bounds. The cold target _mem_cold grows when a test
 * key is set again and shrinks when a test page expires.
 */
package ch.dalbenex.util.cache;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.collection.tree.TreeList;
import ch.dalbenex.util.convert.ConvertingIterable;
import ch.dalbenex.util.convert.ConvertingIterator;
import ch.dalbenex.util.convert.IConverter;
import ch.dalbenex.util.filter.Filter;
import ch.dalbenex.util.filter.FilteredIterable;
import ch.dalbenex.util.filter.FilteredIterator;
import ch.dalbenex.util.filter.IFilter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public class ClockProCacheImpl<K, V> {

    private static enum PageState {
        TestPage, ColdPage, HotPage
    }

    /**
     * Equality and hash use both the key and the state, so lookups in _meta must name the page's
     * current state. A state change replaces the element through updateState. The key must not be
     * null.
     */
    private static class MetaData<K> {
        final PageState fState;
        final K fKey;

        public MetaData(final PageState state, final K key) {
            fState = state;
            fKey = key;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + fKey.hashCode();
            result = prime * result + fState.hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MetaData<?> other = (MetaData<?>) obj;
            if (!fKey.equals(other.fKey)) {
                return false;
            }
            if (fState != other.fState) {
                return false;
            }
            return true;
        }

        public MetaData<K> updateState(final PageState pageState) {
            return new MetaData<K>(pageState, fKey);
        }
    }

    protected static class PageData<V> {
        /**
         * Set on every get or update hit, and cleared when a hand gives the page a second chance.
         */
        public boolean fReferenceBit;
        public V fValue;

        protected PageData(final boolean referencebit, final V value) {
            fReferenceBit = referencebit;
            fValue = value;
        }
    }

    private final Map<K, PageData<V>> _data;
    /**
     * Inserts and deletes shift positions in the clock, so _meta_add and _meta_del adjust all
     * three hands to keep each one on the same page.
     */
    private final TreeList<MetaData<K>> _meta;
    private int _hand_pos_cold;
    private int _hand_pos_test;
    private int _hand_pos_hot;
    private int _count_cold;
    private int _count_test;
    private int _count_hot;
    private int _stat_get_hits;
    private int _stat_get_misses;
    private int _stat_set_hits;
    private int _stat_set_misses;
    /**
     * The adaptive cold target stays between 1 and _mem_max, and the hot target is _mem_max -
     * _mem_cold.
     */
    private int _mem_cold;
    private int _mem_max;

    public ClockProCacheImpl(final int maxSize) {
        _check_size(maxSize);
        _mem_max = maxSize;
        // Starting with the cold target at full size gives a hot target of zero, so the first
        // cold-to-hot promotion immediately runs the hot hand.
        _mem_cold = maxSize;
        _data = new HashMap<K, PageData<V>>();
        _meta = new TreeList<MetaData<K>>();
    }

    /**
     * Disposes only resident values, because the null filter skips test pages. _mem_max and the
     * adapted _mem_cold are kept, while hands, counts and statistics are reset.
     */
    private void clear() {
        // any values to dispose ?
        disposeValues(new ConvertingIterator<PageData<V>, V>(
                FilteredIterator.createFilteredIterator(_data.values().iterator(), Filter.<PageData<V>> exculdeNull()),
                new IConverter<PageData<V>, V>() {

                    @Nullable
                    @Override
                    public V convert(final PageData<V> from) {
                        return from.fValue;
                    }

                }));

        // reset fields
        _data.clear();
        _meta.clear();
        _hand_pos_cold = 0;
        _hand_pos_test = 0;
        _hand_pos_hot = 0;
        _count_cold = 0;
        _count_test = 0;
        _count_hot = 0;
        _stat_get_hits = 0;
        _stat_get_misses = 0;
        _stat_set_hits = 0;
        _stat_set_misses = 0;
    }

    protected void disposeValues(final Iterator<V> itValues) {
        // subclasses may override
    }

    /**
     * Return value associated with key
     */
    @CheckForNull
    public V get(final K key) {
        // A key with a null entry is a test page. It is reported as a miss and not revived; only
        // set revives it.
        if (_data.containsKey(key)) {
            final PageData<V> data = _data.get(key);
            if (data != null) {
                // Cache Hit
                data.fReferenceBit = true;
                _stat_get_hits++;
                return data.fValue;
            }
        }
        // Cache Miss (key unknown or only in the TEST list)
        _stat_get_misses++;
        return null;
    }

    /**
     * Set key to value in cache.
     *
     * @param key
     *            the key
     * @param value
     *            the value, must not be null
     */
    public void set(final K key, final V value) {
        // Null is rejected because a null entry in _data marks a test page.
        Assert.assertNotNull(value);
        if (_data.containsKey(key)) {
            final PageData<V> pageData = _data.get(key);
            if (pageData != null) {
                // Element already resident in cache? --> Update
                disposeValue(pageData.fValue);
                pageData.fReferenceBit = true;
                pageData.fValue = value;
                _stat_set_hits++;
                return;
            } else {
                // Cache Miss: you were in the TEST list
                if (_mem_cold < _mem_max) {
                    // A test key that is set again means cold pages left too soon, so the cold
                    // target grows, capped at _mem_max.
                    _mem_cold = _mem_cold + 1;
                }
                _data.put(key, new PageData<V>(false, value));
                _meta_del(new MetaData<K>(PageState.TestPage, key));
                _count_test--;
                // _meta_add runs _evict first, so other pages may be demoted or dropped before
                // this one is placed.
                _meta_add(new MetaData<K>(PageState.HotPage, key));
                _count_hot++;
                _stat_set_misses++;
            }
        } else {
            // Cache Miss: Element not resident in any list
            _data.put(key, new PageData<V>(false, value));
            // A new key starts cold with its bit clear, so the cold hand's first visit turns it
            // into a test page unless it is read before then.
            _meta_add(new MetaData<K>(PageState.ColdPage, key));
            _count_cold++;
            _stat_set_misses++;
        }
    }

    /**
     * Remove key from cache.
     */
    public void remove(final K key) {
        if (!_data.containsKey(key)) {
            return;
        }
        if (_data.get(key) == null) {
            // if there are no reference from the cache, it is in the test only
            // list
            _data.remove(key);
            _meta_del(new MetaData<K>(PageState.TestPage, key));
            _count_test--;
        } else {
            disposeValue(_data.remove(key).fValue);
            // The resident state is found by probing both possible states, because MetaData
            // equality includes the state.
            if (_meta.contains(new MetaData<K>(PageState.ColdPage, key))) {
                _meta_del(new MetaData<K>(PageState.ColdPage, key));
                _count_cold--;
            } else if (_meta.contains(new MetaData<K>(PageState.HotPage, key))) {
                _meta_del(new MetaData<K>(PageState.HotPage, key));
                _count_hot--;
            }
        }
    }

    /**
     * Check if value exists. Note: the hand is not moved, can be called safely
     * as often as needed
     */
    public boolean is_cached(final K key) {
        // Unlike get, this touches neither the reference bit nor the statistics.
        if (_data.containsKey(key)) {
            if (_data.get(key) != null // physically it is there, not just a test
                    // page
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shrinking clamps the cold target to the new size and runs the cold hand until the number of
     * resident pages is below the new maximum. Growing changes only _mem_max.
     */
    public void set_size(final int size) {
        _check_size(size);
        _mem_max = size;
        _mem_cold = Math.min(_mem_cold, size);
        _evict();
    }

    public void cache_clear() {
        clear();
    }

    public static class CacheStats {
        public final int f_stat_get_hits;
        public final int f_stat_get_misses;
        public final int f_stat_set_hits;
        public final int f_stat_set_misses;
        public final int f_mem_max;
        public final int f_mem_cold;
        public final int f_size;
        public final int f_count_hot;
        public final int f_count_cold;
        public final int f_count_test;

        public CacheStats(final int stat_get_hits, final int stat_get_misses, final int stat_set_hits,
                final int stat_set_misses, final int mem_max, final int mem_cold, final int size,
                final int count_hot, final int count_cold, final int count_test) {
            f_stat_get_hits = stat_get_hits;
            f_stat_get_misses = stat_get_misses;
            f_stat_set_hits = stat_set_hits;
            f_stat_set_misses = stat_set_misses;
            f_mem_max = mem_max;
            f_mem_cold = mem_cold;
            f_size = size;
            f_count_hot = count_hot;
            f_count_cold = count_cold;
            f_count_test = count_test;
        }
    }

    /**
     * Size counts resident pages only, that is hot plus cold; test pages are reported separately.
     */
    public CacheStats cache_stats() {
        return new CacheStats(_stat_get_hits, _stat_get_misses, _stat_set_hits, _stat_set_misses, _mem_max, _mem_cold,
                _count_hot + _count_cold, _count_hot, _count_cold, _count_test);
    }

    /**
     * The hot hand clears a set reference bit, which gives the page a second chance, and demotes
     * an unreferenced hot page to cold; it passes over other states. At the test hand's position
     * it first runs the test hand one step. That step may delete a page and shift _hand_pos_hot,
     * so the page is read only afterwards.
     */
    private void _hand_hot() {
        // hand in test region?
        if (_hand_pos_hot == _hand_pos_test) {
            // move test
            _hand_test();
        }
        final MetaData<K> meta = _meta.get(_hand_pos_hot);
        if (meta.fState == PageState.HotPage) {
            // hot page? - check reference bit
            final PageData<V> data = _data.get(meta.fKey);
            if (data.fReferenceBit) {
                data.fReferenceBit = false;
            } else {
                // hot key without second chance
                _meta.set(_hand_pos_hot, meta.updateState(PageState.ColdPage));
                _count_hot--;
                _count_cold++;
            }
        }
        // next page
        _hand_pos_hot++;
        if (_hand_pos_hot >= _meta.size()) {
            _hand_pos_hot = 0;
        }
    }

    /**
     * The cold hand turns an unreferenced cold page into a test page and a referenced one into a
     * hot page. It then runs the other hands to keep test pages at most _mem_max and hot pages at
     * most _mem_max - _mem_cold. Example: with a _mem_max of 10 and a _mem_cold of 7, a fourth hot
     * page makes the hot hand run until at most three hot pages remain.
     */
    private void _hand_cold() {
        final MetaData<K> meta = _meta.get(_hand_pos_cold);
        if (meta.fState == PageState.ColdPage) {
            // cold page?
            final PageData<V> data = _data.get(meta.fKey);
            // is referencebit of the cold page k set? --> move to hot
            if (!data.fReferenceBit) {
                // no reference bit
                // this marks a value as 'not stored' (but its still
                // managed)
                _meta.set(_hand_pos_cold, meta.updateState(PageState.TestPage));
                // put returns the previous PageData, whose value is released; the key stays in
                // _data as a test marker.
                disposeValue(_data.put(meta.fKey, null).fValue);
                _count_cold--;
                _count_test++;
                while (_mem_max < _count_test) {
                    _hand_test();
                }
            } else {
                // referenced cold page is now hot
                _meta.set(_hand_pos_cold, meta.updateState(PageState.HotPage));
                data.fReferenceBit = false;
                _count_cold--;
                _count_hot++;
            }
        }
        // take next position/page next time
        _hand_pos_cold++;
        if (_hand_pos_cold >= _meta.size()) {
            _hand_pos_cold = 0;
        }
        // move hot-cold boundary if there are too many hot pages
        while (_mem_max - _mem_cold < _count_hot) {
            _hand_hot();
        }
    }

    protected void disposeValue(final V value) {
    }

    /**
     * The test hand drops an expired test page from _data and _meta and lowers the cold target to
     * no less than 1. At the cold hand's position it first runs the cold hand one step.
     */
    private void _hand_test() {
        if (_hand_pos_test == _hand_pos_cold) {
            _hand_cold();
        }
        final MetaData<K> meta = _meta.get(_hand_pos_test);
        if (meta.fState == PageState.TestPage) {
            // test page? - remove from data and meta
            _data.remove(meta.fKey);
            // Deleting at this hand's index moves the hand back one place, so the increment below
            // lands on the page that slid into the freed slot.
            _meta_del(meta);
            _count_test--;
            // shrink the cold target size, but keep at least 1
            if (_mem_cold > 1) {
                _mem_cold--;
            }
        }
        // take next position/page next time
        _hand_pos_test++;
        if (_hand_pos_test >= _meta.size()) {
            _hand_pos_test = 0;
        }
    }

    /**
     * Leaves room for exactly one insert. Example: with a _mem_max of 3 and three resident pages,
     * the cold hand keeps turning until some cold page becomes a test page.
     */
    private void _evict() {
        // cache is full --> run the cold hand
        while (_mem_max <= _count_hot + _count_cold) {
            // handles evict --> test on demand
            _hand_cold();
        }
    }

    // ----------- maintain hand_meta ---------
    public void _check_size(final int size) {
        if (size < 3) {
            throw new IllegalArgumentException("Cache size too small, minimum size is 3.");
        }
    }

    /**
     * Inserts at the hot hand's index, just behind that hand in clock order, then shifts the
     * hands. Example: with [A,B,C] and hands hot 1, cold 2, test 1, adding X gives [A,X,B,C] with
     * hot 2, cold 3, test 2, so the hands stay on B, C and B. A cold hand at the hot hand's index
     * is not shifted and ends on the new page.
     */
    public void _meta_add(final MetaData<K> meta) {
        // Evicting first keeps resident pages within _mem_max after the add. Any deletions it
        // makes settle _hand_pos_hot before that value is used as the insert index.
        _evict();
        _meta.add(_hand_pos_hot, meta);

        // compute length of meta
        final int max_pos = _meta.size();

        // move all
        if (_hand_pos_cold > _hand_pos_hot) {
            _hand_pos_cold++;
            if (_hand_pos_cold >= max_pos) {
                _hand_pos_cold = 0;
            }
        }
        if (_hand_pos_test >= _hand_pos_hot) {
            _hand_pos_test++;
            if (_hand_pos_test >= max_pos) {
                _hand_pos_test = 0;
            }
        }

        // offset pos_hot
        _hand_pos_hot++;
        if (_hand_pos_hot >= max_pos) {
            _hand_pos_hot = 0;
        }
    }

    /**
     * The page must match in key and state. Each hand at or after the removed index moves back one
     * place, and a hand that falls below zero wraps to the new last index.
     */
    private void _meta_del(final MetaData<K> meta) {
        // return key index from meta
        final int index = _meta.indexOf(meta);
        _meta.remove(index);

        final int max_pos = Math.max(0, _meta.size() - 1);

        if (_hand_pos_hot >= index) {
            _hand_pos_hot--;
            if (_hand_pos_hot < 0) {
                _hand_pos_hot = max_pos;
            }
        }
        if (_hand_pos_cold >= index) {
            _hand_pos_cold--;
            if (_hand_pos_cold < 0) {
                _hand_pos_cold = max_pos;
            }
        }
        if (_hand_pos_test >= index) {
            _hand_pos_test--;
            if (_hand_pos_test < 0) {
                _hand_pos_test = max_pos;
            }
        }
    }

    /**
     * Counts by a full scan of _meta, independent of the running counters.
     */
    public int _count_type(final EnumSet<PageState> pagetype) {
        int count = 0;
        for (final MetaData<K> d : _meta) {
            final PageState status = d.fState;
            if (pagetype.contains(status)) {
                count++;
            }
        }
        return count;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return _count_cold + _count_hot;
    }

    /**
     * Yields only keys of resident pages, skipping test entries whose PageData is null.
     */
    public Iterable<K> getKeyIterable() {
        return ConvertingIterable.create(
                FilteredIterable.create(_data.entrySet(), new IFilter<Map.Entry<K, PageData<V>>>() {

                    @Override
                    public boolean include(final Map.Entry<K, PageData<V>> element) {
                        if (element.getValue() != null) {
                            // exclude pages in the test list
                            return true;
                        }
                        return false;
                    }
                }), new IConverter<Map.Entry<K, PageData<V>>, K>() {

                    @Nullable
                    @Override
                    public K convert(final Map.Entry<K, PageData<V>> from) {
                        return from.getKey();
                    }
                });
    }

}
