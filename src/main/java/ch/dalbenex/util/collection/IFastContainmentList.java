/*
 * Combines indexed list access with the fast, typed contains check.
 */
package ch.dalbenex.util.collection;

public interface IFastContainmentList<E> extends IList<E>, IFastContainment<E> {
  
  // empty interface
  
}
