/*
 * Keeps an immutable map from keys to sets of values as a hash trie. The map object holds a root
 * bucket and a key identificator; it hashes each key once with that identificator and sends the
 * hash, with a shift of 0, down through the buckets. Every update returns either the same bucket,
 * when nothing changed, or a new one, and the map either returns itself or wraps the new root in a
 * new map. Buckets change shape as they grow past 12 entries or shrink: empty, one entry, one key
 * with many values, a sorted run of colliding entries, or a 16-slot table that routes on four hash
 * bits per level. Removal reports a fully emptied bucket as null, which the map replaces with the
 * shared empty bucket; iteration keeps a stack of buckets and lets each bucket move the iterator
 * itself.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.DefaultIdentificator;
import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.collection.AbstractUnOrderedCollection;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.IEntryIterator;
import ch.dalbenex.util.collection.immutable.IImmutableUnOrderedSet;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;

import net.jcip.annotations.Immutable;

/**
 * Immutable hash trie based on the hash {@link Integer} of the keys. Each level of the trie consumes
 * {@link #HASH_BITS} bits of the key hash.
 */
@Immutable
public class PersistentMultiMapUnOrdered2<K, V> implements IPersistentMultiMapUnOrdered<K, V>
{
    private static final long serialVersionUID = 1L;

    /**
     * Contract shared by every bucket shape. keyHash is the identificator's hash of key. rshift
     * tells how many low hash bits the table levels above have already used; each table level
     * passes rshift + HASH_BITS to its child. Callers compare the result of put and remove by
     * reference, so an implementation must return this when nothing changes.
     */
    @Immutable
    protected interface IBucket<K, V> extends Serializable
    {
        /**
         * Returns the value set of key; a key that is absent gives the shared empty unordered set,
         * never null.
         */
        IPersistentUnOrderedSet<V> get(IIdentificator<? super K> identificator, K key, int keyHash, int rshift);

        boolean containsKey(IIdentificator<? super K> identificator, K key, int keyHash, int rshift);

        boolean contains(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift);

        int size();

        /**
         * Returns this when the pair is already present; otherwise returns a new bucket, which may
         * have another shape than this one.
         */
        IBucket<K, V> put(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift);

        /**
         * Returns this when the pair is absent, and null when the removed pair was the last entry
         * of the bucket; callers turn null into an empty slot or the empty bucket.
         */
        @CheckForNull
        IBucket<K, V> remove(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift);

        /**
         * Position the {@link IEntryIterator} at the next entry, in an arbitrary function determined order.
         *
         * @param iter
         *            The iterator to position.
         * @return true if there is a next entry, false otherwise
         */
        boolean findNext(EntryIterator<K, V> iter);

        /**
         * Get the first key.
         *
         * @return The first key.
         * @throws NoSuchElementException
         *             if there is no key.
         */
        K getFirstKey() throws NoSuchElementException;

    }

    /**
     * Walks the trie depth first. The stack holds the buckets from the root down to the current
     * one, and fPos[d] is the next child or entry position at depth d, where d is the stack size
     * minus one. Each bucket's findNext reads and advances its own position, pushes children and
     * sets the current entry.
     */
    private static class EntryIterator<K, V> implements IEntryIterator<K, IPersistentUnOrderedSet<V>>
    {

        /**
         * Sized MAX_HEIGHT; both structures are indexed by depth, so the depth must stay below
         * MAX_HEIGHT.
         */
        private final Deque<IBucket<K, V>> fBucketStack = new ArrayDeque<>(MAX_HEIGHT);
        private final int[] fPos = new int[MAX_HEIGHT];
        @CheckForNull
        private K fCurrentKey = null;
        @CheckForNull
        private IPersistentUnOrderedSet<V> fCurrentValue = null;

        public EntryIterator(IBucket<K, V> root)
        {
            fBucketStack.push(root);
        }

        /**
         * Reads the position of the deepest bucket and then advances it. With the root and one
         * pushed table on the stack, the size is 2, so fPos[1] is the counter returned.
         */
        public int getAndIncrementIndex()
        {
            final int top = fBucketStack.size() - 1;
            return fPos[top]++;
        }

        /**
         * The counter is reset before the push because the slot at the new depth may still hold
         * the final position of a sibling subtree that was popped earlier.
         */
        public void push(IBucket<K, V> bucket)
        {
            fPos[fBucketStack.size()] = 0;
            fBucketStack.push(bucket);
        }

        public void setCurrent(K key, IPersistentUnOrderedSet<V> value)
        {
            fCurrentKey = key;
            fCurrentValue = value;
        }

        @Override
        public boolean next()
        {
            // The stack only becomes empty after findNext has popped everything and the current
            // entry has already been cleared.
            if (fBucketStack.isEmpty())
            {
                return false;
            } else if (findNext())
            {
                return true;
            } else
            {
                // Clearing the current entry makes the getters throw once the iteration is over.
                fCurrentKey = null;
                fCurrentValue = null;
                return false;
            }
        }

        @Override
        public K getCurrentKey()
        {
            // Before the first next and after the end there is no current key, so the getter
            // throws instead of returning null.
            if (fCurrentKey == null)
            {
                throw new NoSuchElementException();
            }
            return fCurrentKey;
        }

        @Override
        @CheckForNull
        public IPersistentUnOrderedSet<V> getCurrentValue()
        {
            // Whether an entry is current is judged by the key, the same check the key getter
            // uses.
            if (fCurrentKey == null)
            {
                throw new NoSuchElementException();
            }
            return fCurrentValue;
        }

        /**
         * Asks the deepest bucket for the next entry and pops it when it is exhausted, then
         * retries with its parent. Trace for a table whose slot 3 holds a single entry: the table
         * pushes the entry bucket, which reports its entry. On the next call that bucket is
         * peeked, reports false at position 1 and is popped, and the table goes on scanning from
         * slot 4.
         */
        @CheckForNull
        private boolean findNext()
        {
            while (!fBucketStack.isEmpty())
            {
                final IBucket<K, V> top = fBucketStack.peek();
                if (top.findNext(this))
                {
                    return true;
                } else
                {
                    fBucketStack.pop();
                }
            }
            return false;
        }
    }

    // ====================================================================================================
    // publics
    // ====================================================================================================

    /**
     * @param <K>
     *            the type.
     * @param <V>
     *            the value.
     *
     * @return returns an empty persistent multi map.
     */
    public static <K, V> PersistentMultiMapUnOrdered2<K, V> empty()
    {
        // One shared instance stands for every K and V; it uses the default identificator through
        // the no-argument constructor.
        return (PersistentMultiMapUnOrdered2<K, V>) EMPTY_MAP;
    }

    /**
     * @param <K>
     *            the type.
     * @param <V>
     *            the value type.
     * @param identificator
     *            the identificator
     *
     * @return returns an empty persistent multi map for the given identificator.
     */
    public static <K, V> PersistentMultiMapUnOrdered2<K, V> empty(IIdentificator<? super K> identificator)
    {
        // A new map is built on each call, because the identificator is kept per map.
        return new PersistentMultiMapUnOrdered2<>(identificator);
    }

    // ====================================================================================================
    // inners
    // ====================================================================================================

    private static final EmptyBucket<Object, Object> EMPTY_BUCKET = new EmptyBucket<>();

    /**
     * Declared after EMPTY_BUCKET on purpose: static fields are initialised in textual order, and
     * this instance's constructor reads EMPTY_BUCKET through emptyBucket(). In the other order its
     * root would be null.
     */
    private static final PersistentMultiMapUnOrdered2<Object, Object> EMPTY_MAP = new PersistentMultiMapUnOrdered2<Object, Object>()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public IEntryIterator<Object, ? extends ICollection<Object>> entryIterator()
        {
            // Builds an iterator over the empty bucket; its first next fails at once, because the
            // empty bucket has no entry.
            return new EntryIterator<Object, Object>(EMPTY_BUCKET);
        }

    };

    /**
     * Never null: removals that empty the whole trie substitute the empty bucket.
     */
    private final IBucket<K, V> fRoot;
    /**
     * Gives the hash and the equality used for keys. Values always use their own hashCode and
     * equals.
     */
    private IIdentificator<? super K> fKeyIdentificator;

    /**
     * Stateless bucket shared through EMPTY_BUCKET. It answers every query negatively, and put
     * starts a trie with a single entry whatever the shift.
     */
    private static class EmptyBucket<K, V> implements IBucket<K, V>
    {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean containsKey(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
        {
            return false;
        }

        @Override
        public boolean contains(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            return false;
        }

        @Override
        public IPersistentUnOrderedSet<V> get(IIdentificator<? super K> identificator, K key, int keyHash, int rshift)
        {
            return PersistentCollections.emptyUnOrderedSet();
        }

        @Override
        public IBucket<K, V> put(IIdentificator<? super K> keyIdentificator, K key, int keyHash, V value, int rshift)
        {
            // value.hashCode() is cached in the new bucket so that later lookups can compare
            // hashes before calling equals.
            return new SingleEntryBucket<>(key, value, keyHash, value.hashCode());
        }

        @Override
        public IBucket<K, V> remove(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            // Returns itself rather than null, so removing from an empty map keeps the same root
            // and the same map object.
            return this;
        }

        @Override
        public int size()
        {
            return 0;
        }

        @Override
        public boolean findNext(EntryIterator<K, V> iter)
        {
            return false;
        }

        @Override
        public K getFirstKey() throws NoSuchElementException
        {
            throw new NoSuchElementException();
        }
    }

    /**
     * Holds one key with exactly one value. It is also the value set of that key, so get returns
     * the bucket itself and no set needs to be allocated.
     */
    private static class SingleEntryBucket<K, V> implements IBucket<K, V>, IPersistentUnOrderedSet<V>
    {
        private static final long serialVersionUID = 1L;

        private final K fKey;
        private final V fValue;
        private final int fKeyHash;
        private final int fValueHash;

        public SingleEntryBucket(K key, V value, int keyHash, int valueHash)
        {
            fKey = key;
            fValue = value;
            fKeyHash = keyHash;
            fValueHash = valueHash;
        }

        @Override
        public boolean containsKey(IIdentificator<? super K> comparator, K key, int keyHash, int rshift)
        {
            // The cached hash is compared first, so equals on the identificator only runs for keys
            // whose hash matches.
            if ((fKeyHash == keyHash) && comparator.equals(key, fKey))
            {
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            if (containsKey(identificator, key, keyHash, rshift) && containsValue(value))
            {
                return true;
            }
            return false;
        }

        private boolean containsValue(V value)
        {
            if (getContainedValueOrNull(value) != null)
            {
                return true;
            }
            return false;
        }

        @CheckForNull
        private V getContainedValueOrNull(V value)
        {
            // Same two-step test for values: cached hash, then equals. The stored instance is
            // returned, not the argument.
            return ((fValueHash == value.hashCode()) && fValue.equals(value)) ? fValue : null;
        }

        @Override
        public IPersistentUnOrderedSet<V> get(IIdentificator<? super K> identificator, K key, int keyHash, int rshift)
        {
            if (!containsKey(identificator, key, keyHash, rshift))
            {
                return PersistentCollections.emptyUnOrderedSet();
            }
            return this;
        }

        @Override
        public IBucket<K, V> put(IIdentificator<? super K> keyIdentificator, K key, int keyHash, V value, int rshift)
        {
            // Three outcomes: same key and same value returns this; same key with a new value
            // grows into a one-key bucket holding both values; a different key gives a two-entry
            // collision bucket.
            final boolean containsKey = containsKey(keyIdentificator, key, keyHash, rshift);
            if (containsKey)
            { // same key: if collision
                if (containsValue(value))
                {
                    return this;
                }
                // The order of the two values does not matter here; the one-key bucket stores them
                // in a hash set.
                return new SingleKeyBucket<K, V>(key, keyHash, arrayOf(value, fValue));
            }
            final int valueHash = value.hashCode();
            final Object[] keyValues;
            final int[] hashes;
            // Orders the two entries by key hash and then by value hash, as the collision bucket
            // requires. Example: stored key hash 9 with value hash 4, new key hash 5, so the new
            // pair goes first; with new key hash 9 and value hash 2 it also goes first.
            if ((keyHash < fKeyHash) || ((keyHash == fKeyHash) && (valueHash < fValueHash)))
            {
                keyValues = arrayOf(key, value, fKey, fValue);
                hashes = new int[]
                    { keyHash, valueHash, fKeyHash, fValueHash };
            } else
            {
                keyValues = arrayOf(fKey, fValue, key, value);
                hashes = new int[]
                    { fKeyHash, fValueHash, keyHash, valueHash };
            }
            if (containsKey)
            {
                keyValues[2] = null;
            }
            // Both entries keep their key slot filled, since the keys differ and each one starts
            // its own run.
            return new CollisionBucket<K, V>(keyValues, hashes);
        }

        @Override
        public IBucket<K, V> remove(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            // Removing the only pair empties the bucket, which is reported as null.
            if (contains(identificator, key, keyHash, value, rshift))
            {
                return null;
            }
            return this;
        }

        @Override
        public int size()
        {
            return 1;
        }

        @Override
        public boolean findNext(EntryIterator<K, V> iter)
        {
            // Holds a single entry: position 0 yields it, and any later position reports that this
            // bucket is exhausted.
            if (iter.getAndIncrementIndex() == 0)
            {
                iter.setCurrent(fKey, this);
                return true;
            }
            return false;
        }

        @Override
        public K getFirstKey() throws NoSuchElementException
        {
            // Never throws, since this bucket always holds one key.
            return fKey;
        }

        // ================================================================================
        // unordered set interface
        // ================================================================================

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public V getFirstOrNull()
        {
            return fValue;
        }

        @Override
        public V getFirst() throws NoSuchElementException
        {
            return fValue;
        }

        @Override
        public Iterator<V> iterator()
        {
            return Collections.singleton(fValue).iterator();
        }

        @Override
        public boolean contains(V value)
        {
            return containsValue(value);
        }

        @Override
        @CheckForNull
        public V getContainedOrNull(V element)
        {
            return getContainedValueOrNull(element);
        }

        @Override
        public IPersistentUnOrderedSet<V> add(V value)
        {
            if (contains(value))
            {
                return this;
            }
            // Gives a separate two-element set; this bucket can only hold one value.
            return PersistentCollections.asUnOrderedSet(fValue, value);
        }

        @Override
        public IPersistentUnOrderedSet<V> addAll(Iterable<? extends V> values)
        {
            // Builds a fresh hash set from the own value plus the given ones, and keeps this when
            // builder.addAll returns 0.
            final PersistentHamtSet.Builder<V> builder = PersistentHamtSet.buildHamtSet();
            builder.add(fValue);
            if (builder.addAll(values) == 0)
            {
                return this;
            }
            return builder.createCollection();
        }

        @Override
        public IPersistentUnOrderedSet<V> remove(V value)
        {
            if (contains(value))
            {
                return PersistentCollections.emptyUnOrderedSet();
            }
            return this;
        }

        @Override
        public IPersistentUnOrderedSet<V> removeAll(Iterable<? extends V> values)
        {
            // TODO optimization
            Iterator<? extends V> it = values.iterator();
            while (it.hasNext())
            {
                V value = it.next();
                // Any given value equal to the single value empties the set, so the scan stops at
                // the first match.
                if (containsValue(value))
                {
                    return PersistentCollections.emptyUnOrderedSet();
                }
            }
            return this;
        }

        @Override
        public IPersistentUnOrderedSet<V> clear()
        {
            return PersistentCollections.emptyUnOrderedSet();
        }
    }

    /**
     * Holds one key with two or more values in a PersistentHamtSet, which compares values with the
     * default identificator. The bucket itself is the value set that get returns for its key.
     */
    private static class SingleKeyBucket<K, V> extends PersistentHamtSet<V>
            implements PersistentMultiMapUnOrdered2.IBucket<K, V>
    {
        private static final long serialVersionUID = 1L;

        private final K fKey;
        private final int fKeyHash;

        public SingleKeyBucket(K key, int keyHash, PersistentHamtSet.IEntry<V> root)
        {
            super(DefaultIdentificator.instance(), root);
            fKey = key;
            fKeyHash = keyHash;
        }

        public SingleKeyBucket(K key, int keyHash, V[] values)
        {
            // Builds a hash set from the array and keeps only that set's root table, so the values
            // are stored once.
            this(key, keyHash, PersistentHamtSet.<V>empty().addAll(Arrays.asList(values)).fRootTable);
        }

        @Override
        public IPersistentUnOrderedSet<V> get(IIdentificator<? super K> identificator, K key, int keyHash, int rshift)
        {
            if (!containsKey(identificator, key, keyHash, rshift))
            {
                return PersistentCollections.emptyUnOrderedSet();
            }
            return this;
        }

        @Override
        public boolean containsKey(IIdentificator<? super K> identificator, K key, int keyHash, int rshift)
        {
            if ((fKeyHash == keyHash) && identificator.equals(fKey, key))
            {
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            if (containsKey(identificator, key, keyHash, rshift) && contains(value))
            {
                return true;
            }
            return false;
        }

        @Override
        public PersistentMultiMapUnOrdered2.IBucket<K, V> put(IIdentificator<? super K> keyIdentificator, K key,
                int keyHash, V value, int rshift)
        {
            // For another key, a bucket with fewer than COMPACT_BUCKET_SPLIT_SIZE values becomes a
            // collision bucket. A larger one becomes a hash table when the key hashes differ;
            // equal hashes throw.
            if (!containsKey(keyIdentificator, key, keyHash, rshift))
            { // different key: if there is collision
              // go into collision mode
              // else build a hashtable with this bucket at the appropriate position
                if (size() < PersistentMultiMapUnOrdered2.COMPACT_BUCKET_SPLIT_SIZE)
                {
                    // Starts with the new pair and then puts each own value under fKey. Example: 3
                    // own values end as 4 entries. The size test keeps the result at or below 12
                    // entries (11 + 1), so these puts never split.
                    PersistentMultiMapUnOrdered2.IBucket<K, V> collisionbucket = new PersistentMultiMapUnOrdered2.CollisionBucket<K, V>(
                            PersistentMultiMapUnOrdered2.arrayOf(key, value), new int[]
                                { keyHash, value.hashCode() });
                    for (final V myValue : this)
                    { // TODO optimization
                        collisionbucket = collisionbucket.put(keyIdentificator, fKey, fKeyHash, myValue, rshift);
                    }
                    return collisionbucket;
                } else if (keyHash != fKeyHash)
                {
                    final PersistentMultiMapUnOrdered2.IBucket<K, V>[] hashtable = PersistentMultiMapUnOrdered2
                            .createHashtable();
                    // Places this bucket in the slot chosen by its key hash at the current shift
                    // and gives the table its value count as size. The following put either fills
                    // another slot or, when the slot matches, recurses into this bucket with
                    // rshift + HASH_BITS.
                    final int tableIdx = PersistentMultiMapUnOrdered2.tableIndex(fKeyHash, rshift);
                    hashtable[tableIdx] = this;
                    final PersistentMultiMapUnOrdered2.HashBucket<K, V> hashBucket = new PersistentMultiMapUnOrdered2.HashBucket<K, V>(
                            hashtable, size());
                    return hashBucket.put(keyIdentificator, key, keyHash, value, rshift);
                } else
                {
                    // hashtable in CollisionBucket not supported yet
                    throw new RuntimeException("Not yet supported");
                }
            } else
            {
                // The set's add returns this when the value is already present, so the bucket is
                // kept as is.
                final PersistentHamtSet<V> newSet = add(value);
                if (newSet == this)
                {
                    return this;
                }
                return new SingleKeyBucket<K, V>(key, keyHash, newSet.fRootTable);
            }
        }

        @Override
        public PersistentMultiMapUnOrdered2.IBucket<K, V> remove(IIdentificator<? super K> identificator, K key,
                int keyHash, V value, int rshift)
        {
            if (!containsKey(identificator, key, keyHash, rshift))
            {
                return this;
            }
            // The set's one-argument remove, not the bucket method.
            final IPersistentUnOrderedSet<V> newSet = remove(value);
            if (newSet == this)
            {
                return this;
            }
            if (newSet.isEmpty())
            {
                // The last value of the key is gone, so the bucket is reported as emptied.
                return null;
            }
            // Rewraps the smaller set's root table under the same key.
            return new SingleKeyBucket<K, V>(key, keyHash, ((PersistentHamtSet<V>) newSet).fRootTable);
        }

        @Override
        public boolean findNext(PersistentMultiMapUnOrdered2.EntryIterator<K, V> iter)
        {
            // Like a single entry: one key, so only position 0 yields an entry.
            if (iter.getAndIncrementIndex() == 0)
            {
                iter.setCurrent(fKey, this);
                return true;
            }
            return false;
        }

        @Override
        public K getFirstKey() throws NoSuchElementException
        {
            return fKey;
        }
    }

    /**
     * Read-only view of one key's run of entries in a collision bucket: fSize entries starting at
     * fStartIndex. Reads go straight to the bucket's arrays, so nothing is copied.
     */
    static class CollisionBucketSubSet<K, V> extends AbstractUnOrderedCollection<V>
            implements
                IPersistentUnOrderedSet<V>
    {

        private static final long serialVersionUID = 1L;

        final int fStartIndex;
        final int fSize;
        final CollisionBucket<K, V> fBucket;

        public CollisionBucketSubSet(int startIndex, int size, CollisionBucket<K, V> bucket)
        {
            fStartIndex = startIndex;
            fSize = size;
            fBucket = bucket;
        }

        @Override
        public boolean isEmpty()
        {
            // Views are only built for a key that was found, so the run holds at least one entry.
            return false;
        }

        @Override
        public int size()
        {
            return fSize;
        }

        @Override
        @CheckForNull
        public V getFirstOrNull()
        {
            return fBucket.getValue(fStartIndex);
        }

        @Override
        public Iterator<V> iterator()
        {
            return new CollisionBucketSubSetIterator<>(this);
        }

        @Override
        public boolean contains(V value)
        {
            if (getContainedOrNull(value) != null)
            {
                return true;
            }
            return false;
        }

        @Override
        @CheckForNull
        public V getContainedOrNull(V value)
        {
            final int valueHash = value.hashCode();
            // Linear scan of the run, comparing the cached value hash before equals.
            for (int i = 0; i < fSize; i++)
            {
                final int index = fStartIndex + i;
                if (fBucket.valueHash(index) == valueHash && fBucket.getValue(index).equals(value))
                {
                    return fBucket.getValue(index);
                }
            }
            return null;
        }

        @CheckReturnValue
        @Override
        public IPersistentUnOrderedSet<V> add(V element)
        {
            // The view cannot produce changed sets; callers must change the map instead.
            throw new UnsupportedOperationException();
        }

        @CheckReturnValue
        @Override
        public IPersistentUnOrderedSet<V> addAll(Iterable<? extends V> elements)
        {
            throw new UnsupportedOperationException();
        }

        @CheckReturnValue
        @Override
        public IPersistentUnOrderedSet<V> remove(V element)
        {
            throw new UnsupportedOperationException();
        }

        @CheckReturnValue
        @Override
        public IPersistentUnOrderedSet<V> removeAll(Iterable<? extends V> elements)
        {
            throw new UnsupportedOperationException();
        }

        @CheckReturnValue
        @Override
        public IPersistentUnOrderedSet<V> clear()
        {
            // Clearing needs no bucket state, so it returns the shared empty set.
            return PersistentCollections.emptyUnOrderedSet();
        }
    }

    /**
     * List of (key, value) pairs with their hashes, sorted by key hash and value hash. Consecutive entries of the
     * same key hold the key only in the first entry; the key slot of the following entries is null.
     */
    static class CollisionBucket<K, V> implements IBucket<K, V>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Flattened pairs: entry i has its key at 2i and its value at 2i + 1, and fHashes uses the
         * same layout for key hash and value hash. Example: two values of key A followed by one of
         * key B give keys {A, null, B} and three value slots.
         */
        private final Object[] fKeyValues;
        private final int[] fHashes;

        CollisionBucket(Object[] keyValues, int[] hashes)
        {
            fKeyValues = keyValues;
            fHashes = hashes;
        }

        @Override
        public boolean containsKey(IIdentificator<? super K> identificator, K key, int keyHash, int rshift)
        {
            // firstIndexOf gives the first entry of the key's run, or a negative insertion point
            // when the key is absent.
            if (firstIndexOf(identificator, key, keyHash) >= 0)
            {
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            final int firstKeyIndex = firstIndexOf(identificator, key, keyHash);
            if (firstKeyIndex < 0)
            {
                return false;
            }
            if (indexOf(firstKeyIndex, value, value.hashCode()) >= 0)
            {
                return true;
            }
            return false;
        }

        @Override
        @CheckForNull
        public IPersistentUnOrderedSet<V> get(IIdentificator<? super K> identificator, K key, int keyHash, int rshift)
        {
            final int firstKeyIndex = firstIndexOf(identificator, key, keyHash);
            if (firstKeyIndex < 0)
            {
                return PersistentCollections.emptyUnOrderedSet();
            }
            // The run length is counted from the first entry up to the next non-null key slot or
            // the end.
            final int size = keyCount(firstKeyIndex);
            return new CollisionBucketSubSet<K, V>(firstKeyIndex, size, this);
        }

        private int keyHash(int idx)
        {
            return fHashes[2 * idx];
        }

        private int valueHash(int idx)
        {
            return fHashes[2 * idx + 1];
        }

        /**
         * Scans in key-hash order and stops at the first larger hash. Example: key hashes [5, 5,
         * 9] and a search for hash 7 stop at i = 2 and return -3, so insertion goes at 2. Entries
         * with an equal hash but another key are passed over, so a new key lands after them.
         */
        private int firstIndexOf(IIdentificator<? super K> identificator, K key, int keyHash)
        {
            for (int i = 0; i < entryCount(); i++)
            {
                if (keyHash < keyHash(i))
                {
                    return -i - 1;
                } else if (keyHash == keyHash(i) && identificator.equals(key, getKey(i)))
                {
                    return i;
                }
            }
            return -entryCount() - 1;
        }

        /**
         * Example: key slots {A, null, null, B} with startPos 0 stop at index 3, which gives 3
         * values for A.
         */
        private int keyCount(int startPos)
        {
            int index = startPos + 1;
            while ((index < entryCount()) && (getKey(index) == null))
            {
                index++;
            }
            return index - startPos;
        }

        /**
         * Scans the run in value-hash order. It returns the matching index, or -(insertion point)
         * - 1 where a larger value hash or the end of the run is met. Example: a run at 3..5 with
         * value hashes 10, 20, 30 and a search for 25 returns -6. A negative startPos is passed
         * back unchanged, so for an absent key the caller gets firstIndexOf's insertion point.
         */
        private int indexOf(int startPos, V value, int valueHash)
        {
            int index = startPos;
            if (index < 0)
            {
                return index;
            }

            do
            {
                if (valueHash(index) > valueHash)
                {
                    return -index - 1;
                } else if (valueHash == valueHash(index) && getValue(index).equals(value))
                {
                    return index;
                }
                index++;
            } while (((index < entryCount()) && (getKey(index) == null)));
            return -index - 1;
        }

        @Override
        public IBucket<K, V> put(IIdentificator<? super K> keyIdentificator, K key, int keyHash, V value, int rshift)
        {
            // An existing pair returns this. Otherwise the pair is inserted at its sorted
            // position, or the bucket splits into a hash table when it would grow past the limit.
            final int valueHash = value.hashCode();
            final int firstKeyIndex = firstIndexOf(keyIdentificator, key, keyHash);
            int index = indexOf(firstKeyIndex, value, valueHash);
            if (index >= 0)
            {
                return this;
            }
            index = -index - 1;
            final int newSize = entryCount() + 1;
            // The 13th entry triggers the split. Once rshift reaches 32 every hash bit has been
            // used, so the bucket just keeps growing instead.
            if ((newSize > COMPACT_BUCKET_SPLIT_SIZE) && (rshift < (Integer.SIZE)))
            {
                // split into hash tables
                final IBucket<K, V>[] hashtable = buildHashtable(keyIdentificator, key, keyHash, value, valueHash,
                        rshift);
                return new HashBucket<K, V>(hashtable, newSize);
            }
            // copyOf pads the new last entry with null and 0; the loop below shifts entries upward
            // into it.
            final Object[] newKeyValues = Arrays.copyOf(fKeyValues, 2 * newSize);
            final int[] newHashValues = Arrays.copyOf(fHashes, 2 * newSize);

            // copy values
            for (int i = newSize - 1; i > index; i--)
            { // TODO document and optimize
                // Each entry from index onward moves up one place. The loop walks from the end so
                // that no entry is overwritten before it has been moved.
                newKeyValues[2 * i] = newKeyValues[2 * (i - 1)];
                newKeyValues[2 * i + 1] = newKeyValues[2 * (i - 1) + 1];
                newHashValues[2 * i] = newHashValues[2 * i - 2];
                newHashValues[2 * i + 1] = newHashValues[2 * i - 1];
            }
            // handle (normal) current position
            newKeyValues[2 * index] = key;
            newKeyValues[2 * index + 1] = value;
            newHashValues[2 * index] = keyHash;
            newHashValues[2 * index + 1] = valueHash;

            // Keeps only the first entry of a run holding the key. When the new value sorts before
            // the old first one, index equals firstKeyIndex, so the old first, now at index + 1,
            // loses its key. Otherwise the new entry sits inside the run and gets a null key.
            if (firstKeyIndex >= 0)
            { // first key entry also matches
              // if it has been the same position
              // the new one needs an empty key
              // else set the old one to empty
                if (firstKeyIndex == index)
                {
                    newKeyValues[2 * (firstKeyIndex + 1)] = null;
                } else
                {
                    newKeyValues[2 * index] = null;
                }
            }
            return new CollisionBucket<>(newKeyValues, newHashValues);
        }

        private IBucket<K, V>[] buildHashtable(IIdentificator<? super K> identificator, K key, int keyHash, V value,
                int valueHash, int rshift)
        {
            // Continuation entries have a null key slot, so currentKey carries forward the last
            // key seen. Each value is then re-put under its real key, and the new pair is added
            // last.
            final IBucket<K, V>[] hashtable = createHashtable();
            K currentKey = null;
            for (int i = 0; i < entryCount(); i++)
            {
                if (getKey(i) != null)
                {
                    currentKey = getKey(i);
                }
                putEntry(identificator, hashtable, currentKey, keyHash(i), getValue(i), valueHash(i), rshift);
            }
            putEntry(identificator, hashtable, key, keyHash, value, valueHash, rshift);
            return hashtable;
        }

        private static <K, V> void putEntry(IIdentificator<? super K> identificator, final IBucket<K, V>[] hashtable,
                K key, int keyHash, V value, int valueHash, int rshift)
        {
            // A free slot gets a single entry. An occupied slot takes the pair through its own put
            // one level deeper, which can turn it into a one-key bucket, a collision bucket or
            // another table.
            final int tableIdx = tableIndex(keyHash, rshift);
            if (hashtable[tableIdx] == null)
            {
                hashtable[tableIdx] = new SingleEntryBucket<K, V>(key, value, keyHash, valueHash);
            } else
            {
                hashtable[tableIdx] = hashtable[tableIdx].put(identificator, key, keyHash, value, rshift + HASH_BITS);
            }
        }

        @CheckForNull
        @Override
        public IBucket<K, V> remove(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            /*
             * algorithm: - get key position - if not exists return - get position - if not exists return - count
             * position entries: - 0 return empty - 1..n copy the other entries
             */
            final int firstKeyIndex = firstIndexOf(identificator, key, keyHash);
            // Key or value not found leaves the bucket unchanged, which the caller detects by
            // reference.
            if (firstKeyIndex < 0)
            {
                return this;
            }
            final int valueHash = value.hashCode();
            final int index = indexOf(firstKeyIndex, value, valueHash);
            if (index < 0)
            {
                return this;
            }
            final int newSize = entryCount() - 1;
            if (newSize == 0)
            {
                // The only entry was removed, so the emptied bucket is reported as null.
                return null;
            }
            // Entries before index are copied in place and entries after it move down one place.
            final Object[] newKeyValues = createArray(2 * newSize);
            final int[] newHashValues = new int[2 * newSize];
            // copy first
            for (int i = 0; i < index; i++)
            { // TODO define copy for keyValue
                newKeyValues[2 * i] = fKeyValues[2 * i];
                newKeyValues[2 * i + 1] = fKeyValues[2 * i + 1];
                newHashValues[2 * i] = fHashes[2 * i];
                newHashValues[2 * i + 1] = fHashes[2 * i + 1];
            }
            // copy back
            for (int i = index + 1; i < entryCount(); i++)
            { // TODO define copy for keyValue
                newKeyValues[2 * (i - 1)] = fKeyValues[2 * i];
                newKeyValues[2 * (i - 1) + 1] = fKeyValues[2 * i + 1];
                newHashValues[2 * (i - 1)] = fHashes[2 * i];
                newHashValues[2 * (i - 1) + 1] = fHashes[2 * i + 1];
            }
            // if the first entry of the key was deleted, the key has to be set on the following entry
            if (firstKeyIndex < newSize && newKeyValues[2 * firstKeyIndex] == null)
            {
                // The argument key fills the slot; the identificator judged it equal to the stored
                // one. The test firstKeyIndex < newSize skips this step when the removed entry was
                // the last one in the array.
                newKeyValues[2 * firstKeyIndex] = key;
            }

            return new CollisionBucket<K, V>(newKeyValues, newHashValues);
        }

        @Override
        public int size()
        {
            return entryCount();
        }

        @Override
        public boolean findNext(EntryIterator<K, V> iter)
        {
            int index;
            // Continuation entries, with a null key, are skipped; each key is reported once, with
            // a view over its whole run.
            while ((index = iter.getAndIncrementIndex()) < entryCount())
            {
                if (getKey(index) != null)
                {
                    final int size = keyCount(index);
                    iter.setCurrent(getKey(index), new CollisionBucketSubSet<K, V>(index, size, this));
                    return true;
                }
            }
            return false;
        }

        @Override
        public K getFirstKey() throws NoSuchElementException
        {
            // Entry 0 always starts a run, so its key slot is never null.
            return getKey(0);
        }

        final V getValue(int i)
        {
            return (V) fKeyValues[2 * i + 1];
        }

        private K getKey(int i)
        {
            return (K) fKeyValues[2 * i];
        }

        private int entryCount()
        {
            // Each entry takes two slots, so the entry count is half the array length.
            return fKeyValues.length / 2;
        }
    }

    /**
     * Table of HASH_TABLE_SIZE children indexed by four hash bits at the current shift; a null
     * slot is empty. fSize is the total number of entries below this table, kept so that size()
     * needs no walk.
     */
    private static class HashBucket<K, V> implements IBucket<K, V>
    {
        private static final long serialVersionUID = 1L;

        private final IBucket<K, V>[] fHashtable;
        private final int fSize;

        HashBucket(IBucket<K, V>[] hashtable, int size)
        {
            assert hashtable.length == HASH_TABLE_SIZE;
            fHashtable = hashtable;
            fSize = size;
        }

        private IBucket<K, V> bucketOf(int hashvalue, int rshift)
        {
            // Routing depends only on the key hash, so every value of one key reaches the same
            // child.
            return fHashtable[tableIndex(hashvalue, rshift)];
        }

        @Override
        public boolean containsKey(IIdentificator<? super K> comparator, K key, int keyHash, int rshift)
        {
            final IBucket<K, V> bucket = bucketOf(keyHash, rshift);
            if (bucket == null)
            {
                return false;
            }
            return bucket.containsKey(comparator, key, keyHash, rshift + HASH_BITS);
        }

        @Override
        public boolean contains(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            final IBucket<K, V> bucket = bucketOf(keyHash, rshift);
            if (bucket == null)
            {
                return false;
            }
            return bucket.contains(identificator, key, keyHash, value, rshift + HASH_BITS);
        }

        @Override
        public IPersistentUnOrderedSet<V> get(IIdentificator<? super K> identificator, K key, int keyHash, int rshift)
        {
            final IBucket<K, V> bucket = bucketOf(keyHash, rshift);
            if (bucket == null)
            {
                return PersistentCollections.emptyUnOrderedSet();
            }
            return bucket.get(identificator, key, keyHash, rshift + HASH_BITS);
        }

        @Override
        public IBucket<K, V> put(IIdentificator<? super K> keyIdentificator, K key, int keyHash, V value, int rshift)
        {
            // The size is adjusted by the child's change. Example: fSize 20 and a child that grows
            // from 3 to 4 entries give 20 - 3 + 4 = 21.
            final int index = tableIndex(keyHash, rshift);
            final IBucket<K, V> bucket = fHashtable[index];
            final IBucket<K, V> newBucket;
            final int oldSize;
            if (bucket == null)
            {
                newBucket = new SingleEntryBucket<K, V>(key, value, keyHash, value.hashCode());
                oldSize = 0;
            } else
            {
                newBucket = bucket.put(keyIdentificator, key, keyHash, value, rshift + HASH_BITS);
                if (newBucket == bucket)
                {
                    // The child is unchanged, so the pair is already present and the table stays
                    // shared.
                    return this;
                }
                oldSize = bucket.size();
            }
            // The slot array is cloned before the write, so this table and the tables sharing it
            // stay unchanged.
            final IBucket<K, V>[] newTable = fHashtable.clone();
            newTable[index] = newBucket;
            final int newSize = fSize - oldSize + newBucket.size();

            return new HashBucket<K, V>(newTable, newSize);
        }

        @Override
        public IBucket<K, V> remove(IIdentificator<? super K> identificator, K key, int keyHash, V value, int rshift)
        {
            // A changed child means exactly one pair was removed, so the size drops by one. A
            // child returning null leaves its slot null.
            final int index = tableIndex(keyHash, rshift);
            final IBucket<K, V> bucket = fHashtable[index];
            if (bucket == null)
            {
                return this;
            }
            final IBucket<K, V> newBucket = bucket.remove(identificator, key, keyHash, value, rshift + HASH_BITS);
            if (newBucket == bucket)
            {
                return this;
            }
            final IBucket<K, V>[] newTable = fHashtable.clone();
            newTable[index] = newBucket;

            return fSize == 1 ? null : new HashBucket<K, V>(newTable, fSize - 1); // an emptied bucket is null, as in the other buckets
        }

        @Override
        public int size()
        {
            return fSize;
        }

        /**
         * Skips empty slots, pushes the next child and lets it report its first entry. When a slot
         * runs out, the position passes HASH_TABLE_SIZE and the iterator pops this table.
         */
        @Override
        public boolean findNext(EntryIterator<K, V> iter)
        {
            int idx;
            do
            {
                idx = iter.getAndIncrementIndex();
                if (idx >= HASH_TABLE_SIZE)
                {
                    return false;
                }
            } while (fHashtable[idx] == null);
            iter.push(fHashtable[idx]);
            return fHashtable[idx].findNext(iter);
        }

        @Override
        public K getFirstKey() throws NoSuchElementException
        {
            // Returns the first key of the lowest occupied slot.
            for (int i = 0; i < HASH_TABLE_SIZE; i++)
            {
                if (fHashtable[i] != null)
                {
                    return fHashtable[i].getFirstKey();
                }
            }
            throw new NoSuchElementException();
        }
    }

    /**
     * Unchecked cast: the array is really Object[], which is only right while callers store it as
     * Object[] or read single elements.
     */
    @SuppressWarnings("unchecked")
    private static <E> E[] createArray(int size)
    {
        return (E[]) new Object[size];
    }

    @SuppressWarnings("unchecked")
    private static <K, V> IBucket<K, V>[] createHashtable()
    {
        // Raw array, since generic arrays cannot be created directly.
        return new IBucket[HASH_TABLE_SIZE];
    }

    @SafeVarargs
    private static <X> X[] arrayOf(X... array)
    {
        // Returns the varargs array itself, so a call such as arrayOf(key, value) gives a new
        // array sized to its arguments.
        return array;
    }

    @SuppressWarnings("unchecked")
    private static <K, V> IBucket<K, V> emptyBucket()
    {
        // One empty bucket serves all K and V, as it holds no state.
        return (IBucket<K, V>) EMPTY_BUCKET;
    }

    private static int tableIndex(int hash, int rshift)
    {
        // Unsigned shift, then mask. Example: hash 0x2A7 with rshift 4 gives 0x2A & 15 = 10.
        // Negative hashes also give indexes from 0 to 15.
        return (hash >>> rshift) & HASH_MASK;
    }

    // ====================================================================================================
    // constructores
    // ====================================================================================================

    // -----------------------------------------------------------------------------------------------------
    // private
    // -----------------------------------------------------------------------------------------------------

    private static final int HASH_BITS = 4;
    /**
     * With HASH_BITS = 4, each table has 16 slots and the mask is 15.
     */
    private static final int HASH_TABLE_SIZE = 1 << HASH_BITS;
    private static final int HASH_MASK = HASH_TABLE_SIZE - 1;
    /**
     * 16 * 3 / 4 = 12: a collision bucket splits at its 13th entry, and a one-key bucket with
     * fewer than 12 values turns into a collision bucket when another key arrives.
     */
    private static final int COMPACT_BUCKET_SPLIT_SIZE = HASH_TABLE_SIZE * 3 / 4;
    /**
     * 10 + 32 / 4 = 18: the capacity of the iterator's bucket stack and the length of its position
     * array.
     */
    private static final int MAX_HEIGHT = 10 + (Integer.SIZE / HASH_BITS);

    // -----------------------------------------------------------------------------------------------------
    // protected
    // -----------------------------------------------------------------------------------------------------

    protected PersistentMultiMapUnOrdered2()
    {
        // Default identificator and the shared empty root.
        this(DefaultIdentificator.<K>instance(), emptyBucket());
    }

    protected PersistentMultiMapUnOrdered2(IIdentificator<? super K> identificator)
    {
        this(identificator, emptyBucket());
    }

    protected PersistentMultiMapUnOrdered2(IIdentificator<? super K> identificator, IBucket<K, V> root)
    {
        fKeyIdentificator = identificator;
        fRoot = root;
    }

    // ====================================================================================================
    // implementation ipersistentmap
    // ====================================================================================================

    @Override
    public boolean isEmpty()
    {
        // The root's size counts stored pairs; removals that empty the trie leave the empty
        // bucket, whose size is 0.
        if (fRoot.size() == 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean contains(K key)
    {
        // Each query hashes the key once at the root and starts at shift 0.
        return fRoot.containsKey(fKeyIdentificator, key, fKeyIdentificator.hashCode(key), 0);
    }

    @Override
    public boolean contains(K key, V value)
    {
        return fRoot.contains(fKeyIdentificator, key, fKeyIdentificator.hashCode(key), value, 0);
    }

    @Override
    @CheckForNull
    public IPersistentUnOrderedSet<V> get(K key)
    {
        return fRoot.get(fKeyIdentificator, key, fKeyIdentificator.hashCode(key), 0);
    }

    @Override
    public PersistentMultiMapUnOrdered2<K, V> clear()
    {
        return empty(fKeyIdentificator);
    }

    @Override
    public PersistentMultiMapUnOrdered2<K, V> put(K key, V value)
    {
        // Nulls are rejected here because buckets call hashCode and equals on keys and values.
        if (key == null || value == null)
        {
            throw new NullPointerException();
        }
        final IBucket<K, V> newRoot = fRoot.put(fKeyIdentificator, key, fKeyIdentificator.hashCode(key), value, 0);
        // Returning the same object lets callers spot a pair that was already present by
        // reference.
        if (newRoot == fRoot)
        {
            return this;
        }
        return new PersistentMultiMapUnOrdered2<K, V>(fKeyIdentificator, newRoot);
    }

    @Override
    public PersistentMultiMapUnOrdered2<K, V> remove(K key, V value)
    {
        IBucket<K, V> newRoot = fRoot.remove(fKeyIdentificator, key, fKeyIdentificator.hashCode(key), value, 0);
        if (newRoot == fRoot)
        {
            return this;
        }
        // The pair was the last one, so the shared empty bucket stands in for the null root.
        if (newRoot == null)
        {
            newRoot = emptyBucket();
        }
        return new PersistentMultiMapUnOrdered2<K, V>(fKeyIdentificator, newRoot);
    }

    @CheckForNull
    public K getFirstKeyOrNull()
    {
        // Checked first because the empty bucket throws from getFirstKey.
        if (isEmpty())
        {
            return null;
        }
        return fRoot.getFirstKey();
    }

    // ====================================================================================================
    // implementation ipersistentmultimap unordered
    // ====================================================================================================

    @Override
    public int numberOfValues(K key)
    {
        // An absent key gives the empty set, so its count is 0.
        return get(key).size();
    }

    @Override
    public int numberOfKeys()
    {
        // Walks one entry per key through the iterator, so the cost grows with the number of keys.
        int count = 0;
        for (final IEntryIterator<K, ?> entries = entryIterator(); entries.next();)
        {
            count++;
        }
        return count;
    }

    @Override
    public Iterable<K> keyIterable()
    {
        return new Iterable<K>()
        {
            @Override
            public Iterator<K> iterator()
            {
                // Each call to iterator starts a fresh walk from the current root.
                return new EntryKeyIterator<>(new EntryIterator<K, V>(fRoot));
            }

        };
    }

    @Override
    public IEntryIterator<K, ? extends ICollection<V>> entryIterator()
    {
        return new EntryIterator<K, V>(fRoot);
    }

    @Override
    public PersistentMultiMapUnOrdered2<K, V> putAll(K key, ICollection<? extends V> values)
    {
        // Checking emptiness first avoids hashing the key for nothing.
        if (values.isEmpty())
        {
            return this;
        }
        IBucket<K, V> newRoot = fRoot;
        final int keyHash = fKeyIdentificator.hashCode(key);
        for (final V value : values)
        {
            newRoot = newRoot.put(fKeyIdentificator, key, keyHash, value, 0);
        }
        // Once values is non-empty, a new map object is returned even when every pair was already
        // present.
        return new PersistentMultiMapUnOrdered2<K, V>(fKeyIdentificator, newRoot);
    }

    @Override
    public IPersistentMultiMapUnOrdered<K, V> remove(K key)
    {
        // TODO optimization
        return removeAll(key, get(key));
    }

    @Override
    public IPersistentMultiMapUnOrdered<K, V> removeAll(K key, ICollection<? extends V> values)
    {
        // TODO optimization using bucket entryiterator
        if (values.isEmpty())
        {
            return this;
        }
        IBucket<K, V> newRoot = fRoot;
        final int keyHash = fKeyIdentificator.hashCode(key);
        for (final V value : values)
        {
            // Once a remove empties the trie, the empty bucket takes the null's place and the
            // remaining removes on it have no effect.
            newRoot = newRoot.remove(fKeyIdentificator, key, keyHash, value, 0);
            // returns null if all values are deleted!
            if (newRoot == null)
            {
                newRoot = emptyBucket();
            }
        }
        return new PersistentMultiMapUnOrdered2<K, V>(fKeyIdentificator, newRoot);
    }

    @Override
    public IImmutableUnOrderedSet<K> keySet()
    {
        // Anonymous read-only view over this map's keys; size() walks the trie on every call.
        return new IImmutableUnOrderedSet<K>()
        {
            @Override
            public int size()
            {
                return numberOfKeys();
            }

            @Override
            public boolean isEmpty()
            {
                if (this.size() == 0)
                {
                    return true;
                }
                return false;
            }

            @CheckForNull
            @Override
            public K getFirstOrNull()
            {
                return CollectionUtil.firstOrNull(keyIterable());
            }

            @Override
            public K getFirst() throws NoSuchElementException
            {
                return CollectionUtil.first(keyIterable());
            }

            @Override
            public Iterator<K> iterator()
            {
                return keyIterable().iterator();
            }

            @Override
            public boolean contains(K element)
            {
                // Delegates to the map's key test, which uses the map's identificator.
                return PersistentMultiMapUnOrdered2.this.contains(element);
            }

        };
    }

}
