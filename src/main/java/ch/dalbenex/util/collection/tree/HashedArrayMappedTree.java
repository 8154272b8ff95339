package ch.dalbenex.util.collection.tree;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.CollectionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * <p>
 * {@link HashedArrayMappedTree} implements a hash based set using a Hashed Array Mapped Trie.
 * <p>
 * HAMT works on 32bit hash codes. Consider an retrieval operation: Hashcode - logical address and a
 * Tree node that points either to another tree node or to the data.
 * 
 * <pre>
 *   TreeEntry<K>
 *                bit count refers to
 *    H          B  M  S  1         32
 *    [          ] [  ] [ ]  ?    [   ]
 *     index into sub array
 * </pre>
 * 
 * The hash code is shifted to the right by 'S' bits [number of bits to shift]. Then only the
 * 'B' bits are taken into account (mask). These 'B' bits decide to which branch Index the data is
 * stored. At most there are 'M' branches in that corresponding TreeNode. Each TreeNode only stores
 * array elements for the branches in use; an int bit set records which branches are filled and the
 * number of bits set below a branch gives its position in the array.
 * 
 * To remove a entry collision entries, i.e. entries with the same hashcode have to be special
 * cases.
 * 
 * @param <K>
 *            the type of the data stored in the Tree
 */
public class HashedArrayMappedTree<K> {

  /**
   * The following code is only an interface with some abstract methods and 3 different
   * implementations {@link SingleEntry} [stores a single value], {@link SubMapEntry} and
   * {@link CollisionEntry}.
   */
  
  private static interface IEntry<K> extends INode<K> {
    
    /**
     * Returns the entry that must replace this one in its parent, since a single entry can turn
     * into a sub map or a collision entry.
     */
    IEntry<K> add(HashedArrayMappedTree<K> tree, K data, int keyHashCode, int bitShift);

    @CheckForNull
    K find(HashedArrayMappedTree<K> tree, K key, int hashCode, int shiftCounter);
    
    /**
     * Returns the replacing entry, or null when the entry became empty and the parent must drop
     * the branch.
     */
    IEntry<K> remove(HashedArrayMappedTree<K> tree, K key, int hashCode, int shiftCounter);

  }
  
  public interface INode<K> {
    
    List<INode<K>> getSubNodes();
    
    List<K> getData();
    
  }
  
  public static class SubMapEntry<K> implements IEntry<K> {

	  private final static IEntry<?>[] EMPTY_ARRAY = new IEntry[0];
	  
    /**
     * Bit set with free and filled bit.
     */
	private int fUsedBranchesBitSet;

    private IEntry<K>[] fHashTable;

    public SubMapEntry() {
      fUsedBranchesBitSet = 0;
      fHashTable = (IEntry<K>[]) EMPTY_ARRAY;
    }

    /**
     * Starts with one branch holding the given collision entry, placed by that entry's hash bits
     * at this level.
     */
    public SubMapEntry(HashedArrayMappedTree<K> tree, CollisionEntry<K> actual, int actualHash, int shiftCounter) {
      fUsedBranchesBitSet = (1 << getBitPosition(tree, actualHash, shiftCounter));
      fHashTable = new IEntry[] {
        actual
      };
    }

    @Override
	public SubMapEntry<K> add(HashedArrayMappedTree<K> tree, K data, int keyHashCode, int bitShift) {
      // A negative result means the branch is unused and encodes the insertion index as -index-1.
      final int insertPos = getArrayIndex(tree, keyHashCode, bitShift);
      if (insertPos < 0) {
        // The array and the bit set must stay in step: the array length always equals the number
        // of set bits.
        fHashTable = CollectionUtil.insertArrayElement(fHashTable, -insertPos - 1, new SingleEntry<K>(data));
        fUsedBranchesBitSet |= (1 << getBitPosition(tree, keyHashCode, bitShift));
      } else {
        // Descends one level, and the child may come back as a different entry type, so it is
        // stored again.
        fHashTable[insertPos] = fHashTable[insertPos].add(tree, data, keyHashCode, bitShift
            + tree.fBitsPerLevel);
      }
      return this;
    }

    @Override
	public K find(HashedArrayMappedTree<K> tree, K key, int hashCode, int shiftCounter) {
      int i = getArrayIndex(tree, hashCode, shiftCounter);
      
      if (i >= 0)
        return fHashTable[i].find(tree, key, hashCode, shiftCounter + tree.fBitsPerLevel);
      else
        return null;
    }

    @Override
	public IEntry<K> remove(HashedArrayMappedTree<K> tree, K key, int hashCode, int shiftCounter) {
      int i = getArrayIndex(tree, hashCode, shiftCounter);
      if (i < 0)
        return this;

      // A null result means the child branch became empty.
      IEntry<K> result = fHashTable[i].remove(tree, key, hashCode, shiftCounter + tree.fBitsPerLevel);
      if (result != null) {
        fHashTable[i] = result;
        return this;
      } else if (fHashTable.length == 1) {
    	// Last branch removed, so this node is empty and the parent drops it too.
    	return null;
      } else if (fHashTable.length <= 2 && (!(fHashTable[1 - i] instanceof SubMapEntry<?>))) {
        return fHashTable[1 - i];
      } else {
        fHashTable = CollectionUtil.removeArrayElement(fHashTable, i);
        // XOR clears the bit, which is known to be set because the branch was found.
        fUsedBranchesBitSet ^= 1 << getBitPosition(tree, hashCode, shiftCounter);
        return this;
      }
    }

    /**
     * Calculates the array index of the branch for a hash code, see {@link #findArrayIndex(int, int)}.
     * 
     * @param hashCode
     *            position in the tree
     * @param shiftCounter
     *            current shift
     * @return calculated index in this sub tree
     */
    private int getArrayIndex(HashedArrayMappedTree<?> tree, int hashCode, int shiftCounter) {
      int maskBitPosition = getBitPosition(tree, hashCode, shiftCounter);
      return findArrayIndex(fUsedBranchesBitSet, maskBitPosition);
    }

    private static int getBitPosition(HashedArrayMappedTree<?> tree, int hashCode,
        int shiftCounter) {
      return HashedArrayMappedTree.getBitPosition(hashCode, shiftCounter, tree.fBitMask);
    }

    /**
     * <p>Finds the position in the array of an element with the bit index specified on the mask.
     * if an element exists then the calculated array index is returned (>= 0); otherwise
     * the negative calculated array index is returned (hence, if zero has to be inserted
     * so it is represented as -1). With this calculated array positions the array can
     * later be modified.
     * 
     * @param bitmask
     *            bit set of the used branches
     * @param maskBitPosition
     *            bit on the bit mask
     * @return array index calculated or (negative) array index
     */
    public static int findArrayIndex(int bitmask, int maskBitPosition) {
      // Example: bitmask 0b1011 (branches 0, 1, 3) and position 2 gives bitPos 4, not set, and two
      // lower bits set, so -3 (insert at index 2); position 3 gives index 2.
      int bitPos = 1 << maskBitPosition;
      if ((bitmask & bitPos) == 0) {
        // The -count-1 form keeps "insert at 0" (-1) apart from "found at 0" (0).
        return -Integer.bitCount(bitmask & (bitPos - 1)) - 1;
      }
      return Integer.bitCount(bitmask & (bitPos - 1));
    }

	@Override
	public List<INode<K>> getSubNodes() {
		// A read-only view over the current array; in-place child replacements show through it.
		return Collections.unmodifiableList(Arrays.asList(fHashTable));
	}

	@Override
	public List<K> getData() {
		return Collections.emptyList();
	}

  }
  
  private static class SingleEntry<K> implements IEntry<K> {

	private K fKey;
	
	public SingleEntry(K key) {
		fKey = key;
	}
	
	@Override
	public IEntry<K> add(HashedArrayMappedTree<K> tree, K data, int keyHashCode, int bitShift) {
		// An equal key replaces the stored instance, so the set size stays the same.
		if (tree.objectEquals(data, fKey))  {
			fKey = data;
			return this;
		}
		
		int actualHash = tree.getStrengthedHashCode(fKey);
		// Equal full hashes with unequal keys cannot be split by deeper levels, so they share a
		// collision entry.
		if (actualHash == keyHashCode) {
			return new CollisionEntry<K>(fKey, data);
		} else {
			// Both keys go into a new sub map at this shift; if their bits match here, the add
			// recurses one level deeper.
			IEntry<K> e = new SubMapEntry<K>();
			e = e.add(tree, fKey, actualHash, bitShift);
			e = e.add(tree, data, keyHashCode, bitShift);
			return e;
		}
	}

	@Override
	public K find(HashedArrayMappedTree<K> tree, K key, int hashCode, int shiftCounter) {
		// Matches by equality only, without checking the hash.
		return tree.objectEquals(key, fKey) ? fKey : null;
	}

	@Override
	public IEntry<K> remove(HashedArrayMappedTree<K> tree, K key,
			int hashCode, int shiftCounter) {
		return tree.objectEquals(key, fKey) ? null : this;
	}

	@Override
	public List<INode<K>> getSubNodes() {
		return Collections.emptyList();
	}

	@Override
	public List<K> getData() {
		return Collections.singletonList(fKey);
	}

  }

  public static class CollisionEntry<K> implements IEntry<K> {

    private K[] fKeys;

    @SafeVarargs
    public CollisionEntry(K... keys) {
      // The passed array is kept as it is; every key in it shares one strengthened hash, so
      // fKeys[0] stands for all.
      fKeys = keys;
    }

    @Override
    public IEntry<K> add(HashedArrayMappedTree<K> tree, K data, int keyHashCode, int bitShift) {
      int actualKeyHash = tree.getStrengthedHashCode(fKeys[0]);
      // A different hash turns this collision entry into one branch of a new sub map, with the new
      // key added next to it.
      if (actualKeyHash != keyHashCode) {
    	// TODO: Not sure about the correctness of this implementation: better alternative is probably to move it down on level compare reference code.
        SubMapEntry<K> e = new SubMapEntry<K>(tree, this, actualKeyHash, bitShift);
        e = e.add(tree, data, keyHashCode, bitShift);
        return e;
      }

      int n = fKeys.length;
      for (int i = 0; i < n; ++i) {
        if (tree.objectEquals(fKeys[i], data)) {
          fKeys[i] = data;
          return this;
        }
      }

      fKeys = CollectionUtil.appendArrayElement(fKeys, data);
      return this;
    }

    @Override
    public K find(HashedArrayMappedTree<K> tree, K key, int hashCode, int shiftCount) {
      int entryHashCode = tree.getStrengthedHashCode(fKeys[0]);
      if (entryHashCode != hashCode) {
        return null;
      }

      for (K entryKey : fKeys) {          		
        if (tree.objectEquals(entryKey, key))
          return entryKey;
      }
      
      return null;
    }

    @Override
    public IEntry<K> remove(HashedArrayMappedTree<K> tree, K key, int hashCode, int shiftCounter) {
      int entryHash = tree.getStrengthedHashCode(fKeys[0]);
      if (entryHash != hashCode)
        return this;

      int n = fKeys.length;
      for (int i = 0; i < n; ++i) {
        if (tree.objectEquals(fKeys[i], key)) {
          // A collision entry always holds at least two keys; with two, the remaining key becomes
          // a single entry.
          if (n > 2) {
            fKeys = CollectionUtil.removeArrayElement(fKeys, i);
            return this;
          } else {
            return new SingleEntry<K>(fKeys[1 - i]);
          }
        }
      }

      // The key was not found, so the entry stays unchanged.
      return this;
    }

	@Override
	public List<INode<K>> getSubNodes() {
		return Collections.emptyList();
	}

	@Override
	public List<K> getData() {
		 return Collections.unmodifiableList(Arrays.asList(fKeys));
	}

  }

  /**
   * Number of bits used on each level to store representing the current slot.
   */
  private final int fBitsPerLevel = 4;

  /**
   * Bit mask that uses the lower {@link #fBitsPerLevel} bits to set.
   */
  private final int fBitMask = createBitMask(fBitsPerLevel);

  /**
   * Root entry of the tree. Maybe <code>null</code> if nothing has been added before.
   */
  @CheckForNull
  private IEntry<K> fRootTable;

  public HashedArrayMappedTree() {
    // nothing todo
  }

  /**
   * Creates a bit mask that consists of the lower bits as numberOfBits specifies. So calling it
   * with 5 then 0x1f is returned. The given number of bits has to be less than 31, but this is not
   * checked.
   * 
   * @param numberOfBits
   *            lower bits up to numberOfBits should be set
   * @return a bit mask with numberOfBits ones.
   */
  public static int createBitMask(int numberOfBits) {
    // Shifts a long so that 32 bits give -1 instead of 0; 4 bits give 0xF, that is 16 branches per
    // level.
    return (int) ((1L << numberOfBits) - 1);
  }

  /**
   * Returns the bit index for a hash code. The hash code is shifted to the right by shiftCounter
   * bits and then masked with the given bitmask.
   * 
   * @param hashCode
   *            hash code
   * @param shiftCounter
   *            number of bit shifts (remove lower bits)
   * @param bitmask
   *            bitmask used for tree table to mask out the lower bits
   * @return bit position in the branched array entry
   */
  public static int getBitPosition(int hashCode, int shiftCounter, int bitmask) {
    // The unsigned shift keeps negative hashes from sign-extending; hash 0xABCD1234, shift 4, mask
    // 0xF gives 3.
    return (hashCode >>> shiftCounter) & bitmask;
  }

  public void add(K key) {
    int hashCode = getStrengthedHashCode(key);
    if (fRootTable == null) {
      fRootTable = new SingleEntry<K>(key);
      return;
    }

    // The root may be replaced, for example a single entry turning into a sub map.
    fRootTable = fRootTable.add(this, key, hashCode, 0);
  }

  public void remove(K key) {
    if (fRootTable == null)
      return;
    int hashCode = getStrengthedHashCode(key);
    // May become null when the last key is removed.
    fRootTable = fRootTable.remove(this, key, hashCode, 0);
  }

  /**
   * Computes the strengthened hash code based on {@link #getHashCode(Object)}.
   * 
   * @param object
   *            the object to compute the hash code for, may be <code>null</code>
   * @return the strengthen hash code as a 32-bit value.
   */
  protected int getStrengthedHashCode(@CheckForNull Object object) {
    return ObjectUtil.strengthenedHashcode(getHashCode(object));
  }
  
  protected int getHashCode(@CheckForNull Object object) {
    return ObjectUtil.getHashCode(object);
  }
  
  /**
   * Checks whether both keys are equal. It might be subclassed in order to provide a different match strategy.
   * 
   * @param key
   *          the key
   * @param data
   *          the data
   * @return
   *          <code>true</code> if both keys denote the same object. If this method return <code>true</code> {@link #getStrengthedHashCode(Object)} on both
   *          keys have to return the same hashCode. Otherwise this is breaking the contract.
   */
  protected boolean objectEquals(@CheckForNull Object key, @CheckForNull Object data) {
    return ObjectUtil.objectEquals(key, data);
  }

  public boolean contains(K key) {
    return getContainedOrNull(key) != null;
  }
  
  @CheckForNull
  public K getContainedOrNull(K key) {
	if (fRootTable == null) {
	  return null;
	}  
	  
    int hashCode = getStrengthedHashCode(key);
    return fRootTable.find(this, key, hashCode, 0);
  }

  @CheckForNull
  public INode<K> getRoot() {
	return fRootTable;	  
  }

  public <C extends Collection<? super K>> C copyTo(final C result) {
	  INode<K> root = getRoot();
	  if (root != null) {
		  copyTo(root, result);  
	  }
	  return result;
  }
  
  private static <K>  void copyTo(final INode<K> node, final Collection<? super K> result) {
	final List<INode<K>> subNodes = node.getSubNodes();
	final List<K> dataList = node.getData();
	// Leaves carry data and no sub nodes; sub maps carry sub nodes and no data.
	if (subNodes.isEmpty()) {
		Assert.assertFalse("expected to be non-empty", dataList.isEmpty());
		for (K data : dataList) {
			result.add(data);
		}
	} else {
		Assert.assertTrue("expected to be empty", dataList.isEmpty());
		Assert.assertFalse("exüected to be non-empty", subNodes.isEmpty());
		for (INode<K> subNode : subNodes) {
			copyTo(subNode, result);
		}
	}
	
}
  
}
