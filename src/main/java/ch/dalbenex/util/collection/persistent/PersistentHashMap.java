/*
 * Implements an immutable hash map as a tree of buckets keyed on the hash that the identificator
 * computes for each key, with each tree level reading four more bits of that hash. A lookup or
 * update starts at fRoot with shift 0 and descends through 16-slot HashBucket tables until it
 * reaches an empty, single-entry or collision bucket. An update copies only the buckets on that
 * path and shares all others with the previous map. Bucket put and remove return the same instance
 * when a removed key is absent or a put key already holds the identical value, so each layer up to
 * the map can return itself. Iteration walks the same tree with an explicit stack and one position
 * counter per depth, and the key set and value views delegate to the map they wrap.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.DefaultIdentificator;
import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.collection.AbstractUnOrderedCollection;
import ch.dalbenex.util.collection.IEntryIterator;
import ch.dalbenex.util.collection.immutable.IImmutableCollection;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * Keys are hashed and compared only through the identificator held by the superclass, so maps with
 * different identificators may disagree on which keys are equal; put refuses null keys and values.
 */
@Immutable
public class PersistentHashMap<K,V> extends AbstractPersistentMap<K, V, IIdentificator<? super K>>
{
  private static final long serialVersionUID = 1L;

  /** Specify, how many bits from the hashValue are treated at each level.
   */
  private static final int HASH_BITS  = 4;

  /**
   * Size of the internal hash table.
   */
  private static final int HASH_TABLE_SIZE = (1 << HASH_BITS);

  /** The internal index mask within a table of size HASH_TABLE_SIZE.
   */
  private static final int HASH_MASK = HASH_TABLE_SIZE - 1;

  //*************************************************************************
  // Definition of the internal bucket structures
  //*************************************************************************

  /** If the bucket size exceeds the CompactBucketSplitSize the bucket should be split into a HashBucket
   */
  private static final int COMPACT_BUCKET_SPLIT_SIZE = 12;

  /** Maximal height of the hash tree, which is also the depth of the iterator's bucket stack.
   */
  private static final int MAX_HEIGHT = 9;


  /**
   * Depth-first cursor over a bucket tree. The top of fBucketStack is the bucket being read, and
   * fPos[d] is the next slot or entry index for the bucket at depth d, with the root at depth 0.
   * The buckets drive the walk themselves through findNext, pulling indices with
   * getAndIncrementIndex and descending with push.
   */
  protected static class EntryIterator<K,V> implements IEntryIterator<K, V>
  {
    /**
     * Path from the root to the bucket currently read; a bucket is popped once its findNext
     * reports that it has nothing left.
     */
    private final Deque<IBucket<K,V>> fBucketStack;
    private final int[] fPos;

    @CheckForNull
    private K fCurrentKey;

    @CheckForNull
    private V fCurrentValue;

    public EntryIterator(IBucket<K,V> root)
    {
      // The position array holds one index per level of the hash tree, so it has MAX_HEIGHT entries.
      fBucketStack = new ArrayDeque<IBucket<K,V>>(MAX_HEIGHT);
      fPos = new int[MAX_HEIGHT];
      fCurrentKey = null;
      fCurrentValue = null;
      fBucketStack.push(root);
    }

    /**
     * Returns the current index of the top bucket and advances it, so repeated calls by the same
     * bucket see 0, 1, 2 and so on. The top bucket's depth is the stack size minus one; with the
     * root and one child stacked it reads fPos[1].
     */
    public int getAndIncrementIndex()
    {
      int top = fBucketStack.size() -1;
      return fPos[top]++;
    }

    /**
     * The counter for the new depth must be reset before pushing, because it still holds the value
     * left by an earlier sibling at that depth; without the reset a second child would start part
     * way through or be skipped.
     */
    public void push(IBucket<K,V> bucket)
    {
      fPos[fBucketStack.size()] = 0;
      fBucketStack.push(bucket);
    }

    /**
     * Called by a leaf bucket when it yields an entry; the pair stays readable until the next call
     * to next.
     */
    public void setCurrent(K key, V value)
    {
      fCurrentKey = key;
      fCurrentValue = value;
    }

    /**
     * Once this returns false the stack is empty, so later calls keep returning false without
     * touching any bucket.
     */
    @Override
    public boolean next()
    {
      if (fBucketStack.isEmpty())
      {
        // Empty stack means the iteration has already finished
        return false;
      }

      if (findNext())
      {
        return true;
      }
      else
      {
        // Clearing the key makes getCurrentKey and getCurrentValue throw after the end instead of
        // returning the last entry again.
        fCurrentKey = null;
        fCurrentValue = null;
        return false;
      }
    }

    @Override
    public K getCurrentKey()
    {
      // A null key means next has not been called yet or has already returned false.
      if (fCurrentKey == null) { throw new NoSuchElementException(); }
      return fCurrentKey;
    }

    @Override
    @CheckForNull
    public V getCurrentValue()
    {
      // Checks the key rather than the value, matching getCurrentKey, so both throw in the same
      // states.
      if (fCurrentKey == null) { throw new NoSuchElementException(); }
      return fCurrentValue;
    }

    /**
     * Asks the top bucket for another entry; an exhausted bucket is popped and its parent resumes
     * from its own saved counter. Example: after the last entry of a HashBucket's child, the child
     * returns false, is popped, and the HashBucket continues scanning from the slot after that
     * child.
     */
    @CheckForNull
    private boolean findNext()
    {
      while (!fBucketStack.isEmpty())
      {
        IBucket<K, V> top = fBucketStack.peek();
        if (top.findNext(this))
        {
          return true;
        }
        else
        {
          fBucketStack.pop();
        }
      }
      return false;
    }
  }

  /**
   * Node of the hash tree. hashvalue is the identificator's hash of key, computed once by the map
   * and passed down; rshift is the bit offset this node reads, 0 at the root and HASH_BITS more
   * per HashBucket level. put and remove never modify the receiver: they return it when nothing is
   * altered, otherwise a new node, and remove may return null once the node holds no entries.
   */
  @Immutable
  protected static interface IBucket<K,V> extends Serializable
  {
    @CheckForNull
    public V get(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift);

    @CheckForNull
    public K findKey(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift);

    public boolean containsValue(IIdentificator<? super V> comparator, V value);

    public int size();

    public IBucket<K,V> put(IIdentificator<? super K> comparator, K key, int hashvalue, V value, int rshift);

    @CheckForNull
    public IBucket<K,V> remove(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift);

    public boolean findNext(EntryIterator<K, V> entryIterator);

    public K getFirstKey() throws NoSuchElementException;

    public V getFirstValue() throws NoSuchElementException;
  }

  // Empty bucket
  //=============

  private static class EmptyBucket<K,V> implements IBucket<K,V>
  {
    private static final long serialVersionUID = 1L;

    @CheckForNull
    @Override
    public K findKey(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      return null;
    }

    @Override
    public boolean containsValue(IIdentificator<? super V> comparator, V value)
    {
      return false;
    }

    @CheckForNull
    @Override
    public V get(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      return null;
    }

    @Override
    public IBucket<K,V> put(IIdentificator<? super K> comparator, K key, int hashvalue, V value, int rshift)
    {
      // A single entry needs no table; it stores the full hash for later comparisons, so the shift
      // plays no role here.
      return new SingleEntryBucket<>(key, value, hashvalue);
    }

    @Override
    public IBucket<K, V> remove(IIdentificator<? super K> comparator, K key, int hashcode, int rshift)
    {
      // Removing from an empty bucket changes nothing, so the same instance signals no change to
      // the caller.
      return this;
    }

    @Override
    public int size()
    {
      return 0;
    }

    @Override
    public boolean findNext(EntryIterator<K, V> entryIterator)
    {
      // return false to signalize the end of the iteration
      return false;
    }

    @Override
    public K getFirstKey() throws NoSuchElementException
    {
      throw new NoSuchElementException();
    }

    @Override
    public V getFirstValue() throws NoSuchElementException
    {
      throw new NoSuchElementException();
    }
  };

  // SingleBucket
  //=============

  private static class SingleEntryBucket<K,V> implements IBucket<K,V>
  {
    private static final long serialVersionUID = 1L;

    private final K fKey;
    private final int fHashValue;
    private final V fValue;

    public SingleEntryBucket(K key, V value, int hashvalue)
    {
      fKey = key;
      fHashValue = hashvalue;
      fValue = value;
    }

    @CheckForNull
    @Override
    public K findKey(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      // Comparing the stored hash first avoids calling equals for keys whose hashes differ. The
      // stored key is returned rather than the argument, so callers get the instance kept in the
      // map.
      return fHashValue == hashvalue && comparator.equals(key, fKey) ? fKey : null;
    }

    @Override
    public boolean containsValue(IIdentificator<? super V> comparator, V value)
    {
      return comparator.equals(value, fValue);
    }

    @CheckForNull
    @Override
    public V get(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      boolean isEquals = findKey(comparator, key, hashvalue, rshift) != null;
      return isEquals ? fValue : null;
    }

    @Override
    public IBucket<K,V> put(IIdentificator<? super K> comparator, K key, int hashvalue, V value, int rshift)
    {
      IBucket<K, V> result;
      // A key already present keeps its place; otherwise the two entries form a CollisionBucket
      // ordered by hash, as CollisionBucket.indexOf requires. Example: stored hash 9 and new hash
      // 4 give hashes {4, 9} with the new key first; equal hashes put the new key second.
      if (findKey(comparator, key, hashvalue, rshift) != null)
      {
        // Values are compared by identity, so only the very same value object keeps this bucket;
        // an equal but distinct value still produces a new bucket and hence a new map.
        if (fValue == value)
        {
          // nothing has changed, keep the same bucket
          result = this;
        }
        else
        {
          // replace the value of the entry
          result = new SingleEntryBucket<K,V>(key, value, hashvalue);
        }
      }
      else if (hashvalue < fHashValue)
      {
        // insert a Collision bucket with the key at first
        result = new CollisionBucket<>(arrayOf(key, fKey), arrayOf(value, fValue),
            new int[]{hashvalue, fHashValue});
      }
      else
      {
        // insert a Collision bucket with the key at second
        result = new CollisionBucket<>(arrayOf(fKey, key), arrayOf(fValue, value),
            new int[]{fHashValue, hashvalue});
      }
      return result;
    }

    @Override
    public IBucket<K, V> remove(IIdentificator<? super K> comparator, K key, int hashcode, int rshift)
    {
      boolean isEquals = findKey(comparator, key, hashcode, rshift) != null;
      // Null tells the parent that this slot is now empty; a HashBucket stores the null, and at
      // the root the map substitutes the empty bucket.
      return isEquals ? null : this;
    }

    @Override
    public int size()
    {
      return 1;
    }

    @Override
    public boolean findNext(EntryIterator<K, V> entryIterator)
    {
      // Yields its single entry on the first call at this depth (index 0) and reports exhaustion
      // on the next, which makes the iterator pop it.
      if (entryIterator.getAndIncrementIndex() == 0)
      {
        entryIterator.setCurrent(fKey, fValue);
        return true;
      }
      else
      {
        return false;
      }
    }

    @Override
    public K getFirstKey() throws NoSuchElementException
    {
      return fKey;
    }

    @Override
    public V getFirstValue() throws NoSuchElementException
    {
      return fValue;
    }
  }

  // CollisionBucket
  //================

  private static class CollisionBucket<K,V> implements IBucket<K,V>
  {
    private static final long serialVersionUID = 1L;

    /**
     * Parallel arrays: entry i is fKeys[i], fValues[i] and fHashValues[i], kept in ascending hash
     * order, so entries with equal hashes sit next to each other.
     */
    private final K[] fKeys;
    private final V[] fValues;
    private final int[] fHashValues;

    /**
     * The arrays are stored without copying and may be shared with other buckets, so they must
     * never be written after construction.
     */
    CollisionBucket(K[] keys, V[] values, int[] hashValues)
    {
      fKeys = keys;
      fValues = values;
      fHashValues = hashValues;
    }

    @CheckForNull
    @Override
    public K findKey(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      int idx = indexOf(comparator, key, hashvalue);
      return idx >= 0 ? fKeys[idx] : null;
    }

    @Override
    public boolean containsValue(IIdentificator<? super V> comparator, V value)
    {
      for (int i = 0; i < fValues.length; ++i)
      {
        if (comparator.equals(value, fValues[i]))
        {
          return true;
        }
      }
      return false;
    }

    @CheckForNull
    @Override
    public V get(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      int idx = indexOf(comparator, key, hashvalue);
      return idx < 0 ? null : fValues[idx];
    }

    /**
     * Linear scan that returns the index of the matching entry, or minus the insertion point minus
     * one when absent, so the result is negative exactly when the key is missing. Example: hashes
     * {3, 7, 7, 9} and hash 8 stop at i = 3 because 8 < 9, returning -4, which put turns back into
     * position 3.
     */
    private int indexOf(IIdentificator<? super K> comparator, K key, int hashvalue)
    {
      // Invariant: The bucket entries are sorted by their hashValues!!!
      for (int i = 0; i < fKeys.length; ++i)
      {
        // Because of the ordering the scan can stop at the first larger hash instead of reading
        // the rest.
        if (hashvalue < fHashValues[i])
        {
          // The key is not in the entry
          return -i - 1;
        }
        else if (hashvalue == fHashValues[i])
        {
          if (comparator.equals(key, fKeys[i]))
          {
            return i;
          }
          // Else continue, the HashValue could appear again later
        }   // else try next entry
      }
      // Every stored hash is smaller, or equal with a different key, so the insertion point is the
      // end; with 4 entries this returns -5, meaning position 4.
      return -fKeys.length-1;
    }

    @Override
    public IBucket<K,V> put(IIdentificator<? super K> comparator, K key, int hashvalue, V value, int rshift)
    {
      // Find the position to place the new key/value pair
      int idx = indexOf(comparator, key, hashvalue);
      if (idx >= 0)
      {
        // Identity check, as in SingleEntryBucket.put, so an equal but distinct value is still
        // written.
        if (fValues[idx] == value)
        {
          // nothing changes
          return this;
        }
        else
        {
          // Replace the value
          V[] newValues = Arrays.copyOf(fValues, fValues.length);
          newValues[idx] = value;
          // Only the values change, so the key and hash arrays are shared with this bucket.
          return new CollisionBucket<K,V>(fKeys, newValues, fHashValues);
        }
      }
      else // idx < 0
      {
        // Place the new element at position -idx-1;
        idx = -idx -1;
        int newSize = fKeys.length + 1;
        // Growing past COMPACT_BUCKET_SPLIT_SIZE, that is to 13 entries, turns the bucket into a
        // 16-slot HashBucket at this shift. At shift 32 every bit of the hash has been read by the
        // levels above, so all entries here share the same full hash and the bucket keeps growing
        // as a sorted array.
        if (newSize > COMPACT_BUCKET_SPLIT_SIZE && rshift < Integer.SIZE)
        {
          // Build a HashBucket
          IBucket<K,V>[] hashtable = buildHashtable(comparator, key, hashvalue, value, rshift);
          return new HashBucket<K, V>(hashtable, newSize);
        }
        // p2 is the slot after the inserted entry and rightSize the number of old entries from idx
        // on. Example: 4 old entries and idx 3 copy entries 0 to 2 unchanged, put the new entry at
        // 3 and move old entry 3 to slot 4.
        final int p2 = idx+1;
        final int rightSize = newSize - p2;

        // Copy the keys arrays
        K[] newKeys = createArray(newSize);
        System.arraycopy(fKeys, 0, newKeys, 0, idx);
        System.arraycopy(fKeys, idx, newKeys, p2, rightSize);
        newKeys[idx] = key;

        // Copy the values arrays
        V[] newValues = createArray(newSize);
        System.arraycopy(fValues, 0, newValues, 0, idx);
        System.arraycopy(fValues, idx, newValues, p2, rightSize);
        newValues[idx] = value;

        // Copy the hash value array
        int[] newHashValues = new int[newSize];
        System.arraycopy(fHashValues, 0, newHashValues, 0, idx);
        System.arraycopy(fHashValues, idx, newHashValues, p2, rightSize);
        newHashValues[idx] = hashvalue;
        return new CollisionBucket<>(newKeys, newValues, newHashValues);
      }
    }

    private IBucket<K,V>[] buildHashtable(IIdentificator<? super K> comparator, K key, int hashvalue, V value, int rshift)
    {
      // Redistributes all old entries plus the new one into a fresh table using the bits at
      // rshift. Entries landing in the same slot are merged with put at rshift + HASH_BITS, so a
      // slot may become a CollisionBucket or, if it again exceeds the limit, a deeper HashBucket.
      IBucket<K,V>[] hashtable = createHashtable();
      for (int i = 0; i < fKeys.length; ++i)
      {
        putEntry(comparator, hashtable, fKeys[i], fHashValues[i], fValues[i], rshift);
      }
      putEntry(comparator, hashtable, key, hashvalue, value, rshift);
      return hashtable;
    }

    private void putEntry(IIdentificator<? super K> comparator, IBucket<K,V>[] hashtable,
        K key, int hashvalue, V value, int rshift)
    {
      // Example: hash 0x1234 at shift 4 gives index 3.
      int tableIdx = tableIndex(hashvalue, rshift);
      if (hashtable[tableIdx] == null)
      {
        hashtable[tableIdx] = new SingleEntryBucket<>(key, value, hashvalue);
      }
      else
      {
        hashtable[tableIdx] = hashtable[tableIdx].put(comparator, key, hashvalue, value, rshift+HASH_BITS);
      }
    }

    @CheckForNull
    @Override
    public IBucket<K, V> remove(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      int idx = indexOf(comparator, key, hashvalue);
      if (idx < 0)
      {
        // nothing to remove
        return this;
      }
      else
      {
        int newSize = fKeys.length-1;
        // The size after removal decides the shape: no entries give null, one entry collapses to a
        // SingleEntryBucket, more keep a smaller CollisionBucket.
        switch(newSize)
        {
          case 0 :
            // The CollisionBucket contains only one entry
            return null;

          case 1 :
            // The CollisionBucket contains exactly 2 entries, so we can collapse to the SingleEntryBucket
            int remainingEntryIndex = 1 - idx;
            // With two entries the survivor is the other index: removing index 0 keeps 1 and vice
            // versa.
            return new SingleEntryBucket<>(fKeys[remainingEntryIndex], fValues[remainingEntryIndex],
                fHashValues[remainingEntryIndex]);
          default :
            // rightSize counts the entries after idx, which move one slot left. Example: 5 entries
            // and idx 1 give newSize 4, copying entry 0 and then entries 2 to 4 into slots 1 to 3.
            final int p2 = idx+1;
            final int rightSize = newSize - idx;
            // Copy the keys arrays
            K[] newKeys = createArray(newSize);
            System.arraycopy(fKeys, 0, newKeys, 0, idx);
            System.arraycopy(fKeys, p2, newKeys, idx, rightSize);

            // Copy the values arrays
            V[] newValues = createArray(newSize);
            System.arraycopy(fValues, 0, newValues, 0, idx);
            System.arraycopy(fValues, p2, newValues, idx, rightSize);

            // Copy the hash value array
            int[] newHashValues = new int[newSize];
            System.arraycopy(fHashValues, 0, newHashValues, 0, idx);
            System.arraycopy(fHashValues, p2, newHashValues, idx, rightSize);
            return new CollisionBucket<>(newKeys, newValues, newHashValues);
        }
      }
    }

    @Override
    public int size()
    {
      return fKeys.length;
    }

    @Override
    public boolean findNext(EntryIterator<K, V> entryIterator)
    {
      // Uses the counter at this depth as the entry index, so entries come out in array order,
      // that is by ascending hash.
      int index = entryIterator.getAndIncrementIndex();
      if (index >= fKeys.length)
      {
        return false;
      }
      else
      {
        entryIterator.setCurrent(fKeys[index], fValues[index]);
        return true;
      }
    }

    @Override
    public K getFirstKey() throws NoSuchElementException
    {
      // Every CollisionBucket created in this class holds at least two entries, because removal
      // below two collapses it, so index 0 exists.
      return fKeys[0];
    }

    @Override
    public V getFirstValue() throws NoSuchElementException
    {
      return fValues[0];
    }
  }

  // HashBucket
  //===========

  private static class HashBucket<K,V> implements IBucket<K,V>
  {
    private static final long serialVersionUID = 1L;

    /**
     * Sixteen children indexed by tableIndex at this node's shift; a null slot holds no entries.
     * Children sit one level deeper and read the next HASH_BITS bits.
     */
    private final IBucket<K, V>[] fHashtable;

    /** Number of entries (not number of buckets) */
    private final int fSize;

    HashBucket(IBucket<K,V>[] hashtable, int size)
    {
      assert hashtable.length == HASH_TABLE_SIZE;
      fHashtable = hashtable;
      fSize = size;
    }

    private IBucket<K, V> bucketOf(int hashvalue, int rshift)
    {
      return fHashtable[tableIndex(hashvalue, rshift)];
    }

    @CheckForNull
    @Override
    public K findKey(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      IBucket<K, V> bucket = bucketOf(hashvalue , rshift);
      if (bucket == null)
      {
        return null;
      }
      else
      {
        // The child is one level deeper, so it is asked with the shift raised by HASH_BITS.
        return bucket.findKey(comparator, key, hashvalue, rshift + HASH_BITS);
      }
    }

    @Override
    public boolean containsValue(IIdentificator<? super V> comparator, V value)
    {
      // Values are not placed by hash, so every non-null slot has to be searched.
      for (IBucket<K, V> bucket : fHashtable)
      {
        if (bucket != null && bucket.containsValue(comparator, value))
        {
          return true;
        }
      }
      return false;
    }

    @CheckForNull
    @Override
    public V get(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      IBucket<K, V> bucket = bucketOf(hashvalue , rshift);
      if (bucket == null)
      {
        return null;
      }
      else
      {
        return bucket.get(comparator, key, hashvalue, rshift + HASH_BITS);
      }
    }

    @Override
    public IBucket<K,V> put(IIdentificator<? super K> comparator, K key, int hashvalue, V value, int rshift)
    {
      // Only the slot chosen by the hash bits at rshift changes; the table is cloned and the other
      // 15 children are shared with this bucket.
      int index = tableIndex(hashvalue, rshift);
      IBucket<K,V> bucket = fHashtable[index];
      int oldSize;
      final IBucket<K, V> newBucket;
      if (bucket == null)
      {
        newBucket = new SingleEntryBucket<K,V>(key, value, hashvalue);
        oldSize = 0;
      }
      else
      {
        newBucket = bucket.put(comparator, key, hashvalue, value, rshift + HASH_BITS);
        // Passing an unchanged child upward lets every level, and finally the map, return itself.
        if (newBucket == bucket)
        {
          // Nothing has changed
          return this;
        }
        oldSize = bucket.size();
      }
      @SuppressWarnings("unchecked")
      IBucket<K,V>[] newTable = fHashtable.clone();
      newTable[index] = newBucket;
      // The entry count is adjusted by the child's size change instead of recounting. Example:
      // fSize 20 and a child of 3 entries that gains a new key give 21; replacing a value keeps
      // the child at 3 and the total at 20.
      int newSize = fSize - oldSize + newBucket.size();
      return new HashBucket<>(newTable, newSize);
    }

    @CheckForNull
    @Override
    public IBucket<K, V> remove(IIdentificator<? super K> comparator, K key, int hashvalue, int rshift)
    {
      int index = tableIndex(hashvalue, rshift);
      IBucket<K,V> bucket = fHashtable[index];
      if (bucket == null)
      {
        // nothing to do
        return this;
      }
      else
      {
        final IBucket<K, V> newBucket = bucket.remove(comparator, key, hashvalue, rshift + HASH_BITS);
        if (newBucket == bucket)
        {
          // Nothing has changed
          return this;
        }
        // A child that removed its last entry returns null and counts as zero; the slot then stays
        // null.
        final int newBucketSize = newBucket == null ? 0 : newBucket.size();
        @SuppressWarnings("unchecked")
        IBucket<K,V>[] newTable = fHashtable.clone();
        newTable[index] = newBucket;
        // Example: fSize 13, removing one of 2 entries in a slot leaves a SingleEntryBucket,
        // giving 12. The table is not folded back into a CollisionBucket when it shrinks below the
        // split size.
        final int newSize = fSize - bucket.size() + newBucketSize;
        return newSize == 0 ? null : new HashBucket<>(newTable, newSize); // an emptied bucket is null, as in the other buckets
      }
    }

    @Override
    public int size()
    {
      return fSize;
    }

    @Override
    public boolean findNext(EntryIterator<K, V> entryIterator)
    {
      int idx;
      // Scans slots from this depth's counter onward. The counter has already moved past a pushed
      // child, so when that child is popped the scan continues with the next slot instead of
      // revisiting it.
      while((idx = entryIterator.getAndIncrementIndex()) < HASH_TABLE_SIZE)
      {
        // Loop until a non null element of the  fHashtable array is found
        if (fHashtable[idx] != null)
        {
          // Put the bucket at index idx onto the stack
          entryIterator.push(fHashtable[idx]);
          // The child is asked for its first entry at once so that next returns an entry in one
          // call; if the child reports nothing, EntryIterator.findNext pops it and calls this
          // method again, resuming at the following slot.
          return fHashtable[idx].findNext(entryIterator);
        }
      }
      // End of the hashtables has been reached
      return false;
    }

    @Override
    public K getFirstKey() throws NoSuchElementException
    {
      return getFirstBucket().getFirstKey();
    }


    @Override
    public V getFirstValue() throws NoSuchElementException
    {
      return getFirstBucket().getFirstValue();
    }


    /**
     * The first entry in iteration order is found by descending into the lowest non-null slot at
     * each level; the exception is reached only for a table without children.
     */
    private IBucket<K,V> getFirstBucket()
    {
      for(int i = 0; i<HASH_TABLE_SIZE; ++i)
      {
        if (fHashtable[i] != null)
        {
          return fHashtable[i];
        }
      }
      throw new NoSuchElementException();
    }
  }


  /** Used to reduce the number of unchecked types */
  @SafeVarargs
  private static<X> X[] arrayOf(final X... elements)
  {
    return elements;
  }

  /**
   * Generic arrays cannot be created directly, so an Object[] is cast; its runtime type stays
   * Object[] whatever K is, so it must never be handed out as a K[].
   */
  private static<K> K[] createArray(int length)
  {
    @SuppressWarnings("unchecked")
    K[] result = (K[]) new Object[length];
    return result;
  }

  /**
   * One EmptyBucket serves every type parameterization; the cast changes nothing at run time, as
   * the bucket holds no keys or values.
   */
  @SuppressWarnings("unchecked")
  private static<K,V> IBucket<K,V> emptyBucket() {
    return (IBucket<K,V>)EMPTY_BUCKET;
  }

  @SuppressWarnings("unchecked")
  private static<K,V> IBucket<K,V>[] createHashtable()
  {
    return new IBucket[HASH_TABLE_SIZE];
  }

  /**
   * Takes HASH_BITS bits of the hash starting at bit rshift; the unsigned shift keeps negative
   * hashes in the range 0 to 15. Example: hash 0xABCD at shift 8 gives 0xAB & 0xF = 11.
   */
  private static int tableIndex(int hashvalue, int rshift)
  {
    return (hashvalue >>> rshift) & HASH_MASK;
  }

  //*************************************************************************
  // Fields
  //*************************************************************************

  protected final IBucket<K, V> fRoot;


  /**
   * Shared singleton with the default identificator; the unchecked cast works because it holds no
   * entries of any type.
   */
  @SuppressWarnings("unchecked")
  public static<K,V> PersistentHashMap<K, V> empty()
  {
    return (PersistentHashMap<K,V>)EMPTY_MAP;
  }

  /**
   * Returns a new empty map on each call, bound to the given identificator, which every map
   * derived from it keeps.
   */
  public static<K,V> PersistentHashMap<K,V> empty(IIdentificator<? super K> identificator)
  {
    return new PersistentHashMap<>(identificator);
  }

  //*************************************************************************
  // protected constructor
  //*************************************************************************

  protected PersistentHashMap()
  {
    this(DefaultIdentificator.<K>instance(), PersistentHashMap.<K,V>emptyBucket());
  }

  protected PersistentHashMap(IIdentificator<? super K> identificator)
  {
    this(identificator, PersistentHashMap.<K,V>emptyBucket());
  }

  /**
   * Every map is built through here, and fRoot is never null: put always returns a bucket, and
   * remove replaces a null root with the empty bucket.
   */
  protected PersistentHashMap(IIdentificator<? super K> identificator,
                              IBucket<K, V> root)
  {
    super(identificator);
    fRoot = root;
  }

  //*************************************************************************
  // Public getter methods
  //*************************************************************************

  @Override
  public int size()
  {
    // Each bucket keeps or knows its entry count, so this takes constant time.
    return fRoot.size();
  }

  @Override
  public boolean isEmpty()
  {
    return size() == 0;
  }

  @Override
  public boolean containsKey(K key)
  {
    return getContainedKeyOrNull(key) != null;
  }

  @Override
  @CheckForNull
  public K getContainedKeyOrNull(K key)
  {
    // The hash is computed once here and passed down with shift 0, so buckets never hash keys
    // themselves.
    return fRoot.findKey(fIdentificator, key, fIdentificator.hashCode(key), 0);
  }

  @Override
  @CheckForNull
  public V get(K key)
  {
    return fRoot.get(fIdentificator, key, fIdentificator.hashCode(key), 0);
  }

  //*************************************************************************
  // Public APIs that return a changed map
  //*************************************************************************

  @Override
  public PersistentHashMap<K,V> clear()
  {
    return empty(fIdentificator);
  }

  //*************************************************************************

  @Override
  public PersistentHashMap<K,V> put(K key, V value)
  {
    // Null keys and values are refused up front, which keeps null free to mean absent in get and
    // in the iterator.
    if (key == null || value == null) throw new NullPointerException();
    IBucket<K,V> newRoot = fRoot.put(fIdentificator, key, fIdentificator.hashCode(key), value, 0);
    // An unchanged root, as when the key already maps to the identical value, returns this map
    // without allocating.
    if (newRoot == fRoot)
    {
      return this;
    }
    else
    {
      return new PersistentHashMap<>(fIdentificator, newRoot);
    }
  }

  @Override
  public PersistentHashMap<K,V> putAll(IPersistentMap<? extends K, ? extends V> map)
  {
    // Entries are folded into one root without building intermediate maps; a new map is returned
    // even when no entry changed anything.
    IBucket<K,V> newRoot = fRoot;
    final IEntryIterator<? extends K, ? extends V> iter = map.iterator();
    while (iter.next())
    {
      K key = iter.getCurrentKey();
      V value = iter.getCurrentValue();
      newRoot = newRoot.put(fIdentificator, key, fIdentificator.hashCode(key), value, 0);
    }
    return new PersistentHashMap<>(fIdentificator, newRoot);
  }

  @Override
  public PersistentHashMap<K,V> putAll(Map<? extends K, ? extends V> map)
  {
    IBucket<K,V> newRoot = fRoot;
    for(Map.Entry<? extends K, ? extends V> entry : map.entrySet())
    {
      K key = entry.getKey();
      V value = entry.getValue();
      // Checked inside the loop, so a null met part way throws and the partial root is discarded;
      // this map is unchanged either way.
      if (key == null || value == null) throw new NullPointerException();
      newRoot = newRoot.put(fIdentificator, key, fIdentificator.hashCode(key), value, 0);
    }
    return new PersistentHashMap<>(fIdentificator, newRoot);
  }

  //*************************************************************************

  @Override
  public PersistentHashMap<K, V> remove(K key)
  {
    IBucket<K, V> newRoot = fRoot.remove(fIdentificator, key, fIdentificator.hashCode(key), 0);
    if (newRoot == fRoot)
    {
      return this;
    }
    else
    {
      // Removing the last entry yields a null root, which is replaced by the shared empty bucket
      // so fRoot stays non-null.
      if (newRoot == null)
      {
        newRoot = emptyBucket();
      }
      return new PersistentHashMap<>(fIdentificator, newRoot);
    }
  }

  //*************************************************************************
  // Public APIs to access collections on the map
  //*************************************************************************

  @Override
  public IPersistentUnOrderedSet<K> keySet()
  {
    // The double cast views the values as Object so KeySet can store its marker value when keys
    // are added; the map itself is not copied.
    return new KeySet<>((PersistentHashMap<K, Object>) (PersistentHashMap<K, ?>) this);
  }

  @Override
  public IImmutableCollection<V> values()
  {
    return new Values<>(this);
  }

  @Override
  public IEntryIterator<K, V> iterator()
  {
    // Order follows the tree, slot order at each level and hash order inside collision buckets, so
    // it depends on the hash values and not on insertion order.
    return new EntryIterator<K, V>(fRoot);
  }

  @CheckForNull
  public K getFirstKeyOrNull()
  {
    // The emptiness check is needed because EmptyBucket.getFirstKey throws.
    if (isEmpty())
    {
      return null;
    }
    else
    {
      return fRoot.getFirstKey();
    }
  }

  @CheckForNull
  public V getFirstValueOrNull()
  {
    if (isEmpty())
    {
      return null;
    }
    else
    {
      return fRoot.getFirstValue();
    }
  }

  //*************************************************************************
  // Implementation of the public Collection api
  //*************************************************************************

  private static final EmptyBucket<Object,Object> EMPTY_BUCKET = new EmptyBucket<>();
  /**
   * Must stay after EMPTY_BUCKET: static fields initialize in textual order, and this constructor
   * reads EMPTY_BUCKET through emptyBucket(), which would still be null if this field came first.
   */
  private static final PersistentHashMap<Object,Object> EMPTY_MAP =
      new PersistentHashMap<Object,Object>()
      {
    private static final long serialVersionUID = 1L;

    @Override
    public IEntryIterator<Object, Object> iterator()
    {
      return new EntryIterator<Object, Object>(EMPTY_BUCKET);
    }
      };

  /**
   * Set view over a map whose values it ignores. Each change produces a new map wrapped in a new
   * KeySet, leaving this one unchanged.
   */
  private static class KeySet<E> extends AbstractUnOrderedCollection<E> implements IPersistentUnOrderedSet<E>
  {
    private static final long serialVersionUID = 1L;

    /**
     * Value stored for keys added through the set, since the map refuses null values.
     */
    private static final Object PRESENT = new Object();
    protected final PersistentHashMap<E, Object> fMap;

    protected KeySet(PersistentHashMap<E, Object> map)
    {
      fMap = map;
    }

    @Override
    public KeySet<E> add(E element)
    {
      // Checking first keeps an existing key's current value, which put would otherwise replace
      // with PRESENT.
      if (fMap.containsKey(element))
      {
        return this;
      }
      else
      {
        PersistentHashMap<E, Object> newMap = fMap.put(element, PRESENT);
        return new KeySet<>(newMap);
      }
    }

    @Override
    public IPersistentUnOrderedSet<E> clear()
    {
      // Clearing keeps the identificator, so the empty set still compares keys the same way.
      return fMap.clear().keySet();
    }

    @Override
    public boolean contains(E element)
    {
      return fMap.containsKey(element);
    }

    @Override
    @CheckForNull
    public E getContainedOrNull(E element)
    {
      return fMap.getContainedKeyOrNull(element);
    }

    @Override
    public boolean isEmpty()
    {
      return fMap.isEmpty();
    }

    @Override
    public KeySet<E> remove(E element)
    {
      PersistentHashMap<E, Object> newMap = fMap.remove(element);
      // Identity comparison works because the map's remove returns the same instance when the
      // element is absent.
      if (fMap == newMap)
      {
        return this;
      }
      else
      {
        return new KeySet<>(newMap);
      }
    }

    @Override
    public IPersistentUnOrderedSet<E> removeAll(Iterable<? extends E> elements)
    {
      PersistentHashMap<E, Object> result = fMap;
      for(E element : elements)
      {
        result = result.remove(element);
      }
      // Returns this only when no element was present, since each absent remove hands back the
      // same map.
      if (result == fMap)
      {
        return this;
      }
      else
      {
        return new KeySet<>(result);
      }
    }

    @Override
    public int size()
    {
      return fMap.size();
    }

    @Override
    public Iterator<E> iterator()
    {
      return new EntryKeyIterator<>(fMap.iterator());
    }

    @Override
    public KeySet<E> addAll(Iterable<? extends E> elements)
    {
      // Unlike add, every element is put with PRESENT, so a key already present ends with PRESENT
      // as its value, and a new KeySet is returned even when nothing changed.
      PersistentHashMap<E, Object> result = fMap;
      for (E element : elements)
      {
        result = result.put(element, PRESENT);
      }
      return new KeySet<>(result);
    }

    @Override
    public E getFirstOrNull()
    {
      return fMap.getFirstKeyOrNull();
    }
  }

  /**
   * Read-only view of the map's values in iteration order; each answer is computed from the held
   * map.
   */
  private static class Values<V> implements IImmutableCollection<V>
  {
    private final PersistentHashMap<?, V> fMap;

    public Values(PersistentHashMap<?, V> map)
    {
      fMap = map;
    }

    @Override
    public int size()
    {
      return fMap.size();
    }

    @Override
    public Iterator<V> iterator()
    {
      return new EntryValueIterator<V>(fMap.iterator());
    }

    @Override
    public boolean isEmpty()
    {
      return fMap.isEmpty();
    }

    @Override
    public V getFirstOrNull()
    {
      return fMap.getFirstValueOrNull();
    }

    @Override
    public V getFirst() throws NoSuchElementException
    {
      // A null first value is taken to mean the map is empty, since put refuses null values.
      V first = getFirstOrNull();
      if (first == null)
      {
        throw new NoSuchElementException();
      }
      else
      {
        return first;
      }
    }
  }
}
