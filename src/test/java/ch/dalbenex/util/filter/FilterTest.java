/*
 * Exercises the filter combinators and filtered iteration. The sample list holds a null, so every
 * chain that tests parity removes nulls first. Results are compared as plain lists, which shows
 * the order of kept elements and the effect of each combinator.
 */
package ch.dalbenex.util.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class FilterTest {

  // C23
  @Test
  void filtersCombineAndFilterIterations() {
    IFilter<Integer> even = n -> n % 2 == 0;
    IFilter<Integer> big = n -> n > 10;
    // The null must be removed before even or big runs, because unboxing a null Integer throws
    // NullPointerException.
    List<Integer> numbers = Arrays.asList(1, 2, 12, 13, null, 14);
    IFilter<Integer> notNull = Filter.exculdeNull();

    // The outer iterable applies even to the output of the inner one, which has already dropped
    // null.
    assertEquals(Arrays.asList(2, 12, 14), CollectionUtil.asList(FilteredIterable.create(FilteredIterable.create(numbers, notNull), even)));
    // With true, an element passes if either filter accepts it, so 13 is kept as big; with false,
    // both must accept it, which leaves 12 and 14.
    IFilter<Integer> evenOrBig = CompoundFilter.createCompoundFilter(true, even, big);
    IFilter<Integer> evenAndBig = CompoundFilter.createCompoundFilter(false, even, big);
    assertEquals(Arrays.asList(2, 12, 13, 14), CollectionUtil.filter(CollectionUtil.filter(numbers, notNull), evenOrBig));
    assertEquals(Arrays.asList(12, 14), CollectionUtil.filter(CollectionUtil.filter(numbers, notNull), evenAndBig));
    // ReverseFilter.create and Filter.inverse both keep exactly what even rejects.
    assertEquals(Arrays.asList(1, 13), CollectionUtil.filter(Arrays.asList(1, 2, 13), ReverseFilter.create(even)));
    assertEquals(Arrays.asList(1, 13), CollectionUtil.filter(Arrays.asList(1, 2, 13), Filter.inverse(even)));
    // The string is mapped by length first, so "ab" becomes 2 and passes even.
    assertTrue(ConvertingFilter.create(String::length, even).include("ab"));
    assertFalse(Filter.<Object> excludeAll().include("x"));
    assertTrue(Filter.singletonFilter("x").include("x"));
    assertTrue(Filter.<Object, String> byInstanceFilter(String.class).include("x"));
    assertFalse(Filter.bySetFilter(Collections.singleton("x")).include("y"));

    Iterator<Integer> filtered = FilteredIterator.createFilteredIterator(Arrays.asList(1, 2, 3).iterator(), even);
    assertTrue(filtered.hasNext());
    // A second hasNext must not skip ahead, since next still returns 2 afterwards.
    assertTrue(filtered.hasNext());
    assertEquals(2, filtered.next());
    // 3 is rejected, so the iterator is exhausted and next throws NoSuchElementException.
    assertFalse(filtered.hasNext());
    assertThrows(NoSuchElementException.class, filtered::next);

    List<Object> mixed = Arrays.asList("a", 1, "b", 2.0);
    List<String> strings = new ArrayList<>();
    // Only the String elements remain; the Integer 1 and the Double 2.0 are dropped.
    FilteredConvertingIterable.filterByType(mixed, String.class).forEach(strings::add);
    assertEquals(Arrays.asList("a", "b"), strings);
    assertFalse(MoveNextIterator.create(MoveNextIterator.<String> emptyMoveNext()).hasNext());
  }
}
