package ch.dalbenex.util.collection;

import java.util.Set;

/**
 * A multi-set is a special set that allows the add more then once a element to the same set.
 * 
 *
 * @param <T>
 */
public interface IMultiSet<T> {

  /**
   * Adds one to the counter of the specified value if the specified value is not null.
   * 
   * @param value
   * @return the current count of the value.
   */
  public int add(T value);

  /**
   * Remove one from the counter of the specified value if the specified value is not null.
   * 
   * @param value
   * @return the current count of the value.
   */
  public int remove(T value);

  public void addAll(Iterable<? extends T> values);

  public void removeAll(Iterable<? extends T> values);

  /**
   * Removes all occurrences of the element.
   * 
   * @param value
   * @return whether at least one occurrence of the element was removed.
   */
  public boolean clear(T value);

  public boolean clear(Iterable<? extends T> values);

  public void clear();

  /**
   * The current count, as also returned by add and remove.
   */
  public int getCount(T value);

  public boolean contains(T value);

  public boolean containsAll(Iterable<? extends T> values);

  /**
   * Counts distinct values, not occurrences; for example, adding a, a and b gives 2.
   */
  public int numberOfDifferentValues();

  public boolean isEmpty();

  /**
   * Returns a set of all values whose count is unequal to zero.
   * 
   * @return copy of the values.
   */
  public Set<T> valueSet();

}
