/*
 * Checks that the converting wrappers are live views over their source rather than copies. Changes
 * made through the source show in the list view, and removals made through a converting iterator
 * reach the source. The list iterator converts in both directions but rejects set.
 */
package ch.dalbenex.util.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.junit.jupiter.api.Test;

class ConvertTest {

  // C22
  @Test
  void convertedViewsFollowTheirSource() {
    List<Integer> numbers = new ArrayList<>(Arrays.asList(1, 2, 3));
    IConverter<Integer, String> toString = ToStringConverter.create();
    // The view is created before 4 is added and still shows "4", so it reads the source on each
    // access.
    List<String> view = ConvertingList.create(numbers, toString);
    numbers.add(4);
    assertEquals(Arrays.asList("1", "2", "3", "4"), view);
    assertFalse(view.isEmpty());

    List<String> iterated = new ArrayList<>();
    ConvertingIterable.create(numbers, n -> "#" + n).forEach(iterated::add);
    assertEquals(Arrays.asList("#1", "#2", "#3", "#4"), iterated);

    java.util.Iterator<Integer> doubled = ConvertingIterator.create(numbers.iterator(), n -> n * 2);
    assertEquals(2, doubled.next());
    // Removing through the converting iterator removes 1 from numbers itself.
    doubled.remove();
    assertEquals(Arrays.asList(2, 3, 4), numbers);

    // numbers is now [2, 3, 4]; after two next calls, previous returns "3" again and nextIndex
    // drops back to 1.
    ListIterator<String> listIterator = ConvertingListIterator.asConvertingIterator(numbers.listIterator(), toString);
    assertEquals("2", listIterator.next());
    assertEquals("3", listIterator.next());
    assertEquals("3", listIterator.previous());
    assertEquals(1, listIterator.nextIndex());
    assertThrows(UnsupportedOperationException.class, () -> listIterator.set("x"));

    Object same = new Object();
    // DummyConverter returns the same instance it was given.
    assertSame(same, DummyConverter.instance().convert(same));
  }
}
