/*
 * Callback that receives an IObjectChangeEvent whenever notified of an object change.
 */
package ch.dalbenex.util;

public interface IObjectChangeListener<I, T>
{
   public void objectChanged(IObjectChangeEvent<I, T> event);
}
