package ch.dalbenex.util.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A numbered list composed by appending other numbered lists. These lists are not copied; changes to the given lists
 * are allowed (and reflected from this resulting list immediately) but <em>not</em> in terms of additional or removed
 * elements!
 */
public class CompoundList<E> extends AbstractList<E> {
  private final List<List<? extends E>> fLists = new ArrayList<>();
  private int fSize;

  public CompoundList() {
  }

  @SafeVarargs
  public CompoundList(final List<? extends E> ... lists) {
    for (final List<? extends E> list : lists) {
      append(list);
    }
  }

  @SafeVarargs
  public static <E> List<E> create(final List<? extends E> ... lists) {
    return new CompoundList<>(lists);
  }

  @Override
  public boolean add(final E e) {
    // The singleton list is immutable, so set() at that position throws.
    append(Collections.singletonList(e));
    return true;
  }

  @Override
  public boolean addAll(final Collection<? extends E> c) {
    if (c instanceof List<?>) {
      // A List is appended as it is, not copied, and other collections are copied.
      append((List<? extends E>)c);
    } else {
      append(new ArrayList<>(c));
    }
    return true;
  }

  public void append(final List<? extends E> list) {
    fLists.add(list);
    // The size is summed once here. Elements later added to or removed from a part list are not
    // counted.
    fSize += list.size();
  }

  @Override
  public E get(final int index) {
    int currentIndex = index;
    for (final List<? extends E> list : fLists) {
      // Linear in the number of part lists. With sizes 2 and 3, index 3 skips the first list (3 -
      // 2 = 1) and returns second.get(1).
      if (currentIndex < list.size()) {
        return list.get(currentIndex);
      }
      currentIndex -= list.size();
    }
    throw new IndexOutOfBoundsException("expected 0<=" + index + "<" + size());
  }

  @Override
  public Iterator<E> iterator() {
    return CompoundIterable.create(fLists).iterator();
  }

  @Override
  public int size() {
    return fSize;
  }
}
