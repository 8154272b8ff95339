/*
 * Runs randomized operation sequences against the tree collections and compares every result with
 * the matching java.util collection. Fixed seeds make each run replay the same sequence. Two
 * helpers check structure rather than results. balancedHeight recomputes AVL heights and balance
 * from the leaves upward, and keysInOrder drains an anonymous TreeIterator into a key list. The
 * B-tree test walks nodes itself through collect, and the hash tree test mixes ordinary keys with
 * strings whose String.hashCode values are equal.
 */
package ch.dalbenex.util.collection.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class TreeTest {

  /** @return the height of a balanced subtree, failing where the AVL balance is broken. */
  private static <N extends IImmutableAvlTreeNode<?, ?, N>> int balancedHeight(N node) {
    // Leaves count as height 0, so a node with two leaf children must store height 1.
    if (node.isLeaf()) {
      return 0;
    }
    int left = balancedHeight(node.getLeft());
    int right = balancedHeight(node.getRight());
    // A node with subtrees of heights 2 and 1 passes here and must store 3; heights 3 and 1 fail.
    assertTrue(Math.abs(left - right) <= 1, "unbalanced");
    assertEquals(Math.max(left, right) + 1, node.getHeight());
    // The stored height is returned only after it has been checked against the recomputed one, so
    // parents are checked against verified values.
    return node.getHeight();
  }

  private static <K, N extends ITreeNode<K, N>> List<K> keysInOrder(N root) {
    List<K> keys = new ArrayList<>();
    new TreeIterator<K, N>(root) {
      @Override
      protected K extractElement(N node) {
        return node.getKey();
      }
    }.forEachRemaining(keys::add);
    return keys;
  }

  // T1
  @Test
  void avlTreeMapAgreesWithTreeMapAndStaysBalanced() {
    AvlTreeMap<Integer, String> tree = new AvlTreeMap<>(Comparator.naturalOrder());
    assertNull(tree.getMinNode());
    // A fresh map still has a root the iterator accepts, and it yields no keys.
    assertTrue(keysInOrder(tree.getRoot()).isEmpty());
    TreeMap<Integer, String> expected = new TreeMap<>();
    Random random = new Random(1);
    for (int i = 0; i < 3000; i++) {
      int key = random.nextInt(500);
      // About one step in three removes and the rest put; with keys drawn from 0..499, both
      // overwrites and removals of absent keys occur, so the returned previous values (or null)
      // are compared too.
      if (random.nextInt(3) == 0) {
        assertEquals(expected.remove(key), tree.remove(key));
      } else {
        assertEquals(expected.put(key, "v" + i), tree.put(key, "v" + i));
      }
    }
    assertEquals(expected.size(), tree.size());
    assertEquals(new ArrayList<>(expected.keySet()), keysInOrder(tree.getRoot()));
    // The returned height is ignored; the call is made for its assertions.
    balancedHeight(tree.getRoot());
    assertEquals(expected.firstKey(), tree.getMinNode().getKey());
    assertEquals(expected.lastKey(), tree.getMaxNode().getKey());
    // Absent keys are included, so get must return null for them just as TreeMap does.
    for (int key = 0; key < 500; key++) {
      assertEquals(expected.get(key), tree.get(key));
    }
    assertNull(tree.remove(-1));
    tree.clear();
    assertTrue(tree.isEmpty());
    assertNull(tree.getMaxNode());
  }

  // T2
  @Test
  void indexTreeAndTreeListsAgreeWithArrayList() {
    TreeList<Integer> list = new TreeList<>();
    List<Integer> expected = new ArrayList<>();
    Random random = new Random(2);
    for (int i = 0; i < 2000; i++) {
      // Actions 0 and 1 fall through to add while the list is empty, so the first step always
      // adds.
      int action = random.nextInt(4);
      if (action == 0 && !expected.isEmpty()) {
        int index = random.nextInt(expected.size());
        assertEquals(expected.remove(index), list.remove(index));
      } else if (action == 1 && !expected.isEmpty()) {
        int index = random.nextInt(expected.size());
        assertEquals(expected.set(index, -i), list.set(index, -i));
      } else {
        // The bound is size + 1, so appending at the very end is also covered.
        int index = random.nextInt(expected.size() + 1);
        expected.add(index, i);
        list.add(index, i);
      }
    }
    assertEquals(expected, list);
    // indexOf must return the first matching position, as ArrayList does.
    assertEquals(expected.indexOf(expected.get(77)), list.indexOf(expected.get(77)));
    assertThrows(IndexOutOfBoundsException.class, () -> list.get(expected.size()));
    assertThrows(IndexOutOfBoundsException.class, () -> list.add(expected.size() + 1, 0));
    assertThrows(IndexOutOfBoundsException.class, () -> list.remove(-1));

    IndexTree<String> tree = new IndexTree<>();
    tree.put(0, "b");
    // put inserts at the index instead of replacing, so "b" moves to index 1 and "a" takes index
    // 0.
    tree.put(0, "a");
    tree.put(2, "c");
    assertEquals("a", tree.get(0));
    // Index 2 is one past the two elements, so put appends "c" and its node reports index 2.
    assertEquals(2, tree.getNode(2).getIndex());
    List<String> values = new ArrayList<>();
    tree.forEach(values::add);
    assertEquals(List.of("a", "b", "c"), values);
    // Removing index 1 shifts "c" down from 2 to 1.
    assertEquals("b", tree.remove(1));
    assertEquals("c", tree.get(1));
    // IndexTree nodes pass the same AVL height check as the map's nodes.
    balancedHeight(tree.getRoot());

    MappableTreeList<Integer> mappable = new MappableTreeList<>();
    // The mapping is created while the list is empty and still reflects later inserts: add(1) then
    // add(0, 0) gives [0, 1], seen as ["#0", "#1"].
    IMappedList<String> mapped = mappable.createMapping(n -> "#" + n);
    mappable.add(1);
    mappable.add(0, 0);
    assertEquals(List.of("#0", "#1"), mapped);
  }

  // T3
  @Test
  void bTreeAgreesWithTreeSet() {
    BTree.BTreeNodeStrategy<Integer> nodes = new BTree.BTreeNodeStrategy<>(Comparator.<Integer> naturalOrder());
    // The strategy keeps the root, which collect later reads from it, so the tree and the strategy
    // must be the same pair.
    BTree<Integer> tree = new BTree<>(3, nodes);
    // An empty tree finds no position for any key.
    assertNull(tree.findPosition(1));
    TreeSet<Integer> expected = new TreeSet<>();
    Random random = new Random(3);
    for (int i = 0; i < 3000; i++) {
      int key = random.nextInt(400);
      if (random.nextBoolean()) {
        assertEquals(expected.add(key), tree.add(key), "add " + key);
      } else {
        assertEquals(expected.remove(key), tree.remove(key), "remove " + key);
      }
    }
    for (int key = 0; key < 400; key++) {
      // A position is a node plus an index into its key list; a present key must sit exactly at
      // that slot.
      BTreeAlgorithm.Position<BTree.Node<Integer>> position = tree.findPosition(key);
      assertEquals(expected.contains(key), position != null);
      if (position != null) {
        assertEquals(key, position.getNode().getKeys().get(position.getIndex()));
      }
    }
    List<Integer> inOrder = new ArrayList<>();
    Set<Integer> leafDepths = new HashSet<>();
    collect(nodes.getRoot(), 0, inOrder, leafDepths);
    assertEquals(new ArrayList<>(expected), inOrder);
    // A single recorded depth means every leaf lies at the same depth.
    assertEquals(1, leafDepths.size());
  }

  /**
   * Walks in order, visiting child i and then key i, so a valid tree yields its keys sorted; each
   * node is also checked to hold at most five keys.
   */
  private static void collect(BTree.Node<Integer> node, int depth, List<Integer> keys, Set<Integer> leafDepths) {
    assertTrue(node.getKeys().size() <= 5);
    if (node.isLeaf()) {
      keys.addAll(node.getKeys());
      leafDepths.add(depth);
      return;
    }
    // An inner node with k keys needs k + 1 children for this interleaving to cover every key.
    assertEquals(node.getKeys().size() + 1, node.getChildren().size());
    for (int i = 0; i < node.getChildren().size(); i++) {
      collect(node.getChildren().get(i), depth + 1, keys, leafDepths);
      // The last child has no key after it.
      if (i < node.getKeys().size()) {
        keys.add(node.getKeys().get(i));
      }
    }
  }

  // T4
  @Test
  void hashArrayMappedTreeHandlesCollisions() {
    HashedArrayMappedTree<String> tree = new HashedArrayMappedTree<>();
    assertFalse(tree.contains("x"));
    Set<String> expected = new HashSet<>();
    for (int i = 0; i < 500; i++) {
      tree.add("k" + i);
      expected.add("k" + i);
    }
    // "Aa" and "BB" have equal String.hashCode values, so each four-letter concatenation of the
    // two also shares one hash, which forces collisions.
    for (String colliding : new String[] { "Aa", "BB", "AaAa", "BBBB", "AaBB", "BBAa" }) {
      tree.add(colliding);
      expected.add(colliding);
    }
    tree.add("k1");
    assertEquals(expected, tree.copyTo(new HashSet<>()));
    assertEquals(expected.size(), tree.copyTo(new ArrayList<>()).size());
    // Removing two members of the collision group must leave the other colliding strings present,
    // and removing "absent" must change nothing.
    tree.remove("BB");
    tree.remove("AaBB");
    tree.remove("k7");
    tree.remove("absent");
    expected.removeAll(List.of("BB", "AaBB", "k7"));
    assertEquals(expected, tree.copyTo(new HashSet<>()));
    assertTrue(tree.contains("Aa"));
    assertFalse(tree.contains("BB"));
    // A distinct String instance equal to "BBBB" is enough to find the stored element.
    assertEquals("BBBB", tree.getContainedOrNull(new String("BBBB")));
  }

  @Test
  void treeIteratorEndsWithNoSuchElement() {
    AvlTreeMap<String, String> tree = new AvlTreeMap<>(Comparator.naturalOrder());
    tree.put("a", "1");
    // The iterator runs over the list keysInOrder built, which holds the single key.
    Iterator<String> keys = keysInOrder(tree.getRoot()).iterator();
    assertEquals("a", keys.next());
    IndexTree<String> empty = new IndexTree<>();
    Iterator<String> values = empty.iterator();
    assertFalse(values.hasNext());
    assertThrows(NoSuchElementException.class, values::next);
    // The node comes from the factory, not from the tree, so removeNode throws
    // NoSuchElementException even though key "a" is present.
    assertThrows(NoSuchElementException.class, () -> tree.removeNode(new AvlTreeNodeFactory<String, String>().createNode("a", "2")));
  }
}
