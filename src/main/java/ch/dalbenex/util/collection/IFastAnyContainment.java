package ch.dalbenex.util.collection;

/**
 * containsAny accepts any Object, not only E, so callers need no cast.
 */
public interface IFastAnyContainment<E> extends IFastContainment<E> {
	
	 /**
	    * Faster than {@link #contains(Object)} if there is no element with the passed type.
	    * @param element
	    * @return
	    */
	   boolean containsAny(Object element);

}
