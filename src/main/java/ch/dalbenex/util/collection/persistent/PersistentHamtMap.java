/*
 * Stores key-value pairs in an immutable hash trie, where each update returns a new map that
 * shares every untouched node with the old one. Each level of the trie uses 4 bits of a
 * strengthened hash, starting with the lowest bits. A SubMapEntry node keeps its branches in a
 * compressed array indexed through a bitmap, and keys whose full hashes are equal go into a
 * CollisionEntry. The map object holds only the root node and hashes each key once, then passes
 * the hash and the shift down through the recursive calls on IEntry. Iteration walks the nodes
 * depth-first with a stack of Cursor objects, while the key-set and value views stay backed by the
 * map that created them.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.DefaultIdentificator;
import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.AbstractUnOrderedCollection;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.IEntryIterator;
import ch.dalbenex.util.collection.immutable.IImmutableCollection;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

/**
 * Implementation of a persistent map based on the <b>H</b>ash <b>A</b>rray
 * <b>M</b>apped <b>T</b>rie.<br>
 * <br>
 * A persistent data-structure is a data-structure that can only be created once
 * at the first creation of the object. After that objects are immutable,
 * modifications on a persistent data-structure are performed on a copy. As the
 * whole data-structure cannot not be copied on each write access all unchanged
 * parts are re-used. From a external point of view client code never has to
 * make a defensive copy of the returned object of an getter and all persistent
 * data-structures are highly thread safe.
 * 
 */
public class PersistentHamtMap<K, V> extends AbstractPersistentMap<K, V, IIdentificator<? super K>> {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * <b>SubMapEntry</b> represents a node in the hash tree. Each entry has an
   * array of bits with bits representing the coresponding object in value and
   * objectKey array.<br>
   * 
   * @see IEntry
   * 
   */
  public static class SubMapEntry<K, V> implements IEntry<K, V> {
    
    // the bit set representing used branches. Each branch in this index
    // can be a single key or an IEntry
    private final int fUsedBranchesBitSet;
    
    // branches of the hash tree. The total key-value count is stored in
    // fFullSize
    private final Object[] fHashTable;
    
    // the bit set representing single key entries. Each entry set to 1
    // represents a single key in the hashTable with its value in fValues
    private final int fSingleEntryValueBitSet;
    
    // values are associated to single entry bits in a consecutive
    // ascending order
    private final V[] fValues;
    
    /**
     * Total number of key-value pairs below this node, computed once in the constructor so that
     * size() needs no tree walk.
     */
    private final int fFullSize;
    
    /**
     * Empty node used as the start of a new branch; the two-key cases in the add methods fill it
     * with two successive addIfDifferent calls.
     */
    public SubMapEntry() {
      this(0, ObjectUtil.EMPTY_OBJECTS, 0, (V[]) ObjectUtil.EMPTY_OBJECTS);
    }
    
    /**
     * Builds a node with one branch holding the given collision entry at the slot that the
     * collision hash selects at this shift. A caller can then add a key with a different hash
     * beside it.
     */
    public SubMapEntry(final PersistentHamtMap<K, V> tree, final CollisionEntry<K, V> collisionEntry, final int hashCode, final int requiredShift) {
      this(1 << getBitPosition(tree, hashCode, requiredShift), new Object[] { collisionEntry }, 0, (V[]) ObjectUtil.EMPTY_OBJECTS);
    }
    
    /**
     * A raw key stored in the hash table counts as one pair; nested entries report their own
     * cached or direct count.
     */
    private static int getRecursiveKeyValueCount(final Object object) {

      if (object instanceof IEntry<?,?>) {
        return ((IEntry<?,?>) object).recursiveKeyValueCount();
      }
      return 1;
    }

    /**
     * A SingleEntry is never stored in a node as an object: its key goes straight into the hash
     * table, and the caller keeps its value in fValues.
     */
    private static Object asHashTypeEntry(final IEntry<?,?> entry) {
      @SuppressWarnings("unchecked")
      final SingleEntry<Object,Object> singleEntry = ObjectUtil.castOrNull(entry, SingleEntry.class);
      if (singleEntry == null) {
        return entry;
      }
      return singleEntry.fKey;
    }
    
    /**
     * Reads the 4-bit slot number for this level using the mask of the given map.
     */
    private static int getBitPosition(final PersistentHamtMap<?, ?> tree, final int hashCode, final int requiredShift) {
      return PersistentHamtMap.getBitPosition(hashCode, requiredShift, tree.fBitMask);
    }
    
    /**
     * Maps a slot number to its position in a compressed array by counting the set bits below it.
     * For example, with bitSet 0b1011, slot 3 gives 2 (bits 0 and 1 are below it), while slot 2 is
     * unused and gives -3, which encodes the insertion point 2 in the same way as
     * Arrays.binarySearch.
     */
    public static int findArrayIndex(final int bitSet, final int bitPosition) {

      final int bitValue = 1 << bitPosition;
      // number of all hit's below bit position
      final int index = Integer.bitCount(bitSet & (bitValue - 1));
      if ((bitSet & bitValue) == 0) {
      // bit position not used
        return -index - 1;
      }
      return index;
    }

    /**
     * Callers must pass arrays that match the bitmaps: one hash-table slot per bit in
     * usedBranchesBitSet, and one value per bit in singleEntryValueBitSet, both in ascending bit
     * order. The arrays are kept as given and are never written to afterwards.
     */
    private SubMapEntry(final int usedBranchesBitSet, final Object[] hashTable, final int singleEntryValueBitSet, final V[] values) {
      super();
      this.fUsedBranchesBitSet = usedBranchesBitSet;
      this.fHashTable = hashTable;
      this.fSingleEntryValueBitSet = singleEntryValueBitSet;
      this.fValues = values;
      
      // Sums the sizes of the branches, so building a node costs time in proportion to its slot
      // count (at most 16), not to the size of its subtree.
      int fullSize = 0;
      for (int i = 0; i < hashTable.length; i++) {
        fullSize += getRecursiveKeyValueCount(hashTable[i]);
      }
      this.fFullSize = fullSize;
    }
    
    /**
     * Sets or clears one bit of the single-entry bitmap. Clearing ORs the bit in and then XORs it
     * out, so the bit ends up 0 whatever its previous state.
     */
    private int updateBit(final int bitValue, final boolean set) {

      if (set) {
        return this.fSingleEntryValueBitSet | bitValue;
      }
      return (this.fSingleEntryValueBitSet | bitValue) ^ bitValue;
    }
    
    /**
     * Returns this when the key is already mapped to the identical value, so callers up to the map
     * can detect a no-op by reference. Otherwise it copies only this node and the path beneath it.
     */
    @Override
    public SubMapEntry<K, V> addIfDifferent(final PersistentHamtMap<K, V> tree, final K key, @Nullable final V value, final int hashCode, final int requiredShift) {

      // The trie level is given by requiredShift: 0 at the root, then 4, 8 and so on, up to 28 for
      // the highest 4 bits.
      final int bitPosition = getBitPosition(tree, hashCode, requiredShift);
      final int index = findArrayIndex(this.fUsedBranchesBitSet, bitPosition);
      final Object[] hashTable;
      final int usedBranchesBitSet;
      final V[] values;
      final int singleEntryValueBitSet;
      // The slot is free, so the key becomes a raw key here. Its value goes in at the position
      // given by counting the single-entry bits below the slot.
      if (index < 0) { // unused bit position
        // insert the key as a single entry
        hashTable = CollectionUtil.insertArrayElement(this.fHashTable, -index - 1, key);
        final int bitValue = 1 << bitPosition;
        usedBranchesBitSet = this.fUsedBranchesBitSet | bitValue;
        
        final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
        values = CollectionUtil.insertArrayElement(this.fValues, -valueIndex - 1, value);
        singleEntryValueBitSet = this.fSingleEntryValueBitSet | bitValue;
      }
      else if (this.fHashTable[index] instanceof IEntry) { // add to nested entry
        @SuppressWarnings("unchecked")
        final IEntry<K, V> oldEntry = (IEntry<K, V>) this.fHashTable[index];
        final IEntry<K, V> newEntry = oldEntry.addIfDifferent(tree, key, value, hashCode, requiredShift + tree.fBitsPerLevel);
        // The child node did not change, so nothing on the path above has to be copied either.
        if (oldEntry == newEntry) {
          return this;
        }
        
        final boolean oldIsEntry = oldEntry instanceof PersistentHamtMap.SingleEntry<?,?>;
        final boolean newIsEntry = newEntry instanceof PersistentHamtMap.SingleEntry<?,?>;

        // When the child keeps its kind, the value array is kept as it is, or updated in place on
        // a copy when the child is a single entry. When the kind changes, the slot's single-entry
        // bit is toggled and a value is inserted into or removed from fValues to match.
        if (oldIsEntry == newIsEntry) {
          singleEntryValueBitSet = this.fSingleEntryValueBitSet;
          if (oldIsEntry) {
            final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
            values = CollectionUtil.replaceArrayElementOnCopy(this.fValues, valueIndex, value);
          }
          else {
            values = this.fValues;
          }
        }
        else {
          final int bitValue = 1 << bitPosition;
          singleEntryValueBitSet = updateBit(bitValue, newIsEntry);
  
          
          final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
          if (newIsEntry) {
            values = CollectionUtil.insertArrayElement(this.fValues, -valueIndex - 1, value);
          }
          else {
            values = CollectionUtil.removeArrayElement(this.fValues, valueIndex);
          }
        }
        // A SingleEntry child is unwrapped to its raw key before being stored, so the hash table
        // holds either keys or nested nodes.
        hashTable = CollectionUtil.replaceArrayElementOnCopy(this.fHashTable, index, asHashTypeEntry(newEntry));
        usedBranchesBitSet = this.fUsedBranchesBitSet;
      }
      else { // add collision or new inner entry
             
        // The slot holds a raw key; its value sits at the position that the single-entry bitmap
        // gives for this slot.
        final int singleEntryValueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
        
        @SuppressWarnings("unchecked")
        final K existingKey = (K) this.fHashTable[index];
        final V existingValue = this.fValues[singleEntryValueIndex];
        
        // Values are compared by reference (valueEquals), so an equal but distinct value object
        // still counts as a change and produces a new node.
        if (tree.keyEquals(key, existingKey)) {
          if (tree.valueEquals(value, existingValue)) {
            return this;
          }
          // same key, replace key and value
          singleEntryValueBitSet = this.fSingleEntryValueBitSet;
          final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
          values = CollectionUtil.replaceArrayElementOnCopy(this.fValues, valueIndex, value);
          hashTable = CollectionUtil.replaceArrayElementOnCopy(this.fHashTable, index, key);
          usedBranchesBitSet = this.fUsedBranchesBitSet;
        }
        else {
          // A different key already occupies the slot. Its hash is recomputed here because the
          // node stores keys without their hashes.
          final int entryHashCode = tree.getStrengthedHashCode(existingKey);
          final IEntry<K, V> newEntry;
          IEntry<K, V> subMapEntry;
          // Equal strengthened hashes can never be split by taking more bits, so both pairs go
          // into a CollisionEntry. Different hashes get a new node one level down; if their next 4
          // bits also match, that node's own addIfDifferent nests yet another level.
          if (entryHashCode == hashCode) { // collision
            subMapEntry = new CollisionEntry<K, V>(existingKey, existingValue, key, value);
            newEntry = subMapEntry;
          }
          else { // no UniqueHashValue, create branch
            subMapEntry = new SubMapEntry<K, V>();
            subMapEntry = subMapEntry.addIfDifferent(tree, existingKey, existingValue, entryHashCode, requiredShift + tree.fBitsPerLevel);
            subMapEntry = subMapEntry.addIfDifferent(tree, key, value, hashCode, requiredShift + tree.fBitsPerLevel);
            newEntry = subMapEntry;
          }
  
          // The new child is a collision entry or a sub node, so the single-entry bit is cleared
          // and the value of the displaced key is removed from fValues; that value now lives
          // inside the child.
          final int bitValue = 1 << bitPosition;
          singleEntryValueBitSet = updateBit(bitValue, newEntry instanceof SingleEntry);
              
          final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
          if (newEntry instanceof SingleEntry) {
            values = CollectionUtil.insertArrayElement(this.fValues, -valueIndex - 1, value);
          }
          else {
            values = CollectionUtil.removeArrayElement(this.fValues, valueIndex);
          }
          hashTable = CollectionUtil.replaceArrayElementOnCopy(this.fHashTable, index, newEntry);
          usedBranchesBitSet = this.fUsedBranchesBitSet;
        }
      }

      // The used-branch bitmap and the hash table change only when the slot was previously empty;
      // in the other branches they stay the same.
      return new SubMapEntry<K, V>(usedBranchesBitSet, hashTable, singleEntryValueBitSet, values);
    }
    
    /**
     * Returns the stored key instance, which can differ from an equal argument, or null when the
     * key is absent.
     */
    @Override
    @CheckForNull
    public K findKey(final PersistentHamtMap<K, V> tree, final K key, final int hashCode, final int requiredShift) {
      final int bitPosition = getBitPosition(tree, hashCode, requiredShift);
      final int arrayIndex = findArrayIndex(this.fUsedBranchesBitSet, bitPosition);
      if (arrayIndex < 0) {
        return null;
      }
      if (this.fHashTable[arrayIndex] instanceof IEntry) {
        @SuppressWarnings("unchecked")
        final IEntry<K, V> returnEntry = (IEntry<K, V>) this.fHashTable[arrayIndex];
        return returnEntry.findKey(tree, key, hashCode, requiredShift + tree.fBitsPerLevel);
      }
      @SuppressWarnings("unchecked")
      final K localKey = (K) this.fHashTable[arrayIndex];
      // The reference check avoids the hash computation and the identificator comparison when the
      // caller passes the stored key itself.
      if (localKey == key) {
        return localKey;
      }
      // The hashes are compared before keyEquals, so that an expensive equals call is made only
      // when the full strengthened hashes match.
      final int entryHashCode = tree.getStrengthedHashCode(localKey);
      if (entryHashCode != hashCode) {
        return null;
      }
      if (tree.keyEquals(key, localKey)) {
        return localKey;
      }
      return null;
    }
    
    /**
     * Same test as the raw-key part of findKey: reference first, then full hash, then the
     * identificator's equality.
     */
    private static <K> boolean isKeyEquals(final PersistentHamtMap<K, ?> tree, final K localKey, final K key, final int hashCode) {

      if (localKey == key) {
        return true;
      }
      final int entryHashCode = tree.getStrengthedHashCode(localKey);
      if (entryHashCode != hashCode) {
        return false;
      }
      return tree.keyEquals(key, localKey);
    }
    
    @Override
    @CheckForNull
    public V getValue(final PersistentHamtMap<K, V> tree, final K key, final int hashCode, final int requiredShift) {
      final int bitPosition = getBitPosition(tree, hashCode, requiredShift);
      final int arrayIndex = findArrayIndex(this.fUsedBranchesBitSet, bitPosition);
      
      if (arrayIndex < 0) {
        return null;
      }
      
      final Object hashTableEntry = this.fHashTable[arrayIndex];
      if (hashTableEntry instanceof IEntry) {
        @SuppressWarnings("unchecked")
        final IEntry<K, V> asEntryOperation = (IEntry<K, V>) hashTableEntry;
        return asEntryOperation.getValue(tree, key, hashCode, requiredShift + tree.fBitsPerLevel);
      }
      
      // The value lookup uses the single-entry bitmap, because fValues holds values only for slots
      // that hold raw keys.
      if (isKeyEquals(tree, (K) hashTableEntry, key, hashCode)) { 
        final int singleEntryValueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
        return this.fValues[singleEntryValueIndex]; 
      }
      return null;
    }
    
    /**
     * Returns this when the key is absent, null when this node becomes empty, or a replacement
     * entry. A node left with one non-node survivor is replaced by that survivor, which moves it
     * one level closer to the root.
     */
    @Override
    public IEntry<K,V> remove(PersistentHamtMap<K, V> tree, K key, int hashCode, int requiredShift) {

      final int bitPosition = getBitPosition(tree, hashCode, requiredShift);
      final int index = findArrayIndex(this.fUsedBranchesBitSet, bitPosition);
      if (index < 0) {
        return this; // not found
      }
      
      if (this.fHashTable[index] instanceof IEntry) {
        @SuppressWarnings("unchecked")
        final IEntry<K, V> oldEntry = (IEntry<K, V>) this.fHashTable[index];
        final IEntry<K, V> newEntry = oldEntry.remove(tree, key, hashCode, requiredShift + tree.fBitsPerLevel);
        // The child still holds pairs after the removal.
        if (newEntry != null) {
          if (oldEntry == newEntry) {
            return this;
          }
          // This node has a single slot and the child is no longer a sub node, so the child
          // replaces this node entirely instead of being wrapped.
          if (this.fHashTable.length == 1 && !(newEntry instanceof SubMapEntry)) {
            return newEntry;
          }
          final Object[] hashTable;
          final V[] values;
          final int singleEntryValueBitSet;
          
          // A collision entry that shrank to one pair comes back as a SingleEntry, so it is
          // unwrapped into a raw key with its value, and the single-entry bit is set for this
          // slot.
          if (newEntry instanceof SingleEntry) {  // change entry type

            hashTable = CollectionUtil.replaceArrayElementOnCopy(this.fHashTable, index, ((SingleEntry<K, V>) newEntry).getEntry(index));
            final int bitValue = 1 << bitPosition;
            
            final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
            values = CollectionUtil.insertArrayElement(this.fValues, -valueIndex - 1, ((SingleEntry<K, V>) newEntry).fValue);
            singleEntryValueBitSet = this.fSingleEntryValueBitSet | bitValue;
          }
          else {
            hashTable = CollectionUtil.replaceArrayElementOnCopy(this.fHashTable, index, newEntry);
            singleEntryValueBitSet = this.fSingleEntryValueBitSet;
            values = this.fValues;
          }
          return new SubMapEntry<K, V>(this.fUsedBranchesBitSet, hashTable, singleEntryValueBitSet, values);
        }
        else if (this.fHashTable.length == 1) {
          // The only branch emptied out, so this node disappears and the parent drops its slot.
          return null;
        }
        else if (this.fHashTable.length <= 2 && !(this.fHashTable[1 - index] instanceof SubMapEntry<?, ?>)) {
          // Two slots minus the emptied one leaves one survivor. The survivor is returned instead
          // of a one-slot node, so the parent stores it directly.
          final Object remainingEntry = this.fHashTable[1 - index];
          if (remainingEntry instanceof IEntry) {
            @SuppressWarnings("unchecked")
            final IEntry<K, V> returnValue = (IEntry<K, V>) remainingEntry;
            return returnValue;
          }
          final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
          return new SingleEntry<K, V>((K) this.fHashTable[1 - index], this.fValues[1 - valueIndex]);
        }
        else {
          // Drops the emptied slot and clears its used-branch bit. The XOR is enough because the
          // bit is known to be set at this point.
          final Object[] hashTable = CollectionUtil.removeArrayElement(this.fHashTable, index);
          final int usedBranchesBitSet = this.fUsedBranchesBitSet ^ (1 << bitPosition);
          
          // A nested slot has no entry in fValues, so the value array and the single-entry bitmap
          // stay as they are.
          if (!(oldEntry instanceof PersistentHamtMap.SingleEntry<?,?>)) {
            return new SubMapEntry<K, V>(usedBranchesBitSet, hashTable, this.fSingleEntryValueBitSet, this.fValues);
          }

          // removed entry was a single entry, drop its value
          final int bitValue = 1 << bitPosition;
          final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
          final V[] values = CollectionUtil.removeArrayElement(this.fValues, valueIndex);
          final int singleEntryValueBitSet = (this.fSingleEntryValueBitSet | bitValue) ^ bitValue;
          return new SubMapEntry<K, V>(usedBranchesBitSet, hashTable, singleEntryValueBitSet, values);
        }
      }
      else {
        // The slot holds a raw key, so findKey at this same shift checks whether it is the key to
        // be removed.
        if (findKey(tree, key, hashCode, requiredShift) != null) {
          // The removed key was this node's last pair.
          if (this.fHashTable.length == 1) {
            return null;
          }
          else if (this.fHashTable.length <= 2 && !(this.fHashTable[1 - index] instanceof SubMapEntry<?, ?>)) {
            final Object remainingEntry = this.fHashTable[1 - index];
            if (remainingEntry instanceof IEntry) {
              @SuppressWarnings("unchecked")
              final IEntry<K, V> returnValue = (IEntry<K, V>) remainingEntry;
              return returnValue;
            }
            // The survivor is a raw key too, so fValues holds two values, and 1 - valueIndex
            // selects the survivor's value.
            final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
            return new SingleEntry<K, V>((K) remainingEntry, this.fValues[1 - valueIndex]);
          }
          else {
            // General case: the key, its value and both bits for the slot are removed together, so
            // the arrays keep matching the bitmaps.
            final Object[] hashTable = CollectionUtil.removeArrayElement(this.fHashTable, index);
            final int usedBranchesBitSet = this.fUsedBranchesBitSet ^ (1 << bitPosition);
            final int bitValue = 1 << bitPosition;
            
            final int valueIndex = findArrayIndex(this.fSingleEntryValueBitSet, bitPosition);
            final V[] values = CollectionUtil.removeArrayElement(this.fValues, valueIndex);
            final int singleEntryValueBitSet = (this.fSingleEntryValueBitSet | bitValue) ^ bitValue;
          
            return new SubMapEntry<K, V>(usedBranchesBitSet, hashTable, singleEntryValueBitSet, values);
          }
        }
        else {
          return this;
        }
      }
    }
    
    /**
     * Number of slots in this node; Cursor uses it to know where iteration at this level ends.
     */
    @Override
    public int directEntryCount() {
      return this.fHashTable.length;
    }
    
    @Override
    public int recursiveKeyValueCount() {
      return this.fFullSize;
    }
    
    // NESTED
    
    @Override
    public Object getEntry(final int index) {
      // Returns either a raw key or a nested IEntry. Cursor tells them apart with instanceof.
      return this.fHashTable[index];
    }
    
    @Override
    public V getValue(final int index) {
      // The index counts only raw-key slots, in ascending slot order, not hash-table positions.
      return this.fValues[index];
    }

  }
  
  /**
   * Set of keys backed by one map instance. Each change builds a new map and wraps it in a new
   * KeySet, while the old KeySet and its map stay unchanged.
   */
  private static class KeySet  <K> extends AbstractUnOrderedCollection<K> implements IPersistentUnOrderedSet<K> {
    private final PersistentHamtMap<K, ?> fHamtMap;
    private static final long serialVersionUID = 1L;
    
    private KeySet(final PersistentHamtMap<K, ?> hamtMap) {
      super();
      this.fHamtMap = hamtMap;
    }
    
    @Override
    public int size() {
      return this.fHamtMap.size();
    }

    @Override
    public boolean isEmpty() {
      return this.fHamtMap.isEmpty();
    }

    @CheckForNull
    @Override
    public K getFirstOrNull() {

      return CollectionUtil.nextOrNull(iterator());
    }
    
    @Override
    public K getFirst() throws NoSuchElementException {
      
      return iterator().next();
    }
    
    @Override
    public Iterator<K> iterator() {
      return new EntryKeyIterator<>(this.fHamtMap.iterator());
    }
    
    @Override
    public boolean contains(final K element) {
      return this.fHamtMap.containsKey(element);
    }
    
    @CheckForNull
    @Override
    public K getContainedOrNull(final K element) {

      return this.fHamtMap.getContainedKeyOrNull(element);
    }
    
    @CheckReturnValue
    @Override
    public IPersistentUnOrderedSet<K> add(final K element) {

      // Keys added through the set are mapped to null. putUncheckedValue accepts null values,
      // whereas the public put rejects them.
      final PersistentHamtMap<K, ?> newMap = this.fHamtMap.putUncheckedValue(element, null);
      // The map returns itself when nothing changed, so a reference check tells whether the set
      // must be rewrapped.
      if (this.fHamtMap == newMap) {
        return this;
      }
      return new KeySet<>(newMap);
    }
    
    @CheckReturnValue
    @Override
    public IPersistentUnOrderedSet<K> addAll(final Iterable<? extends K> elements) {

      // Each element is threaded through a chain of new maps, and a single KeySet is created at
      // the end, and only when the map differs from the start.
      PersistentHamtMap<K, ?> newMap = this.fHamtMap;
      for (final K element : elements) {
        newMap = newMap.putUncheckedValue(element, null);
      }
      if (this.fHamtMap == newMap) {
        return this;
      }
      return new KeySet<>(newMap);
    }
    
    @CheckReturnValue
    @Override
    public IPersistentUnOrderedSet<K> remove(final K element) {

      final PersistentHamtMap<K, ?> newMap = this.fHamtMap.remove(element);
      if (this.fHamtMap == newMap) {
        return this;
      }
      return new KeySet<>(newMap);
    }

    @CheckReturnValue
    @Override
    public IPersistentUnOrderedSet<K> removeAll(final Iterable<? extends K> elements) {

      PersistentHamtMap<K, ?> newMap = this.fHamtMap;
      for (final K element : elements) {
        newMap = newMap.remove(element);
      }

      if (this.fHamtMap == newMap) {
        return this;
      }
      return new KeySet<>(newMap);
    }

    @CheckReturnValue
    @Override
    public IPersistentUnOrderedSet<K> clear() {
      
      // The result keeps this map's identificator, so key equality stays the same after clearing.
      return this.fHamtMap.clear().keySet();
    }
  }

    /**
     * Read-only view of the map's values in iteration order, counting duplicates and the null
     * values that the key set stores.
     */
    private static class Values<V> implements IImmutableCollection<V> {
    
    private final PersistentHamtMap<?, V> fMap;
    
    public Values(final PersistentHamtMap<?, V> map) {
      super();
      this.fMap = map;
    }
    
    @Override
    public int size() {
      return this.fMap.size();
    }
    
    @Override
    public Iterator<V> iterator() {
      return new EntryValueIterator<>(this.fMap.iterator());
    }
    
    
    @Override
    public boolean isEmpty() {
      return this.fMap.isEmpty();
    }
    
    @Override
    public V getFirstOrNull() {
      return CollectionUtil.nextOrNull(iterator());
    }
    
    @Override
    public V getFirst() throws NoSuchElementException {
      
      // A null first value and an empty collection both produce NoSuchElementException here.
      final V first = getFirstOrNull();
      if (first == null) {
        throw new NoSuchElementException();
      }
      return first;
    }
    
  }
  
  /**
   * <b>Entry</b> interface represents an entry in the map tree.<br>
   * <br>
   * To make the tree a persistent, entries must be immutable (but still must
   * implement an add method, that creates changed entries).
   * 
   */
  private static interface IEntry<K,V> {
    /**
     * Implementations return the same instance when the key already maps to the identical value.
     * Hash and shift must come from the same strengthened hash at every level.
     */
    public IEntry<K,V> addIfDifferent(final PersistentHamtMap<K, V> tree, final K key, @Nullable final V value, final int hashCode, final int requiredShift);
    
    @CheckForNull
    public K findKey(PersistentHamtMap<K, V> tree, final K key, final int hashCode, final int requiredShift);

    @CheckForNull
    public V getValue(PersistentHamtMap<K, V> tree, final K key, final int hashCode, final int requiredShift);
    
    /**
     * Returns null when the entry holds no pairs after the removal, and the same instance when the
     * key was not found.
     */
    public IEntry<K,V> remove(PersistentHamtMap<K, V> tree, final K key, final int hashCode, final int requiredShift);
    
    public int recursiveKeyValueCount();

    /**
     * These three index-based methods serve iteration only: getEntry returns a key or a nested
     * entry, and getValue indexes the values of raw keys.
     */
    public Object getEntry(int index);
    
    public V getValue(int index);

    public int directEntryCount();
    
  }
  
  /**
   * <p>
   * <b>SingleEntry</b> represents a single key value pair.
   * </p>
   * <p>
   * An SingleEntry object is immutable
   * </p>
   * 
   * 
   */
  private static class SingleEntry<K,V> implements IEntry<K,V> {
    /**
     * Used as the map's root when it holds one pair, and as a result returned to a SubMapEntry,
     * which unwraps it into a raw key plus a value.
     */
    private final K fKey;
    @Nullable private final V fValue;
     
    public SingleEntry(K key, @Nullable V value) {
      this.fKey = key;
      this.fValue = value;
    }
    
    @Override
    public IEntry<K, V> addIfDifferent(PersistentHamtMap<K, V> tree, K key, @Nullable V value, int hashCode, int requiredShift) {
      
      // Same key: the entry is kept when the values are the identical reference, and otherwise
      // replaced with the new key and value.
      if (tree.keyEquals(key, this.fKey)) {
        if (tree.valueEquals(value, this.fValue)) {
          return this;
        }
        return new SingleEntry<>(key, value);
      }
      
      // Full-hash equality means no later level can separate the two keys, so they are stored
      // together in a collision entry.
      final int entryHashCode = tree.getStrengthedHashCode(this.fKey);
      if (entryHashCode == hashCode) {
        return new CollisionEntry<>(this.fKey, this.fValue, key, value);
      }
      
      // Both pairs are placed into a fresh node at the same shift, because this entry stands where
      // that node now goes. For example, as the root it splits the keys on hash bits 0 to 3.
      IEntry<K, V>  subMapEntry = new SubMapEntry<>();
      subMapEntry = subMapEntry.addIfDifferent(tree, this.fKey, this.fValue, entryHashCode, requiredShift);
      subMapEntry = subMapEntry.addIfDifferent(tree, key, value, hashCode, requiredShift);
      return subMapEntry;
      
    }

    @CheckForNull
    @Override
    public K findKey(PersistentHamtMap<K, V> tree, K key, final int hashCode, final int requiredShift) {
      // Same lookup order as in SubMapEntry: reference, then full hash, then the identificator's
      // equality.
      if (key == this.fKey) {
        return this.fKey;
      }
      final int entryHashCode = tree.getStrengthedHashCode(this.fKey);
      if (entryHashCode != hashCode) {
        return null;
      }
      return tree.keyEquals(key, this.fKey) ? this.fKey : null;
    }

    @CheckForNull
    @Override
    public V getValue(PersistentHamtMap<K, V> tree, K key, int hashCode, int requiredShift) {
      return findKey(tree, key, hashCode, requiredShift) != null ? this.fValue : null;
    }
    
    @Override
    public IEntry<K, V> remove(PersistentHamtMap<K, V> tree, K key, int hashCode, int requiredShift) {
      // Returning null tells the caller that this entry is gone. At the root the map then becomes
      // empty.
      return findKey(tree, key, hashCode, requiredShift) != null ? null : this;
    }
    
    // NESTED  CALLED IF PART OF SubMapEntry
    
    @Override
    public Object getEntry(int index) {
      return this.fKey;
    }
    
    @Override
    public V getValue(int index) {
      return this.fValue;
    }
    
    @Override
    public int directEntryCount() {
      return 1;
    }   
    
    @Override
    public int recursiveKeyValueCount() {
      return directEntryCount();
    }
    
  }
  
  
  /**
   * <b>CollisionEntry</b> handles two or more object that have an equal hash
   * value.<br>
   * <br>
   * CollisionEntry objects are immutable.<br>
   * <br>
   * <b>Note</b> that a collision entry should have at least two disjunct
   * elements. If the CollisionEntry becomes a single entry at any time it must
   * be immediately changed to a SingleEntry.
   * 
   */
  public static class CollisionEntry<K,V> implements IEntry<K,V> {
    
    /**
     * All keys share one strengthened hash, so the first key stands for the whole entry in hash
     * checks. The values sit at the same indexes as their keys.
     */
    private final K[] fKeys;
    
    private final V[] fValues;

    /**
     * The casts create Object arrays, so the fields hold Object[] at runtime whatever K and V are.
     */
    public CollisionEntry(K key1, V value1, K key2, V value2) {
      this((K[]) new Object[] { key1, key2 }, (V[]) new Object[] { value1, value2 });
    }
            
    public CollisionEntry(K[] keys, V[] values) {
      this.fKeys = keys;
      this.fValues = values;
    }
    
    @Override
    public IEntry<K, V> addIfDifferent(PersistentHamtMap<K, V> tree, K key, @Nullable V value, int hashCode, int requiredShift) {

      // A key with a different hash cannot join the collision group, so this entry is wrapped in a
      // one-slot node at the current shift and the key is added there. If both hashes give the
      // same slot, the node sends the key back into this entry one level deeper, and the wrapping
      // repeats.
      final int current = tree.getStrengthedHashCode(this.fKeys[0]);
      if (current != hashCode) {
        
        SubMapEntry<K,V> subMapEntry = new SubMapEntry<>(tree, this, current, requiredShift);

        subMapEntry = subMapEntry.addIfDifferent(tree, key, value, hashCode, requiredShift);
        return subMapEntry;
      }
      
      final int keyCount = this.fKeys.length;
      // Linear scan, since a collision group can only be told apart by key equality.
      for (int i = 0; i < keyCount; i++) {
        if (tree.keyEquals(this.fKeys[i], key)) {
          // key entry found

          if (tree.valueEquals(this.fValues[i], value)) {
            return this;
          }
          // The new arrays are copies with one element replaced; this entry's own arrays are never
          // changed.
          return new CollisionEntry<>(CollectionUtil.replaceArrayElementOnCopy(this.fKeys, i, key), CollectionUtil.replaceArrayElementOnCopy(this.fValues, i, value));
        }
      }
      // A new key goes at the end, so earlier keys keep their indexes and their order during
      // iteration.
      return new CollisionEntry<>(CollectionUtil.appendArrayElement(this.fKeys, key), CollectionUtil.appendArrayElement(this.fValues, value));
    }
    
    @CheckForNull
    @Override
    public K findKey(PersistentHamtMap<K, V> tree, K key, int hashCode, int requiredShift) {

      // Rejecting a different hash before the scan avoids calling equals on every key in the
      // group.
      final int current = tree.getStrengthedHashCode(this.fKeys[0]);
      if (current != hashCode)
        return null;
        
      for (final K entryKey : this.fKeys) {     
        if (tree.keyEquals(key, entryKey)) {
          return entryKey;
        }
      }
      return null;
    }
    
    @Override
    @CheckForNull
    public V getValue(PersistentHamtMap<K, V> tree, K key, int hashCode, int requiredShift) {
      
      final int current = tree.getStrengthedHashCode(this.fKeys[0]);
      if (current != hashCode) {
        return null;
      }
      final int keyCount = this.fKeys.length;
      for (int i = 0; i < keyCount; i++) {
        if (tree.keyEquals(this.fKeys[i], key)) {
          return this.fValues[i];
        }
      }
      return null;
    }
    
    @Override
    public IEntry<K, V> remove(PersistentHamtMap<K, V> tree, K key, int hashCode, int requiredShift) {

      // A different hash cannot be in this group, so the entry is returned unchanged to signal
      // that nothing was removed.
      final int current = tree.getStrengthedHashCode(this.fKeys[0]);
      if (current != hashCode)
        return this;
      
      final int keyCount = this.fKeys.length;
      for (int i = 0; i < keyCount; i++) {
        if (tree.keyEquals(this.fKeys[i], key)) {
          // With more than two keys the group stays a collision entry, one key shorter.
          if (keyCount > 2) {
            return new CollisionEntry<>(CollectionUtil.removeArrayElement(this.fKeys, i), CollectionUtil.removeArrayElement(this.fValues, i));
          }
          // Two keys minus one: the survivor is at index 1 - i, and it comes back as a SingleEntry
          // so the parent can unwrap it.
          return new SingleEntry<>(this.fKeys[1 - i], this.fValues[1 - i]);
        }
      }
      return this;
    }
    
    // NESTED  CALLED IF PART OF SubMapEntry
    
    @Override
    public K getEntry(int index) {
      return this.fKeys[index];
    }
    
    @Override
    public V getValue(int index) {
      return this.fValues[index];
    }
    
    @Override
    public int directEntryCount() {
      return this.fKeys.length;
    }
    
    @Override
    public int recursiveKeyValueCount() {
      return directEntryCount();
    }


  }

  /* Number of bits for each recursion level */
  private final int fBitsPerLevel = 4;
  /**
   * createBitMask(4) gives 15, the mask that picks one of 16 slots per level. With 32-bit hashes
   * there are at most 8 levels (shifts 0 to 28).
   */
  private final int fBitMask = createBitMask(this.fBitsPerLevel);
  
  /**
   * Null stands for the empty map. A map with one pair has a SingleEntry root, and larger maps
   * have a SubMapEntry or a CollisionEntry root.
   */
  @CheckForNull
  private final IEntry<K, V> fRootTable;
  
  /**
   * Shared empty map that uses the default identificator; empty() casts it to the caller's types.
   */
  private static final PersistentHamtMap<?, ?> EMPTY = new PersistentHamtMap<>(null, DefaultIdentificator.instance());
  
  public static <K, V> PersistentHamtMap<K, V> empty() {

    return (PersistentHamtMap<K, V>) EMPTY;
  }
  
  /**
   * A new empty map is created because the shared instance carries the default identificator, not
   * the one passed in.
   */
  public static <K, V> PersistentHamtMap<K, V> empty(final IIdentificator<? super K> identificator) {

    return new PersistentHamtMap<>(null, identificator);
  }
  
  /**
   * Shifts a long, so the mask can cover all 32 bits. For example, 32 gives (1L << 32) - 1, which
   * is -1 as an int.
   */
  public static int createBitMask(final int numberOfBits) {

    return (int) (1L << numberOfBits) - 1;
  }
  
  /**
   * The >>> operator binds tighter than &, so this computes (hashCode >>> requiredShift) &
   * bitmask. For example, hash 0x1234 at shift 4 with mask 15 gives slot 3.
   */
  public static int getBitPosition(final int hashCode, final int requiredShift, final int bitmask) {

    return hashCode >>> requiredShift & bitmask;
  }

  /**
   * Stores the root node and passes the identificator to the superclass, which keeps it for the
   * hash and equality calls below.
   */
  private PersistentHamtMap(@CheckForNull final IEntry<K, V> rootTable, final IIdentificator<? super K> identificator) {

    super(identificator);
    this.fRootTable = rootTable;
  }
  
  /**
   * Gives back this map when the root is the same object, so unchanged updates keep their identity
   * for the callers that compare references.
   */
  private PersistentHamtMap<K, V> update(final IEntry<K, V> newRoot) {

    if (this.fRootTable == newRoot) {
      return this;
    }
    return new PersistentHamtMap<>(newRoot, this.fIdentificator);
  }
  
  /**
   * Accepts a null value, which lets the key set store keys without values. Keys may not be null.
   */
  protected PersistentHamtMap<K, V> putUncheckedValue(final K key, @CheckForNull final V value) {

    if (key == null) {
      throw new NullPointerException();
    }
    
    // The hash is computed once here and reused at every level of the descent.
    final int hashCode = getStrengthedHashCode(key);
    
    // The first pair becomes a bare SingleEntry root; a node is built only when a second key
    // arrives.
    if (this.fRootTable == null) {
      return update(new SingleEntry<>(key, value));
    }
    
    // The descent starts at shift 0, so the root node splits keys on the lowest 4 bits of the
    // strengthened hash.
    return update(this.fRootTable.addIfDifferent(this, key, value, hashCode, 0));
  }
  
  /**
   * Every node, collision check and lookup uses this same function. Any change to it would leave
   * existing maps unreadable.
   */
  protected int getStrengthedHashCode(@CheckForNull final K obj) {
    
    return ObjectUtil.strengthenedHashcode(getHashCode(obj));
  }

  protected int getHashCode(@CheckForNull final K obj) {

    return this.fIdentificator.hashCode(obj);
  }

  protected boolean keyEquals(@CheckForNull final K obj1, @CheckForNull final K obj2) {

    return this.fIdentificator.equals(obj1, obj2);
  }

  /**
   * Value equality is reference identity, so putting an equal but distinct value still produces a
   * new map.
   */
  protected boolean valueEquals(@CheckForNull final V obj1, @CheckForNull final V obj2) {

    return obj1 == obj2;
  }

  @Override
  public PersistentHamtMap<K, V> remove(final K key) {
    
    if (key == null) {
      throw new NullPointerException();
    }
    if (this.fRootTable == null) {
      return this;
    }
    
    final int hashCode = getStrengthedHashCode(key);
    final IEntry<K, V> newRootTable = this.fRootTable.remove(this, key, hashCode, 0);
    // An emptied root yields a fresh empty map that keeps this map's identificator.
    return newRootTable == null ? empty(fIdentificator) : update(newRootTable); // tree empty
  }
  
  @Override
  public PersistentHamtMap<K, V> put(final K key, final V value) {

    // Null values are reserved for the key set's internal entries and are rejected through the
    // public put.
    if (value == null) {
      throw new NullPointerException();
    }
    
    return putUncheckedValue(key, value);
  }
  
  @Override
  public boolean containsKey(final K key) {
    // Tested through the stored key, so a key that maps to a null value still counts as contained.
    if (getContainedKeyOrNull(key) != null) {
      return true;
    }
    return false;
  }
  
  @CheckForNull
  @Override
  public K getContainedKeyOrNull(final K key) {

    if (key == null) {
      throw new NullPointerException();
    }
    if (this.fRootTable == null) {
      return null;
    }
    // A lookup follows the same hash and shift path that insertion used, starting at shift 0.
    final int hash = getStrengthedHashCode(key);
    return this.fRootTable.findKey(this, key, hash, 0);
  }
  
  @Override
  public boolean isEmpty() {

    if (size() == 0) {
      return true;
    }
    return false;
  }
  
  @Override
  @CheckForNull
  public V get(final K key) {

    if (this.fRootTable == null) {
      return null;
    }
    // A key that is absent and a key mapped to null both return null.
    final int hash = getStrengthedHashCode(key);
    return this.fRootTable.getValue(this, key, hash, 0);
  }

  @CheckReturnValue
  @Override
  public IPersistentMap<K, V> putAll(final IPersistentMap<? extends K, ? extends V> map) {

    // Each put returns a new map, so the chain of intermediate maps builds the result step by
    // step. A null value in the source throws through put.
    final IEntryIterator<? extends K, ? extends V> itEntries = map.iterator();
    IPersistentMap<K, V> current = this;
    while (itEntries.next()) {
      current = current.put(itEntries.getCurrentKey(), itEntries.getCurrentValue());
    }
    return current;
  }
  
  @CheckReturnValue
  @Override
  public IPersistentMap<K, V> putAll(final Map<? extends K, ? extends V> map) {

    final Set<? extends Map.Entry<? extends K, ? extends V>> entrySet = map.entrySet();
    final Iterator<? extends Map.Entry<? extends K, ? extends V>> itEntries = entrySet.iterator();
    IPersistentMap<K, V> current = this;
    while (itEntries.hasNext()) {
      final Map.Entry<? extends K, ? extends V> entry = itEntries.next();
      current = current.put(entry.getKey(), entry.getValue());
    }
    return current;
  }
  
  @Override
  public IPersistentUnOrderedSet<K> keySet() {
    return new KeySet<>(this);
  }
  
  // cursor walking the entries of the tree in depth-first order
  private class Cursor {

    /**
     * Cursors form a stack through their parent links; the top is the deepest node currently being
     * iterated.
     */
    @CheckForNull
    private final Cursor fParentPosition;

    private final IEntry<K, V> fParent;

    /**
     * Index of the current slot in fParent. For a parent cursor it is the slot of the child that
     * is being walked.
     */
    private int fPosition;

    /**
     * Count of raw keys seen so far in this node, minus one, so it indexes fValues. It stays -1
     * while only nested slots have been passed.
     */
    private int fValuePosition;

    public Cursor(final Cursor parentPosition, final IEntry<K, V> parent, final int position) {

      this.fParentPosition = parentPosition;
      this.fParent = parent;
      this.fPosition = position;
      this.fValuePosition = -1;
    }

    /**
     * Descends through slot 0 until it reaches a raw key, pushing one cursor per level, and
     * returns the deepest cursor.
     */
    public Cursor first() {

      final Object entry = this.fParent.getEntry(0);
      if (entry instanceof IEntry<?,?>) {
        @SuppressWarnings("unchecked")
        final IEntry<K, V> subMapEntry = (IEntry<K,V>) entry;
        return new Cursor(this, subMapEntry, 0).first();
      }

      // Slot 0 holds a raw key, so its value is the first one in fValues.
      this.fValuePosition = 0;
      return this;
    }

    /**
     * Valid only when the current slot holds a key and not a nested entry, which first() and
     * next() make sure of.
     */
    public K getKey() {

      return (K) this.fParent.getEntry(this.fPosition);
    }

    public V getValue() {

      return this.fParent.getValue(this.fValuePosition);
    }

    @SuppressWarnings("unchecked")
    @CheckForNull
    public Cursor  next() {
      // Moves to the next slot. A nested entry is entered through a new child cursor, and a raw
      // key advances the value index. For example, with slots [key, node, key], the value
      // positions go 0, then unchanged while the node is walked, then 1.
      final int nextPosition = this.fPosition + 1;
      if (nextPosition < this.fParent.directEntryCount()) {

        this.fPosition = nextPosition;
        final Object element = this.fParent.getEntry(nextPosition);
        if (element instanceof IEntry<?,?>) {
          final IEntry<K, V> subMapEntry = (IEntry<K, V>) element;
          return new Cursor(this, subMapEntry, 0).first();
        }
        this.fValuePosition++;
        return this;
      }
      // The root node is exhausted, so iteration is over.
      if (this.fParentPosition == null) {
        return null;
      }
      // This node is exhausted, so the parent moves past the slot that held it.
      return this.fParentPosition.next();
    }

  }
  
  /**
   * Returns null for an empty map; otherwise a cursor positioned on the first pair in depth-first
   * slot order.
   */
  @CheckForNull
  public Cursor  first() {

    return first(this.fRootTable);
  }
  
  @CheckForNull
  private Cursor first(@CheckForNull final IEntry<K, V> rootTable) {

    if (rootTable == null) {
      return null;
    }

    return new Cursor(null, rootTable, 0).first();
  }

  /**
   * The cursor stays one step ahead: each call to next() copies the current pair and then
   * advances, so the getters still return that pair after the cursor has moved on.
   */
  @Override
  public IEntryIterator<K, V> iterator() {
    Cursor cursor = this.first(this.fRootTable);
    
    return new IEntryIterator<K, V>() {
      
      private Cursor  fCursor = cursor;
      private boolean fHasCurrent = false;
      private K       fCurrentKey;
      private V       fCurrentValue;
      
      @Override
      public boolean next() {
        
        if (this.fCursor == null) {
          this.fHasCurrent = false;
          return false;
        }
        // The flag stays false before the first next() and after the end, and in those states the
        // getters throw NoSuchElementException.
        this.fHasCurrent = true;
        this.fCurrentKey = this.fCursor.getKey();
        this.fCurrentValue = this.fCursor.getValue();
        this.fCursor = this.fCursor.next();
        return true;
      }
      
      @Override
      public K getCurrentKey() throws NoSuchElementException {

        if (this.fHasCurrent) {
          return this.fCurrentKey;
        }
        throw new NoSuchElementException();
      }

      @Override
      public V getCurrentValue() throws NoSuchElementException {

        if (this.fHasCurrent) {
          return this.fCurrentValue;
        }
        throw new NoSuchElementException();
      }
    };
    
  }

  /**
   * Reads the cached count in the root, so the time taken does not depend on the size of the map.
   */
  @Override
  public int size() {

    return this.fRootTable == null ? 0 : this.fRootTable.recursiveKeyValueCount();
  }

  /**
   * The view is backed by this map instance and cannot change, because the map itself is
   * immutable.
   */
  @Override
  public IImmutableCollection<V> values() {
    return new Values<>(this);
  }
  
  /**
   * Returns an empty map that uses this map's identificator instead of the shared default one.
   */
  @CheckReturnValue
  @Override
  public IPersistentMap<K, V> clear() {
    
    return empty(this.fIdentificator);
  }
  
}
