/*
 * Contract for producing a value from a context; Cache implements it with memoization.
 */
package ch.dalbenex.util.cache;

public interface ICache<C, V> {
    V get(C context);
}
