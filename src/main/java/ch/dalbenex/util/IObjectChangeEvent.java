/*
 * Change event naming the providing source and the identifier of the object.
 */
package ch.dalbenex.util;

public interface IObjectChangeEvent<I, T>
{
   public IObjectProvider<I, T> getSource();

   public I getIdentifier();
}
