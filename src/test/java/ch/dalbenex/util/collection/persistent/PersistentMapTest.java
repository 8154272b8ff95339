/*
 * Tests the persistent maps (hash-trie, hash, tree and tree-list variants) against java.util maps.
 * A shared random driver applies puts and removes while keeping snapshots of earlier versions,
 * then checks that every snapshot still holds its recorded contents. Further tests check equality
 * across map kinds, that a custom key identificator survives every derived version, and first-key
 * lookup after collisions are removed. IGNORE_CASE and checkAgainstJavaUtil are package-visible so
 * other tests can reuse them.
 */
package ch.dalbenex.util.collection.persistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.IIdentificator;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.IEntryIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class PersistentMapTest {

  /**
   * Strings that are equal ignoring case also get equal hash codes, because both are taken from
   * the lower-cased key, so hashed maps can find either spelling.
   */
  static final IIdentificator<String> IGNORE_CASE = new IIdentificator<String>() {
    @Override
    public boolean equals(String lhs, String rhs) {
      return lhs.equalsIgnoreCase(rhs);
    }

    @Override
    public int hashCode(String key) {
      return key.toLowerCase().hashCode();
    }
  };

  /**
   * Copies the entries into a HashMap so they can be compared with java.util maps; next() must be
   * called before each read of the current key and value.
   */
  static <K, V> Map<K, V> asMap(IPersistentMap<K, V> map) {
    Map<K, V> result = new HashMap<>();
    IEntryIterator<K, V> entries = map.iterator();
    while (entries.next()) {
      result.put(entries.getCurrentKey(), entries.getCurrentValue());
    }
    return result;
  }

  /** Random puts and removes, checked against java.util after each step, old versions checked unchanged. */
  static void checkAgainstJavaUtil(IPersistentMap<String, Integer> empty, Random random) {
    IPersistentMap<String, Integer> map = empty;
    Map<String, Integer> expected = new HashMap<>();
    List<IPersistentMap<String, Integer>> versions = new ArrayList<>();
    List<Map<String, Integer>> expectedVersions = new ArrayList<>();
    for (int i = 0; i < 2000; i++) {
      // Keys come from 600 strings, and "Aa" and "BB" with the same suffix collide on hash code.
      String key = (random.nextBoolean() ? "Aa" : "BB") + random.nextInt(300);
      if (random.nextInt(3) == 0) {
        map = map.remove(key);
        expected.remove(key);
      } else {
        map = map.put(key, i);
        expected.put(key, i);
      }
      assertEquals(expected.size(), map.size());
      // Saves ten snapshots (steps 0, 200, ..., 1800), each with its own copy of the expected
      // contents.
      if (i % 200 == 0) {
        versions.add(map);
        expectedVersions.add(new HashMap<>(expected));
      }
    }
    assertEquals(expected, asMap(map));
    for (String key : expected.keySet()) {
      assertTrue(map.containsKey(key));
      assertTrue(map.keySet().contains(key));
    }
    assertFalse(map.containsKey("none"));
    assertNull(map.get("none"));
    assertEquals(expected.size(), CollectionUtil.asList(map.values()).size());
    for (int i = 0; i < versions.size(); i++) {
      // Later puts and removes must not change any earlier version.
      assertEquals(expectedVersions.get(i), asMap(versions.get(i)));
    }
    assertTrue(map.clear().isEmpty());
    // clear() returns a new empty map; map itself keeps its entries.
    assertFalse(map.isEmpty());
  }

  // R1
  @Test
  void persistentHashMapsAgreeWithHashMap() {
    checkAgainstJavaUtil(PersistentCollections.<String, Integer> emptyMap(), new Random(11));
    checkAgainstJavaUtil(PersistentHashMap.<String, Integer> empty(), new Random(12));

    IPersistentMap<String, Integer> one = PersistentCollections.<String, Integer> emptyMap().put("a", 1);
    // Removing an absent key returns the same instance.
    assertSame(one, one.remove("zz"));
    // The lookup key is equal to "a" but is a different object, so assertSame shows that the
    // stored key instance is returned, not the argument.
    assertSame("a", one.getContainedKeyOrNull(new String("a")));
    assertEquals("{a=1}", one.toString());
  }

  @Test
  void mapsOfEveryKindWithTheSameEntriesAreEqual() {
    IPersistentMap<String, Integer> hamt = PersistentCollections.emptyMap();
    IPersistentMap<String, Integer> hash = PersistentHashMap.empty();
    IPersistentMap<String, Integer> tree = PersistentCollections.emptyTreeMap();
    for (int i = 0; i < 50; i++) {
      hamt = hamt.put("k" + i, i);
      // The hash map is filled in reverse order, so equality must not depend on insertion order.
      hash = hash.put("k" + (49 - i), 49 - i);
      tree = tree.put("k" + i, i);
    }
    assertEquals(hamt, hash);
    assertEquals(hash, tree);
    assertEquals(tree, hamt);
    assertEquals(hamt.hashCode(), hash.hashCode());
    assertEquals(hamt.hashCode(), tree.hashCode());
    assertEquals(hamt.keySet(), tree.keySet());
    // Changing one value is enough to make the maps unequal.
    assertNotEquals(hamt, hash.put("k0", -1));
    assertNotEquals(hamt, hash.remove("k0"));
    // putAll takes a persistent map on one side and a java.util map on the other, and both results
    // hold the same 50 entries.
    assertEquals(hamt.putAll(hash), hash.putAll(asMap(tree)));
  }

  @Test
  void keyIdentificatorIsKeptThroughEveryVersion() {
    IPersistentMap<String, Integer> hamt = PersistentCollections.emptyMap(IGNORE_CASE);
    IPersistentMap<String, Integer> hash = PersistentHashMap.<String, Integer> empty(IGNORE_CASE);
    for (IPersistentMap<String, Integer> empty : List.of(hamt, hash)) {
      IPersistentMap<String, Integer> map = empty.put("Key", 1);
      assertEquals(1, map.get("KEY"));
      // "kEY" matches the stored "Key", so it replaces the value instead of adding an entry.
      assertEquals(1, map.put("kEY", 1).size());
      IPersistentMap<String, Integer> emptied = map.remove("key");
      assertTrue(emptied.isEmpty());
      // Even after removal empties the map, the identificator instance is kept, so later puts
      // still ignore case.
      assertSame(IGNORE_CASE, emptied.getKeyIdentificator());
      assertEquals(2, emptied.put("a", 2).get("A"));
      assertEquals(1, map.clear().put("Key", 1).get("KEY"));
      // clear() on the key set also keeps the identificator.
      assertTrue(map.keySet().clear().add("Key").contains("KEY"));
    }
  }

  @Test
  void firstKeyIsFoundBehindAnEmptiedNestedBucket() {
    PersistentHashMap<Integer, Integer> hash = PersistentHashMap.empty();
    // the multiples of 16 share the first slot of the root table
    for (int key = 0; key <= 320; key += 16) {
      hash = hash.put(key, key);
    }
    // Keys 1 and 2 sit in other slots of the root table.
    hash = hash.put(1, 1).put(2, 2);
    for (int key = 0; key <= 320; key += 16) {
      hash = hash.remove(key);
    }
    assertEquals(Map.of(1, 1, 2, 2), asMap(hash));
    // Either remaining key may come first, since the hash order is not fixed.
    assertTrue(Set.of(1, 2).contains(hash.getFirstKeyOrNull()));
    assertTrue(Set.of(1, 2).contains(hash.values().getFirst()));
  }

  // R2
  @Test
  void persistentTreeMapIsSortedAndTreeListCountsItsEntries() {
    IPersistentMap<String, Integer> reversed = PersistentTreeMap.emptyMap(Comparator.<String> reverseOrder());
    // The driver does not change reversed, so it is still empty when it is filled below.
    checkAgainstJavaUtil(reversed, new Random(13));
    TreeMap<String, Integer> expected = new TreeMap<>(Comparator.reverseOrder());
    for (int i = 0; i < 100; i++) {
      // 37 and 100 share no factor, so i * 37 % 100 visits each of 0 to 99 once, giving 100
      // distinct keys in scrambled order.
      reversed = reversed.put("k" + (i * 37 % 100), i);
      expected.put("k" + (i * 37 % 100), i);
    }
    List<String> keys = new ArrayList<>();
    IEntryIterator<String, Integer> entries = reversed.iterator();
    while (entries.next()) {
      keys.add(entries.getCurrentKey());
    }
    // Iteration must follow the reversed string order, exactly as TreeMap does with the same
    // comparator.
    assertEquals(new ArrayList<>(expected.keySet()), keys);

    IPersistentMap<Integer, String> list = PersistentTreeList.emptyList();
    IPersistentMap<Integer, String> one = list.put(0, "x");
    assertEquals(1, one.size());
    assertTrue(list.isEmpty());
    IPersistentMap<Integer, String> many = one;
    for (int i = 1; i < 100; i++) {
      many = many.put(i, "v" + i);
    }
    assertEquals(100, many.size());
    assertEquals("v50", many.get(50));
    assertEquals("x", many.get(0));
    // Putting the value a key already holds returns the same instance.
    assertSame(many, many.put(50, many.get(50)));
    assertEquals(99, many.remove(0).size());
    // After key 0 is removed, get(0) is null rather than "v1", so the remaining keys are not
    // renumbered.
    assertNull(many.remove(0).get(0));
  }
}
