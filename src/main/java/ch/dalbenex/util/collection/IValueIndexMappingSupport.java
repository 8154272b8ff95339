/*
 * Creates an IMappedList whose elements are the source values passed through a converter.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.collection.tree.IMappedList;
import ch.dalbenex.util.convert.IConverter;

public interface IValueIndexMappingSupport<V> {

  <M> IMappedList<M> createMapping(IConverter<V, M> converter);

}
