package ch.dalbenex.util.collection;

/**
 * contains takes E rather than Object, so mismatched argument types fail at compile time. Each
 * implementation chooses its fastest lookup, which for small sizes may still be a linear scan.
 */
public interface IFastContainment<E> extends ICollection<E> {

  /**
   * As fast as possible containment check
   * <p>
   * The standard {@link Collection#contains(Object)} in java has two disadvantages:
   * <ol>
   * <li>It accepts the Object as element which does not allow good compile time checks.</li>
   * <li>The standard JDK implementation is VERY slow. {@link Collection#contains(Object)} deploys a
   * forward iterator over the collection, which makes linear search to a expensive operation. This
   * maybe acceptable for array lists, but a disaster for LinkedLists. {@link ISet} use hashing and
   * are much faster in general, but it may also be dramatically worse if using objects with poor
   * hash code quality. Therefore we provide a own contains method wherever possible with better
   * O(1) hashing or O(log(n)) if absolute no duplicates (contrary to the primary term if equals) is
   * required or there is absolutely no cheap hashCode method available.</li>
   * </ol>
   * <p>
   * But where have we to use the {@link IFastContainment#contains(Object)} ?
   * <ol>
   * <li>Never use the {@link Collection} containment API</li>
   * <li>Know the fastest containment method</li>
   * <li>Always prefer the fastest implementation method instead of the best for interface
   * representation (method signatures of interfaces)</li>
   * </ol>
   *
   */
  boolean contains(E element);
}
