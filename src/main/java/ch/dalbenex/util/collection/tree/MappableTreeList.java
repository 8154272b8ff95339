/*
 * Lets a TreeList hand out converted views of itself: each mapping wraps this list and the given
 * converter in a ConvertingList.
 */
package ch.dalbenex.util.collection.tree;

import ch.dalbenex.util.collection.IValueIndexMappingSupport;
import ch.dalbenex.util.convert.ConvertingList;
import ch.dalbenex.util.convert.IConverter;

/**
 * A {@link TreeList} whose values can be seen through converted views.
 */
public class MappableTreeList<E> extends TreeList<E> implements IValueIndexMappingSupport<E> {

	private static class MappedList<E, M> extends ConvertingList<E, M> implements IMappedList<M> {

		public MappedList(final TreeList<E> source, final IConverter<E, M> converter) {
			super(source, converter);
		}

		/**
		 * The view keeps nothing of its own to release, so disposing it does nothing.
		 */
		@Override
		public void dispose() {
		}
	}

	@Override
	public <M> IMappedList<M> createMapping(final IConverter<E, M> converter) {
		return new MappedList<E, M>(this, converter);
	}
}
