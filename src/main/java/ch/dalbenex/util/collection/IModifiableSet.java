package ch.dalbenex.util.collection;

import javax.annotation.CheckForNull;

/**
 * A set that allows lookup by objects with functional equality.
 * 
 * A set is unordered for eg(1,2,3).eq(eg(3,2,1))
 * 
 * Note this interface export toString directly, for debugging reasons only. Use string/log-extensions or a custom toString for the elements contained.
 */
public interface IModifiableSet<E> extends IUnOrderedSet<E>, IContainmentLookupCollection<E>, IModifiableCollection<E> {

    /**
     * Removes the contained instance equal to value and returns it, or null when none is
     * contained.
     */
    @CheckForNull
    E removeContainedOrNull(E value);

}
