/*
 * Merging of another T into this object, with a separate canMerge test.
 */
package ch.dalbenex.util;

public interface IMergeable<T>
{
   public boolean canMerge(T other);
   
   public void merge(T other);
}
