/*
 * Static factories for immutable sets and lists. Empty varargs calls map to shared empty
 * instances, and single elements to dedicated singleton classes for ordered sets and lists. The
 * remaining cases go to PersistentCollections, or to ImmutableOrderedSet for ordered sets.
 */
package ch.dalbenex.util.collection.immutable;

import ch.dalbenex.util.collection.persistent.PersistentCollections;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class ImmutableCollections {

  private ImmutableCollections() {
  }

  public static <E> IImmutableUnOrderedSet<E> asUnOrderedSet(E element) {
    // Collections.singleton returns a Set, so this resolves to the Set overload, not the varargs
    // one.
    return asUnOrderedSet(Collections.singleton(element));
  }

  @SafeVarargs
  public static <E> IImmutableUnOrderedSet<E> asUnOrderedSet(E... elements) {
    if (elements.length == 0)
      return emptyUnOrderedSet();
    return PersistentCollections.asUnOrderedSet(elements);
  }

  public static <E> IImmutableUnOrderedSet<E> asUnOrderedSet(Iterable<E> elements) {
    // The Iterable and Set overloads do not test for emptiness here; the empty case is left to
    // PersistentCollections.
    return PersistentCollections.asUnOrderedSet(elements);
  }

  public static <E> IImmutableUnOrderedSet<E> asUnOrderedSet(Set<E> elements) {
    return PersistentCollections.asUnOrderedSet(elements);
  }

  public static <E> IImmutableOrderedSet<E> asOrderedSet(E element) {
    return new ImmutableSingletonOrderedSet<E>(element);
  }

  @SafeVarargs
  public static <E> IImmutableOrderedSet<E> asOrderedSet(E... elements) {
    if (elements.length == 0)
      return emptyOrderedSet();
    // Arrays.asList gives a List, so this goes through the Iterable overload to
    // ImmutableOrderedSet.of, which drops duplicates and keeps first occurrences.
    return asOrderedSet(Arrays.asList(elements));
  }

  public static <E> IImmutableOrderedSet<E> asOrderedSet(Iterable<E> elements) {
    return ImmutableOrderedSet.of(elements);
  }

  public static <E> IImmutableFastContainmentList<E> asList(E element) {
    // Unlike the varargs form, this returns a fast-containment list; the singleton constructor
    // rejects null.
    return new ImmutableSingletonList<E>(element);
  }

  @SafeVarargs
  public static <E> IImmutableList<E> asList(E... elements) {
    if (elements.length == 0)
      return emptyList();
    return PersistentCollections.asList(elements);
  }

  public static <E> IImmutableList<E> asList(Iterable<E> elements) {
    return PersistentCollections.asList(elements);
  }

  public static <E> IImmutableOrderedSet<E> emptyOrderedSet() {
    return PersistentCollections.<E> emptyOrderedSet();
  }

  public static <E> IImmutableUnOrderedSet<E> emptyUnOrderedSet() {
    return PersistentCollections.<E> emptyUnOrderedSet();
  }

  public static <E> IImmutableFastContainmentList<E> emptyList() {
    return ImmutableEmptyList.<E> instance();
  }

}
