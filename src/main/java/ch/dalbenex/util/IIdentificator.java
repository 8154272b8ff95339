/*
 * Pluggable equality and hashing for T, used in place of the objects' own methods.
 */
package ch.dalbenex.util;

public interface IIdentificator<T>
{
   public boolean equals(T lhs, T rhs);
   
   public int hashCode(T key);
}
