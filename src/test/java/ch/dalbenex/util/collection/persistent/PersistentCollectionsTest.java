/*
 * Exercises the persistent sets, lists, ordered sets, multimaps and B-tree. Each version is built
 * from an earlier one, and the tests assert that the earlier version stays unchanged while the new
 * one matches java.util collections or hand-traced expectations. Random runs use fixed seeds so
 * failures repeat, and the keys are prefixed with "Aa" or "BB" so that hash collisions occur. The
 * B-tree tests also read earlier revisions back through the node accessor.
 */
package ch.dalbenex.util.collection.persistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.Revision;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.FastList;
import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.IEntryIterator;
import ch.dalbenex.util.collection.JavaSetAdapter;
import ch.dalbenex.util.collection.tree.BTree;
import ch.dalbenex.util.collection.tree.BTreeAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PersistentCollectionsTest {

  private static <E> List<E> list(Iterable<E> iterable) {
    return CollectionUtil.asList(iterable);
  }

  /**
   * Runs 1500 seeded random adds and removes against a HashSet, about one in three being a remove.
   * Elements come from 400 distinct strings, and "Aa" and "BB" with the same suffix have equal
   * String hash codes.
   */
  private static void checkSetAgainstJavaUtil(IPersistentUnOrderedSet<String> empty) {
    IPersistentUnOrderedSet<String> set = empty;
    Set<String> expected = new HashSet<>();
    Random random = new Random(21);
    IPersistentUnOrderedSet<String> early = null;
    for (int i = 0; i < 1500; i++) {
      String element = (random.nextBoolean() ? "Aa" : "BB") + random.nextInt(200);
      if (random.nextInt(3) == 0) {
        set = set.remove(element);
        expected.remove(element);
      } else {
        set = set.add(element);
        expected.add(element);
      }
      if (i == 100) {
        // A snapshot after 101 steps, used to check that later changes leave the set's smaller
        // earlier state in place.
        early = set;
      }
    }
    assertEquals(new JavaSetAdapter<>(expected), set);
    assertEquals(new JavaSetAdapter<>(expected).hashCode(), set.hashCode());
    assertEquals(expected, new HashSet<>(list(set)));
    assertFalse(set.contains("none"));
    assertTrue(early.size() < set.size());
    IPersistentUnOrderedSet<String> removed = set.removeAll(expected);
    assertTrue(removed.isEmpty());
    // removeAll produced a new empty set, while set keeps every element, which shows the operation
    // did not modify it.
    assertEquals(expected.size(), set.size());
  }

  // R3
  @Test
  void persistentSetsAgreeWithHashSetAndWithEachOther() {
    checkSetAgainstJavaUtil(PersistentCollections.<String> emptyUnOrderedSet());
    checkSetAgainstJavaUtil(PersistentTreeSet.<String> empty());
    IPersistentUnOrderedSet<String> hamt = PersistentCollections.asUnOrderedSet("a", "b", "c");
    // A tree-based set and a hash-based set with the same elements must be equal both ways and
    // hash alike, even though the tree iterates in sorted order.
    IPersistentUnOrderedSet<String> tree = PersistentTreeSet.<String> empty().addAll(Arrays.asList("c", "b", "a"));
    assertEquals(hamt, tree);
    assertEquals(tree, hamt);
    assertEquals(hamt.hashCode(), tree.hashCode());
    assertEquals(Arrays.asList("a", "b", "c"), list(tree));
    assertNotEquals(hamt, tree.remove("a"));
    // Adding an element already present returns the same instance rather than a copy.
    assertSame(hamt, hamt.add("a"));
    IPersistentUnOrderedSet<String> ignoringCase = PersistentCollections.emptyUnOrderedSet(PersistentMapTest.IGNORE_CASE);
    assertTrue(ignoringCase.add("A").contains("a"));
    // The Iterable overload collapses the repeated a.
    assertEquals(hamt, PersistentCollections.asUnOrderedSet((Iterable<String>) Arrays.asList("a", "b", "c", "a")));
  }

  @Test
  void removingMoreThanASetHoldsLeavesItEmpty() {
    IPersistentUnOrderedSet<String> one = PersistentCollections.asUnOrderedSet("a");
    assertTrue(one.removeAll(Arrays.asList("a", "b")).isEmpty());
    // Elements that are not in the set are ignored, so removing a superset empties the set without
    // failing.
    assertTrue(PersistentCollections.asUnOrderedSet("a", "b").removeAll(Arrays.asList("a", "b", "c")).isEmpty());
  }

  // R4
  @Test
  void persistentArrayList() {
    IPersistentList<String> empty = PersistentCollections.emptyList();
    // add(1, "b") inserts at index 1, turning a, c into a, b, c.
    IPersistentList<String> list = empty.add("a").add("c").add(1, "b");
    assertEquals(new FastList<>("a", "b", "c"), list);
    assertEquals(list, PersistentCollections.asList("a", "b", "c"));
    assertEquals(Arrays.asList("c", "b", "a"), CollectionUtil.asList(list.reverseIterator()));
    // Traced: set(0, "z") gives z, b, c; remove(1) removes by index, giving z, c; replaceAll turns
    // c into y, giving z, y.
    IPersistentList<String> changed = list.set(0, "z").remove(1).replaceAll("c", "y");
    assertEquals(new FastList<>("z", "y"), changed);
    assertEquals(new FastList<>("a", "b", "c"), list);
    assertTrue(empty.isEmpty());
    assertEquals(new FastList<>("a", "b", "c", "a"), list.addAll(new FastList<>("a")));
    assertEquals(new FastList<>("b"), list.removeAll(new FastList<>("a", "c")));
    // With a String argument, remove deletes by element, unlike the int index form above.
    assertEquals(new FastList<>("a", "c"), list.remove("b"));
    assertEquals(list, PersistentCollections.persist(new FastList<>("a", "b", "c")));
    // The string form has no spaces after the commas, unlike java.util lists.
    assertEquals("[a,b,c]", list.toString());
  }

  // R5
  @Test
  void persistentOrderedSetKeepsInsertionOrder() {
    IPersistentOrderedSet<String> empty = PersistentCollections.emptyOrderedSet();
    // The second add of b changes nothing, so the order is that of first insertion: b, a, c.
    IPersistentOrderedSet<String> set = empty.add("b").add("a").add("b").add("c");
    assertEquals(Arrays.asList("b", "a", "c"), list(set));
    assertEquals("c", set.getLast());
    assertTrue(set.containsAny("a"));
    assertEquals(3, set.size());
    assertEquals(1, empty.add("b").size());
    assertEquals(set, PersistentCollections.asOrderedSet("b", "a", "c"));
    assertNotEquals(set, PersistentCollections.asOrderedSet("a", "b", "c"));
    // a is already present and keeps its place, while the new d is appended.
    assertEquals(Arrays.asList("b", "a", "c", "d"), list(set.addAll(new FastList<>("a", "d"))));
    assertThrows(NoSuchElementException.class, empty::getFirst);
  }

  // R6
  @Test
  void persistentMultiMaps() {
    IPersistentMultiMapUnOrdered<String, Integer> unordered = PersistentCollections.emptyMultiMapUnOrdered();
    IPersistentMultiMapUnOrdered<String, Integer> filled = unordered.put("a", 1).put("a", 2).put("b", 3);
    // Putting a key-value pair that already exists returns the same instance.
    assertSame(filled, filled.put("a", 1));
    assertEquals(2, filled.numberOfValues("a"));
    assertEquals(2, filled.numberOfKeys());
    assertTrue(filled.contains("b", 3));
    assertFalse(filled.remove("b", 3).contains("b"));
    // Removing both values of a also removes the key, leaving only b.
    assertEquals(1, filled.removeAll("a", new FastList<>(1, 2)).numberOfKeys());
    assertTrue(unordered.isEmpty());
    assertTrue(filled.get("none").isEmpty());
    assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(list(filled.keySet())));

    IPersistentMultiMapOrdered<String, Integer> ordered = PersistentCollections.emptyMultiMapOrdered();
    // Traced: 2; then 1, 2; then 1, 2, 4; 3 goes before 4, giving 1, 2, 3, 4; 5 goes after 4,
    // giving 1, 2, 3, 4, 5.
    IPersistentMultiMapOrdered<String, Integer> values = ordered.put("k", 2).putAtBegin("k", 1).putAtEnd("k", 4).putBefore("k", 4, 3).putAfter("k", 4, 5);
    assertEquals(new FastList<>(1, 2, 3, 4, 5), values.get("k"));
    // Placing relative to a value that is not in the key's list (9) throws NoSuchElementException.
    assertThrows(NoSuchElementException.class, () -> values.putAfter("k", 9, 0));
    assertEquals(new FastList<>(1, 2, 6, 4, 5), values.replaceAll("k", 3, 6).get("k"));
    assertEquals(new FastList<>(2, 4, 5), values.removeAll("k", new FastList<>(1, 3)).get("k"));
    assertFalse(values.removeAll("k", values.get("k")).contains("k"));
    assertFalse(values.remove("k").contains("k"));
    // The ordered multimap keeps duplicate values, so putting 7 twice appends both.
    assertEquals(new FastList<>(1, 2, 3, 4, 5, 7, 7), values.putAll("k", new FastList<>(7, 7)).get("k"));
    assertTrue(ordered.get("k").isEmpty());
    // Every earlier call left values unchanged, so it still holds 3 and the key k.
    assertTrue(values.contains("k", 3));
    assertTrue(values.clear().isEmpty());
    // next() advances and reports whether there is an entry; values has exactly the one key k.
    IEntryIterator<String, ? extends ICollection<Integer>> entries = values.entryIterator();
    assertTrue(entries.next());
    assertEquals("k", entries.getCurrentKey());
    assertFalse(entries.next());
  }

  @Test
  void persistentMultiMap2WithCollidingKeys() {
    PersistentMultiMapUnOrdered2<String, Integer> empty = PersistentMultiMapUnOrdered2.empty();
    IPersistentMultiMapUnOrdered<String, Integer> map = empty;
    // "Aa" and "BB" have the same hash code
    int[] values = { 5, 1, 9, 3, 7, 2, 8 };
    for (int value : values) {
      // Each pair of keys has equal hash codes, so both keys' values must be kept apart inside a
      // single hash slot.
      map = map.put("Aa", value).put("BB", -value);
    }
    for (int value : values) {
      assertTrue(map.contains("Aa", value), "Aa " + value);
      assertTrue(map.contains("BB", -value), "BB " + -value);
      assertSame(map, map.put("Aa", value));
    }
    assertEquals(values.length, map.numberOfValues("Aa"));
    assertEquals(values.length, map.get("BB").size());
    for (int value : values) {
      map = map.remove("Aa", value);
    }
    assertFalse(map.contains("Aa"));
    assertEquals(values.length, map.numberOfValues("BB"));
    // Removing all of Aa's values drops that key while BB's seven values stay intact.
    assertEquals(1, map.numberOfKeys());
    assertTrue(empty.isEmpty());
  }

  @Test
  void persistentMultiMap2CountsKeysNotPairs() {
    IPersistentMultiMapUnOrdered<Integer, Integer> map = PersistentMultiMapUnOrdered2.empty();
    for (int key = 0; key < 500; key++) {
      for (int value = 0; value < 3; value++) {
        map = map.put(key, value);
      }
    }
    // 1500 pairs were added, but only the 500 distinct keys are counted.
    assertEquals(500, map.numberOfKeys());
    assertEquals(500, map.keySet().size());
    assertEquals(3, map.get(7).size());
    map = map.remove(7, 0).remove(7, 1).remove(7, 2);
    // Once its last value is removed, the key itself disappears.
    assertFalse(map.contains(7));
    assertEquals(499, map.numberOfKeys());
  }

  @Test
  void persistentMultiMap2KeepsItsIdentificatorAndFindsItsFirstKey() {
    PersistentMultiMapUnOrdered2<String, Integer> ignoringCase = PersistentMultiMapUnOrdered2.empty(PersistentMapTest.IGNORE_CASE);
    // clear() keeps the case-insensitive identificator, so the new value put under "Key" is found
    // with "KEY".
    assertTrue(ignoringCase.put("Key", 1).clear().put("Key", 2).contains("KEY", 2));

    PersistentMultiMapUnOrdered2<Integer, Integer> map = PersistentMultiMapUnOrdered2.empty();
    // the multiples of 16 share the first slot of the root table
    for (int key = 0; key <= 320; key += 16) {
      // Adds 21 keys, 0 through 320.
      map = map.put(key, key);
    }
    map = map.put(1, 1);
    for (int key = 0; key <= 320; key += 16) {
      map = map.remove(key, key);
    }
    // After every key in the shared slot is removed, the first-key lookup must still find 1, which
    // is stored in a later slot.
    assertEquals(1, map.getFirstKeyOrNull());
  }

  // R7
  @Test
  void persistentBTreeAgreesWithTreeSet() {
    PersistentBTree<Integer> tree = new PersistentBTree<>(3, Comparator.<Integer> naturalOrder());
    TreeSet<Integer> expected = new TreeSet<>();
    Random random = new Random(31);
    for (int i = 0; i < 2000; i++) {
      int key = random.nextInt(300);
      if (random.nextBoolean()) {
        // add and remove must return the same changed flag that TreeSet reports for the same step.
        assertEquals(expected.add(key), tree.add(key), "add " + key);
      } else {
        assertEquals(expected.remove(key), tree.remove(key), "remove " + key);
      }
    }
    List<Integer> found = new ArrayList<>();
    for (int key = 0; key < 300; key++) {
      // findPosition returns null for an absent key, so scanning 0 to 299 collects exactly the
      // stored keys in ascending order.
      BTreeAlgorithm.Position<PersistentBTree.NodeHandle<Integer>> position = tree.findPosition(key);
      if (position != null) {
        found.add(key);
      }
    }
    assertEquals(new ArrayList<>(expected), found);
    assertNull(new PersistentBTree<>(3, Comparator.<Integer> naturalOrder()).findPosition(1));
  }

  /**
   * Reads the tree as it stood at the given revision: it adapts the root node for that revision
   * and collects every key below it into a sorted set.
   */
  private static Set<Integer> keysAt(PersistentBTree.PersistentBTreeNodeAccessor<Integer> accessor, Revision revision) {
    Set<Integer> keys = new TreeSet<>();
    addKeys(PersistentBTree.PersistentBTreeNodeAccessor.getRootBNodeAdapter(accessor.getRoot().getNode(), revision), keys);
    return keys;
  }

  /**
   * Walks the nodes depth first, adding each node's own keys before its children's.
   */
  private static void addKeys(BTree.INode<Integer> node, Set<Integer> keys) {
    keys.addAll(node.getKeys());
    for (BTree.INode<Integer> child : node.getChildren()) {
      addKeys(child, keys);
    }
  }

  @Test
  void persistentBTreeKeepsEarlierRevisionsInItsRoot() {
    PersistentBTree.PersistentBTreeNodeAccessor<Integer> accessor = new PersistentBTree.PersistentBTreeNodeAccessor<>(2, Comparator.<Integer> naturalOrder());
    PersistentBTree<Integer> tree = new PersistentBTree<>(3, accessor);
    tree.add(1);
    // Captured after the first add, so that the state holding only 1 can be read back later.
    Revision first = accessor.getCurrentRevision();
    tree.add(2);
    // The add of 2 created a new revision, and reading at first still shows only 1.
    assertEquals(Set.of(1), keysAt(accessor, first));
    assertEquals(Set.of(1, 2), keysAt(accessor, accessor.getCurrentRevision()));

    // splitting a leaf changes the root three times within one revision; the root has room for a third revision
    accessor = new PersistentBTree.PersistentBTreeNodeAccessor<>(3, Comparator.<Integer> naturalOrder());
    tree = new PersistentBTree<>(3, accessor);
    for (int key = 1; key <= 4; key++) {
      tree.add(key);
    }
    Revision beforeSplit = accessor.getCurrentRevision();
    tree.add(5);
    // After the split, the revision from before it still yields exactly the four earlier keys.
    assertEquals(Set.of(1, 2, 3, 4), keysAt(accessor, beforeSplit));
    assertEquals(Set.of(1, 2, 3, 4, 5), keysAt(accessor, accessor.getCurrentRevision()));
  }
}
