package ch.dalbenex.util.collection;

import javax.annotation.CheckForNull;

/**
 * Functional equality means that .equals() between the elements in the container already ensures that the getContainedOrNull is successful.
 */
public interface IContainmentLookupCollection<E> extends IFastContainment<E> {

    /**
     * If the object is contained with a .equal the actual contained instance is returned.
     * @param equal  an element with equal value as the contained element
     * @return the contained element
     */
    @CheckForNull
    E getContainedOrNull(E equal);

}
