/*
 * Tests the collection package's own lists, sets, maps, multimaps, intrusive lists and hybrid
 * list, its adapters to and from java.util, and the `CollectionUtil` helpers. Results are mostly
 * compared against java.util types through equality and hash codes. The hybrid list is checked
 * against an `ArrayList` that receives the same pseudo-random operations. Weak-reference behaviour
 * is forced by `CollectingKey`, whose `hashCode` runs garbage collection when a map hashes it
 * mid-operation.
 */
package ch.dalbenex.util.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.AssertionFailure;
import ch.dalbenex.util.collection.immutable.ImmutableCollections;
import ch.dalbenex.util.collection.tree.IMappedList;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CollectionTest {

  /**
   * Both overloads go through `CollectionUtil.asList`, so any iterable or iterator can be compared
   * with a java.util list.
   */
  private static <E> List<E> list(Iterable<E> iterable) {
    return CollectionUtil.asList(iterable);
  }

  private static <E> List<E> list(Iterator<E> iterator) {
    return CollectionUtil.asList(iterator);
  }

  // L1
  @Test
  void fastListHasFastContainsAndListEquality() {
    FastList<String> list = new FastList<>("a", "b");
    for (int i = 0; i < 40; i++) {
      list.add("x" + i);
    }
    assertTrue(list.contains("x39"));
    assertFalse(list.contains("y"));
    list.remove("x39");
    // After `remove` and `set`, `contains` must reflect the change: neither `"x39"` nor the
    // overwritten `"a"` is found.
    assertFalse(list.contains("x39"));
    list.set(0, "z");
    assertFalse(list.contains("a"));
    assertTrue(list.replace("z", "a"));
    assertEquals("a", list.getFirst());
    // `"x39"` was removed, so `"x38"` is last, and the reverse iterator starts there.
    assertEquals("x38", list.getLast());
    assertEquals("x38", list.reverseIterator().next());
    // The hash code must match java.util's `List` formula for the same elements.
    assertEquals(Arrays.asList("a", "b", "x0").hashCode(), new FastList<>("a", "b", "x0").hashCode());
    assertThrows(AssertionFailure.class, () -> list.add(null));

    FastList.Builder<String> builder = FastList.buildFastList();
    // `addAll` on the builder returns the number of elements added.
    assertEquals(2, builder.addAll(Arrays.asList("a", "b")));
    FastList<String> built = builder.createCollection();
    assertEquals(new FastList<>("a", "b"), built);
    // Equality crosses implementations, so a `FastList` equals a `JavaListAdapter` with the same
    // elements, but order matters.
    assertEquals(new JavaListAdapter<>(Arrays.asList("a", "b")), built);
    assertNotEquals(new FastList<>("b", "a"), built);
    assertEquals("[a, b]", built.toString());
    assertTrue(FastList.empty().isEmpty());
    assertThrows(NoSuchElementException.class, () -> new FastList<String>().getFirst());
  }

  // L2
  @Test
  void linearHashSetsAllowNullAndHandBackTheStoredInstance() {
    LinearHashSet<String> set = new LinearHashSet<>();
    String stored = new String("a");
    assertTrue(set.add(stored));
    // An equal but distinct string is refused, and `getContainedOrNull` hands back the first
    // stored instance.
    assertFalse(set.add(new String("a")));
    assertSame(stored, set.getContainedOrNull("a"));
    assertTrue(set.add(null));
    assertTrue(set.contains(null));
    for (int i = 0; i < 100; i++) {
      set.add("e" + i);
    }
    // 102 = `"a"`, null and 100 `"e"` strings.
    assertEquals(102, set.size());
    assertTrue(set.remove("e50"));
    assertFalse(set.contains("e50"));
    assertSame(stored, set.removeContainedOrNull("a"));
    // After removing `"e50"` and `"a"`, 100 remain (null plus 99 `"e"` strings), and iteration
    // yields the null too.
    assertEquals(100, list(set).size());

    LinearHashSet<String> words = new LinearHashSet<>();
    for (int i = 0; i < 100; i++) {
      words.add("w" + i);
    }
    for (Iterator<String> iterator = words.iterator(); iterator.hasNext();) {
      if (Integer.parseInt(iterator.next().substring(1)) % 2 == 0) {
        iterator.remove();
      }
    }
    // Removing the even-numbered half through the iterator leaves 50, and the size and iteration
    // agree.
    assertEquals(50, words.size());
    assertEquals(50, list(words).size());
    assertTrue(words.contains("w99"));
    assertFalse(words.contains("w98"));

    LinearHashSet2<String> set2 = new LinearHashSet2<>(Arrays.asList("a", "b", null));
    assertTrue(set2.contains(null));
    // Equality and hash code match a java.util `HashSet` view regardless of insertion order, null
    // included.
    assertEquals(new JavaSetAdapter<>(new java.util.HashSet<>(Arrays.asList("b", null, "a"))), set2);
    assertEquals(new JavaSetAdapter<>(new java.util.HashSet<>(Arrays.asList("b", null, "a"))).hashCode(), set2.hashCode());
    assertNotEquals(new JavaSetAdapter<>(new java.util.HashSet<>(Arrays.asList("a", "b", "c"))), set2);
    assertTrue(set2.remove(null));
    assertFalse(set2.contains(null));
    assertEquals(2, set2.size());
  }

  @Test
  void firstOfASetHoldingOnlyNullIsNull() {
    LinearHashSet<String> set = new LinearHashSet<>();
    set.add(null);
    // Both getters return null when the only element is null, so `getFirst` does not throw here.
    assertNull(set.getFirstOrNull());
    assertNull(set.getFirst());
    LinearHashSet2<String> set2 = new LinearHashSet2<>();
    set2.add(null);
    assertNull(set2.getFirstOrNull());
    assertNull(set2.getFirst());
  }

  /**
   * Extends the link type so `IntrusiveList` stores its links inside the elements. The name gives
   * `toString` output such as `"[a, b, c]"`.
   */
  static class Node extends IntrusiveList.Link<Node> {
    final String fName;

    Node(String name) {
      fName = name;
    }

    @Override
    public String toString() {
      return fName;
    }
  }

  // L3
  @Test
  void intrusiveListLinksItsElements() {
    IntrusiveList<Node> list = new IntrusiveList<>();
    Node a = new Node("a");
    Node b = new Node("b");
    Node c = new Node("c");
    list.insertBack(b);
    list.insertFront(a);
    list.insertBack(c);
    assertEquals("[a, b, c]", list.toString());
    assertEquals(Arrays.asList(c, b, a), list(list.reverseIterator()));
    list.remove(b);
    assertTrue(b.isDetached());
    assertEquals(2, list.size());
    // `a` is still linked, and inserting it a second time throws `AssertionFailure`.
    assertThrows(AssertionFailure.class, () -> list.insertBack(a));
    list.moveToFront(c);
    assertEquals(Arrays.asList(c, a), list(list));
    Iterator<Node> iterator = list.iterator();
    iterator.next();
    iterator.remove();
    assertEquals(Arrays.asList(a), list(list));
    Iterator<Node> stale = list.iterator();
    list.remove(a);
    // An iterator created before a structural change fails on its next step.
    assertThrows(ConcurrentModificationException.class, stale::next);
    assertNull(list.getFirstOrNull());
    list.insertBack(a);
    list.insertBack(b);
    list.clear();
    // `clear` detaches every element, so each can be inserted again.
    assertTrue(a.isDetached());
    assertTrue(b.isDetached());
    assertEquals(0, list.size());

    SynchronizedIntrusiveList<Node> synced = new SynchronizedIntrusiveList<>();
    synced.insertBack(a);
    synced.insertBack(b);
    synced.insertBack(c);
    List<Node> seen = new ArrayList<>();
    for (Node node : synced) {
      seen.add(node);
      // While visiting `a` the loop removes `b` ahead of the iterator, and while visiting `c` it
      // removes `c` itself. The iteration still sees `a` and `c`, and only `a` is left.
      synced.remove(node == a ? b : node);
    }
    assertEquals(Arrays.asList(a, c), seen);
    assertEquals(Arrays.asList(a), list(synced.reverseIterator()));
  }

  // L5
  @Test
  void adaptersToAndFromJavaUtil() {
    FastList<String> fast = new FastList<>("a", "b");
    // `JavaAdapters` wraps the package's types as java.util views, compared here with java.util
    // values.
    List<String> asList = JavaAdapters.asList(fast);
    assertEquals(Arrays.asList("a", "b"), asList);
    assertTrue(JavaAdapters.asCollection((IFastContainment<String>) fast).contains("b"));
    LinearHashSet<String> set = new LinearHashSet<>(Arrays.asList("x", "y"));
    assertEquals(Set.of("x", "y"), JavaAdapters.asSet(set));

    JavaListAdapter<String> adapter = new JavaListAdapter<>(new ArrayList<>(Arrays.asList("a", "b", "c")));
    assertEquals("c", adapter.getLastOrNull());
    assertEquals(Arrays.asList("c", "b", "a"), list(adapter.reverseIterator()));
    JavaListAdapter.Builder<String> builder = JavaListAdapter.builder();
    builder.add("q");
    // The builder's result equals a `FastList` with the same element.
    assertEquals(new FastList<>("q"), builder.createCollection());
    JavaSetAdapter<String> setAdapter = new JavaSetAdapter<>(new java.util.HashSet<>(Arrays.asList("x", "y")));
    // Equality and hash code agree between a `LinearHashSet` and a java.util set wrapped by
    // `JavaSetAdapter`.
    assertEquals(set, setAdapter);
    assertEquals(set.hashCode(), setAdapter.hashCode());

    // `IteratorEnumeration` and `EnumerationIterator` convert in both directions, and the round
    // trip keeps order.
    Enumeration<String> enumeration = IteratorEnumeration.create(Arrays.asList("1", "2"));
    assertEquals(Arrays.asList("1", "2"), list(EnumerationIterator.create(enumeration)));
  }

  // L6
  @Test
  void mapsWithTheIMapSurface() {
    // `HashMap` here is the package's own `IMap` type, since java.util's `HashMap` is not
    // imported. The same holds for `WeakHashMap` below.
    IMap<String, Integer> map = new HashMap<>();
    assertNull(map.put("a", 1));
    // `put` returns the previous value.
    assertEquals(1, map.put("a", 2));
    map.put("b", 3);
    assertTrue(map.containsKey("b"));
    assertTrue(map.containsValue(3));
    IMap<String, Integer> copy = new HashMap<>(map);
    assertEquals(map, copy);
    assertEquals(map.hashCode(), copy.hashCode());
    IMap<String, Integer> unmodifiable = CollectionUtil.unmodifiableMap(copy);
    assertEquals(map, unmodifiable);
    // Equality holds in both directions between the unmodifiable view and the original.
    assertEquals(unmodifiable, map);
    assertThrows(UnsupportedOperationException.class, () -> unmodifiable.put("c", 4));
    // The key set obtained from the unmodifiable map rejects removal too.
    assertThrows(UnsupportedOperationException.class, () -> unmodifiable.keySet().remove("a"));
    copy.remove("a");
    // `copy` was built from `map`, so removing from it leaves `map` untouched and the two differ.
    assertNotEquals(map, copy);
    assertTrue(CollectionUtil.emptyMap().isEmpty());

    WeakHashMap<Object, String> weak = new WeakHashMap<>();
    Object key = new Object();
    weak.put(key, "v");
    assertEquals("v", weak.get(key));
    weak.clear();
    assertTrue(weak.isEmpty());
  }

  // L7
  @Test
  void weakValueMapsAndMultiMaps() {
    WeakValueMap<String, Object> weak = new WeakValueMap<>();
    Object value = new Object();
    assertNull(weak.put("a", value));
    assertSame(value, weak.get("a"));
    // `nonWeakCopy` yields a plain `Map` with the same mappings.
    assertEquals(Map.of("a", value), weak.nonWeakCopy());
    assertSame(value, weak.remove("a"));
    assertTrue(weak.isEmpty());

    WeakValueMultiMap<String, String> weakMulti = WeakValueMultiMap.createUnordered();
    String stored = new String("v");
    assertTrue(weakMulti.put("k", stored));
    // An equal value under the same key is refused, and the next line shows the first instance is
    // the one stored.
    assertFalse(weakMulti.put("k", new String("v")));
    assertSame(stored, weakMulti.getContainedOrNull("k", "v"));
    assertEquals(Arrays.asList("v"), list(weakMulti.get("k")));
    assertTrue(weakMulti.remove("k", "v"));
    assertTrue(weakMulti.get("k").isEmpty());
    // Once its last value is removed, the key no longer appears in the key iteration.
    assertFalse(weakMulti.keyIterable().iterator().hasNext());

    MultiMapUnOrdered<String, Integer> unordered = new MultiMapUnOrdered<>();
    unordered.put("a", 1);
    unordered.put("a", 2);
    unordered.put("b", 3);
    assertEquals(2, unordered.numberOfValues("a"));
    assertTrue(unordered.contains("a", 2));
    assertTrue(unordered.remove("a", 1));
    // Removing a pair that is no longer there returns false. Removing the last value of `"a"`
    // removes the key itself.
    assertFalse(unordered.remove("a", 1));
    unordered.remove("a", 2);
    assertFalse(unordered.contains("a"));
    assertEquals(1, unordered.numberOfKeys());
    // An unknown key yields an empty collection rather than null.
    assertTrue(unordered.get("zz").isEmpty());
    IEntryIterator<String, ? extends ICollection<Integer>> entries = unordered.entryIterator();
    // `next()` advances and reports whether an entry exists. `getCurrentKey` then reads that
    // entry.
    assertTrue(entries.next());
    assertEquals("b", entries.getCurrentKey());
    assertFalse(entries.next());

    MultiMapOrdered<String, Integer> ordered = new MultiMapOrdered<>();
    ordered.put("x", 2);
    ordered.put("x", 1);
    ordered.put("x", 2);
    ordered.put("y", 0);
    // Values keep insertion order and duplicates. Keys come back in first-insertion order.
    assertEquals(new FastList<>(2, 1, 2), ordered.get("x"));
    assertEquals(Arrays.asList("x", "y"), list(ordered.keyIterable()));
    assertTrue(ordered.contains("x", 1));
    assertTrue(ordered.get("none").isEmpty());
  }

  /** A key whose hash code, once armed, drops the only strong reference to a value and lets the collector take it. */
  static final class CollectingKey {
    /**
     * The only strong reference to the victim until the armed `hashCode` clears it.
     */
    Object fVictim;
    boolean fArmed;
    /**
     * Set once the weak reference shows up on `fQueue`. Tests branch on it because `System.gc`
     * gives no promise of collection.
     */
    boolean fCollected;
    private final ReferenceQueue<Object> fQueue = new ReferenceQueue<>();
    private WeakReference<Object> fWatch;

    Object victim() {
      fVictim = new Object();
      fWatch = new WeakReference<>(fVictim, fQueue);
      return fVictim;
    }

    @Override
    public int hashCode() {
      // Acts once per arming. It makes up to 50 rounds of `System.gc` with a 20 ms queue poll
      // each, about 1 second at most.
      if (fArmed) {
        fArmed = false;
        fVictim = null;
        try {
          for (int i = 0; i < 50 && !fCollected; i++) {
            System.gc();
            fCollected = fQueue.remove(20) != null;
          }
          Thread.sleep(100); // the map's own reference is enqueued by the same collection
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      // The constant hash is fine because only the side effect matters: it runs whenever a map
      // hashes this key.
      return 0;
    }
  }

  @Test
  void nonWeakCopySkipsAValueCollectedWhileCopying() {
    WeakValueMap<Object, Object> map = new WeakValueMap<>();
    CollectingKey trigger = new CollectingKey();
    Object kept = new Object();
    // `kept` stays strongly reachable through the local variable. The victim is strongly held only
    // by `trigger`, so the map's reference to it is weak.
    map.put(trigger, kept);
    map.put(1, trigger.victim());
    map.put(2, "two");
    trigger.fArmed = true;
    // Copying hashes `trigger`, which collects the victim mid-copy if the collector cooperates.
    // The copy then has 2 entries instead of 3, and the map's size is expected to match.
    Map<Object, Object> copy = map.nonWeakCopy();
    int expectedSize = trigger.fCollected ? 2 : 3;
    assertEquals(expectedSize, copy.size());
    assertSame(kept, copy.get(trigger));
    assertEquals("two", copy.get(2));
    assertEquals(expectedSize, map.size());
  }

  @Test
  void aKeyPutAgainKeepsItsNewValueAfterTheOldOneWasCollected() {
    WeakValueMap<String, Object> map = new WeakValueMap<>();
    CollectingKey collector = new CollectingKey();
    map.put("g", collector.victim());
    map.put("h", "kept");
    collector.fArmed = true;
    // Calling `hashCode` directly runs the collection before the put, so the old weak value of
    // `"g"` is already gone when `"g"` is put again.
    collector.hashCode();
    Object fresh = new Object();
    map.put("g", fresh);
    assertSame(fresh, map.get("g"));
    // The fresh value must survive any clean-up of the collected entry, leaving `"g"` and `"h"`.
    assertEquals(2, map.size());
  }

  // L8
  @Test
  void collectionToolbox() {
    assertEquals(Arrays.asList(2, 4), CollectionUtil.filter(Arrays.asList(1, 2, 3, 4), n -> n % 2 == 0));
    // The predicate's `n == null` test lets the null through, so the result keeps it.
    assertEquals(Arrays.asList(null, 3), list(CollectionUtil.filter2(Arrays.asList(1, null, 3), n -> n == null || n > 2)));
    assertEquals(Arrays.asList(1, null), list(CollectionUtil.firstN(new JavaListAdapter<>(Arrays.asList(1, null, 3)), 2)));
    // A count of 0 gives an empty result.
    assertTrue(CollectionUtil.firstN(new FastList<>(1), 0).isEmpty());
    assertEquals(Arrays.asList("1", "2"), list(CollectionUtil.convert(Arrays.asList(1, 2), String::valueOf)));
    assertEquals(Arrays.asList(1, 2, 3), list(CollectionUtil.join(Arrays.asList(1), Collections.<Integer> emptyList(), Arrays.asList(2, 3))));
    assertThrows(UnsupportedOperationException.class, () -> CollectionUtil.unmodifiableIterable(new ArrayList<>(Arrays.asList(1))).iterator().remove());
    assertEquals(Integer.valueOf(3), CollectionUtil.lastOrNull(Arrays.asList(1, 3)));
    assertEquals(1, CollectionUtil.indexOf(Arrays.asList("a", null), null));
    assertEquals(Arrays.asList(3, 2, 1), CollectionUtil.invertList(Arrays.asList(1, 2, 3)));
    assertTrue(CollectionUtil.iteratesEqualSequence(Arrays.asList(1, 2), new FastList<>(1, 2)));
    assertFalse(CollectionUtil.iteratesEqualSequence(Arrays.asList(1, 2), Arrays.asList(1)));
    assertTrue(CollectionUtil.iteratesEqualSequence(Arrays.asList(1, null), Arrays.asList(1, null)));
    IOrderedSet<Integer> converted = CollectionUtil.convert(CollectionUtil.intersectOrdered(orderedSet(1, 2, 3, 4), orderedSet(4, 3, 9)), n -> n * 10);
    // The expected `[40, 30]` follows the order of the second set (4, 3), not of the first (3, 4).
    assertEquals(Arrays.asList(40, 30), list(converted));
    IUnOrderedSet<Integer> intersection = CollectionUtil.intersect(new LinearHashSet<>(Arrays.asList(1, 2, 3)), new LinearHashSet<>(Arrays.asList(2, 3, 4)));
    assertEquals(new JavaSetAdapter<>(Set.of(2, 3)), intersection);
    assertTrue(CollectionUtil.containsAll(intersection, Arrays.asList(2, 3)));
    // Inserting 9 at index 1 gives `[1, 9, 2]`. Removing index 0 below gives `[2]`.
    assertEquals(Arrays.asList(1, 9, 2), Arrays.asList(CollectionUtil.insertArrayElement(new Integer[] { 1, 2 }, 1, 9)));
    assertEquals(Arrays.asList(2), Arrays.asList(CollectionUtil.removeArrayElement(new Integer[] { 1, 2 }, 0)));
    String[] none = null;
    // A null array becomes a zero-length array.
    String[] empty = CollectionUtil.nullToEmpty(none);
    assertEquals(0, empty.length);
  }

  /**
   * Adds the elements in the given order.
   */
  private static OrderedSet<Integer> orderedSet(Integer... elements) {
    OrderedSet<Integer> set = new OrderedSet<>();
    for (Integer element : elements) {
      set.add(element);
    }
    return set;
  }

  // L10
  @Test
  void hybridListSwitchesBetweenArrayAndTreeWithLiveMappings() {
    List<IMappedList<String>> mappings = new ArrayList<>();
    // Each time the callback runs, it registers a mapping to `"#" + n`. The test expects at least
    // three registrations and treats the last one as tracking the list's current contents.
    HybridList<Integer> list = new HybridList<>(2, 4, 0, support -> mappings.add(support.createMapping(n -> "#" + n)));
    List<Integer> expected = new ArrayList<>();
    // The fixed seed makes the 300 operations repeatable. Actions 1 and 2 insert and action 0
    // removes, and an empty list always gets an insert.
    Random random = new Random(7);
    for (int i = 0; i < 300; i++) {
      int action = random.nextInt(3);
      if (action > 0 || expected.isEmpty()) {
        int index = random.nextInt(expected.size() + 1);
        list.add(index, i);
        expected.add(index, i);
      } else {
        int index = random.nextInt(expected.size());
        assertEquals(expected.remove(index), list.remove(index));
      }
      // A full comparison at i = 0, 50, 100 and so on, besides the final one.
      if (i % 50 == 0) {
        assertEquals(expected, list);
      }
    }
    assertEquals(expected, list);
    // After 300 operations the list is no longer in array form. `clear` below returns it to array
    // form.
    assertFalse(list.isArrayList());
    assertEquals(expected.size(), mappings.get(mappings.size() - 1).size());
    assertEquals("#" + expected.get(3), mappings.get(mappings.size() - 1).get(3));
    list.set(3, -1);
    // Every added value is unique, so the value at index 5 has the same index in both lists even
    // though `expected` did not get the `set`.
    assertEquals(expected.indexOf(expected.get(5)), list.indexOf(expected.get(5)));
    // The mapping is live: it reflects the `set` at index 3 as `"#-1"`.
    assertEquals("#-1", mappings.get(mappings.size() - 1).get(3));
    list.clear();
    assertTrue(list.isArrayList());
    assertTrue(mappings.size() >= 3);

    HybridList<Integer> shrinking = new HybridList<>(2, 4, Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
    // Removes every element walking backwards from the end with a list iterator.
    ListIterator<Integer> backwards = shrinking.listIterator(shrinking.size());
    while (backwards.hasPrevious()) {
      backwards.previous();
      backwards.remove();
    }
    assertTrue(shrinking.isEmpty());
  }

  // L11
  @Test
  void iterationHelpersAndSmallStructures() {
    assertEquals(Arrays.asList(1, 2), list(new ArrayIterator<>(new Integer[] { 1, 2 })));
    // Accepts a single element, a collection and an iterator, yielding them in the order added.
    assertEquals(Arrays.asList(1, 2, 3), list(CompoundIterator.<Integer> setUp().add(1).add(Arrays.asList(2)).add(Arrays.asList(3).iterator()).asIterator()));
    assertEquals(Arrays.asList(1, 2, 3), list(CompoundIterable.create(Arrays.asList(Arrays.asList(1), Collections.<Integer> emptyList(), Arrays.asList(2, 3)))));
    List<Integer> compound = CompoundList.create(Arrays.asList(1, 2), Arrays.asList(3));
    assertEquals(Arrays.asList(1, 2, 3), compound);
    // Index 2 is the first element of the second part, and 3 is past the end.
    assertEquals(3, compound.get(2));
    assertThrows(IndexOutOfBoundsException.class, () -> compound.get(3));
    assertEquals(Arrays.asList(3, 2, 1), new ReverseList<>(Arrays.asList(1, 2, 3)));

    Map<String, Integer> map = new LinkedHashMap<>();
    map.put("a", 1);
    IEntryIterator<String, Integer> entries = MapEntryIterator.create(map);
    // Reading the key before the first `next()` throws `NoSuchElementException`.
    assertThrows(NoSuchElementException.class, entries::getCurrentKey);
    assertTrue(entries.next());
    assertEquals(1, entries.getCurrentValue());
    assertFalse(entries.next());

    // Initial capacity 1, so the second push grows the stack. Popping an empty stack throws.
    ArrayStack<String> stack = new ArrayStack<>(1);
    stack.push("a");
    stack.push("b");
    assertEquals("b", stack.peek());
    assertEquals("b", stack.pop());
    assertEquals("a", stack.pop());
    assertThrows(NoSuchElementException.class, stack::pop);

    assertEquals(MultiKey.create("a", 1), MultiKey.create("a", 1));
    assertEquals(MultiKey.create("a", 1).hashCode(), MultiKey.create("a", 1).hashCode());
    assertNotEquals(MultiKey.create("a", 1), MultiKey.create("a", 2));
    // Keys are equal only with the same components, in the same number.
    assertNotEquals(MultiKey.create("a", 1, 2), MultiKey.create("a", 1));

    OrderedSet<String> ordered = new OrderedSet<>();
    assertTrue(ordered.add("b"));
    assertTrue(ordered.add("a"));
    assertFalse(ordered.add("b"));
    assertEquals(Arrays.asList("b", "a"), list(ordered));
    assertEquals("a", ordered.getLast());
    assertTrue(ordered.containsAny("a"));
    // Insertion order is kept, a duplicate add returns false, and the set equals a `FastList` with
    // the same order.
    assertEquals(new FastList<>("b", "a"), ordered);

    SimpleList<String> simple = new SimpleList<>();
    // `SimpleList` accepts null, which `FastList` rejects, and its hash code follows java.util's
    // `List` formula.
    simple.add(null);
    simple.add("x");
    assertEquals(Arrays.asList(null, "x"), list(simple));
    assertEquals(Arrays.asList("x", null), list(simple.reverseIterator()));
    assertEquals(Arrays.asList(null, "x").hashCode(), simple.hashCode());
  }
}
