/*
 * Filter that includes exactly the elements the base filter excludes; unlike Filter.inverse,
 * create always wraps, even another negation.
 */
package ch.dalbenex.util.filter;

public class ReverseFilter<T> implements IFilter<T> {

    private final IFilter<T> fBase;
    
    private ReverseFilter(final IFilter<T> base) {
        fBase = base;
    }
    
    public static <T> IFilter<T> create(final IFilter<T> base) { 
        return new ReverseFilter<>(base);
    }
    
    @Override
    public boolean include(final T element) {
        return !fBase.include(element);
    }

}
