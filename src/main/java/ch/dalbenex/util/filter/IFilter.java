/*
 * Predicate deciding whether an element is kept.
 */
package ch.dalbenex.util.filter;

public interface IFilter<T> {

    boolean include(T element);
    
}
