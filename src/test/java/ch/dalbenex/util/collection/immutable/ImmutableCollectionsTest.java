/*
 * Checks that the immutable list, ordered-set and unordered-set factories compare equal, and hash
 * alike, to other collections of the same kind and contents. It also checks the empty singletons
 * and how duplicates are handled. Every check is a direct assertion on a value built from the
 * factories or a builder.
 */
package ch.dalbenex.util.collection.immutable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.FastList;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ImmutableCollectionsTest {

  // L4
  @Test
  void immutableCollectionsOfEveryShapeCompareAsTheirKind() {
    IImmutableList<String> list = ImmutableCollections.asList("a", "b", "c");
    IImmutableList<String> built = ImmutableArrayList.<String> builder().createCollection();
    // A builder that receives nothing returns the shared empty list itself, not a new empty
    // instance.
    assertSame(ImmutableCollections.emptyList(), built);
    ImmutableArrayList.Builder<String> builder = ImmutableArrayList.builder();
    builder.addAll(Arrays.asList("a", "b", "c"));
    IImmutableList<String> array = builder.createCollection();
    assertEquals(list, array);
    assertEquals(list.hashCode(), array.hashCode());
    assertEquals(Arrays.asList("c", "b", "a"), CollectionUtil.asList(array.reverseIterator()));
    // The hash matches the java.util.List hash of the same elements, so these lists hash the way
    // the standard list contract requires.
    assertEquals(Arrays.asList("a", "b", "c").hashCode(), array.hashCode());

    IImmutableFastContainmentList<String> single = ImmutableCollections.asList("x");
    assertEquals(new FastList<>("x"), single);
    // Equality is checked in both directions, so it must be symmetric between the immutable
    // single-element list and FastList.
    assertEquals(single, new FastList<>("x"));
    assertEquals(new FastList<>("x").hashCode(), single.hashCode());
    assertNotEquals(single, ImmutableCollections.asList("x", "y"));

    IImmutableFastContainmentList<String> empty = ImmutableCollections.emptyList();
    assertTrue(empty.isEmpty());
    assertNull(empty.getFirstOrNull());
    // On an empty list, getFirstOrNull returns null while getLast throws NoSuchElementException.
    assertThrows(NoSuchElementException.class, empty::getLast);
    assertEquals(new FastList<String>(), empty);
    assertEquals("[]", empty.toString());

    IImmutableOrderedSet<String> ordered = ImmutableCollections.asOrderedSet(Arrays.asList("b", "a", "b"));
    // Duplicates are dropped and the first occurrence keeps its place, so b, a, b becomes b, a,
    // and getLast is therefore a.
    assertEquals(Arrays.asList("b", "a"), CollectionUtil.asList(ordered));
    assertTrue(ordered.containsAny("a"));
    assertEquals("a", ordered.getLast());
    assertEquals(ImmutableCollections.asOrderedSet("b"), ImmutableCollections.asOrderedSet(Arrays.asList("b")));
    assertTrue(ImmutableCollections.emptyOrderedSet().isEmpty());

    IImmutableUnOrderedSet<String> unordered = ImmutableCollections.asUnOrderedSet(Set.of("p", "q"));
    assertEquals(ImmutableCollections.asUnOrderedSet("q", "p"), unordered);
    // The cast selects the Iterable overload rather than varargs; its duplicate q is collapsed and
    // the order does not affect equality.
    assertEquals(ImmutableCollections.asUnOrderedSet((Iterable<String>) Arrays.asList("q", "p", "q")), unordered);
    assertEquals(ImmutableCollections.asUnOrderedSet("q", "p").hashCode(), unordered.hashCode());
    assertFalse(unordered.contains("r"));
    // An explicit String array goes to the varargs overload and gives the same set as a single
    // argument.
    assertEquals(ImmutableCollections.asUnOrderedSet("one"), ImmutableCollections.asUnOrderedSet(new String[] { "one" }));
    assertTrue(ImmutableCollections.emptyUnOrderedSet().isEmpty());
  }
}
