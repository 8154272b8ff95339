/*
 * Adapter that adds each handled object to the collection it was created with.
 */
package ch.dalbenex.util;

import java.util.Collection;

public class CollectionHandler<E> implements IObjectHandler<E, Boolean> {
  private final Collection<E> fCollection;

  protected CollectionHandler(Collection<E> collection) {
    fCollection = collection;
  }

  public static <E> CollectionHandler<E> create(Collection<E> collection) {
    return new CollectionHandler<E>(collection);
  }

  public Boolean handleObject(E obj) {
    // The boolean from add is ignored, so a Set rejecting a duplicate still yields TRUE.
    fCollection.add(obj);
    return Boolean.TRUE;
  }
}
