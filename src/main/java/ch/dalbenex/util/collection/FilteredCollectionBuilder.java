/*
 * Wraps another collection builder and forwards only elements the filter includes; rejected
 * elements make add return false without reaching the wrapped builder, and createCollection simply
 * delegates.
 */
package ch.dalbenex.util.collection;

import ch.dalbenex.util.filter.IFilter;

public class FilteredCollectionBuilder<E, C extends ICollection<E>> extends AbstractCollectionBuilder<E, C> {

    private final ICollectionBuilder<E, C> fBuilder;
	private final IFilter<? super E> fFilter;

    public FilteredCollectionBuilder(final ICollectionBuilder<E, C> builder, final IFilter<? super E> filter) {
        fBuilder = builder;
		fFilter = filter;
	}

	@Override
    public C createCollection() {
        return fBuilder.createCollection();
    }
    
    @Override
    public boolean add(final E element) {
    	if (!fFilter.include(element))
    		return false;
        return fBuilder.add(element);
    }
    
    /**
     * Static factory so both type parameters are inferred from the arguments.
     */
    public static <E, C extends ICollection<E>> FilteredCollectionBuilder<E, C> create(final ICollectionBuilder<E, C> builder, final IFilter<? super E> filter) {
        return new FilteredCollectionBuilder<E, C>(builder, filter);
    }
    
}
