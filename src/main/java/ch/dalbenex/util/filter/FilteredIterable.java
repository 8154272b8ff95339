/*
 * Lazy view of an iterable that yields only the elements the filter includes; each iterator() call
 * filters a new iterator of the source, so changes to the source show in later iterations.
 */
package ch.dalbenex.util.filter;

import java.util.Iterator;

public class FilteredIterable<T> implements Iterable<T> {

    private final Iterable<T> fIterable;

    private final IFilter<? super T> fFilter;

    public FilteredIterable(final Iterable<T> iterable, final IFilter<? super T> filter) {
        fIterable = iterable;
        fFilter = filter;
    }

    @Override
    public Iterator<T> iterator() {
        return new FilteredIterator<>(fIterable.iterator(), fFilter);
    }

    public static <T> Iterable<T> create(final Iterable<T> iterable, final IFilter<? super T> filter) {
        return new FilteredIterable<>(iterable, filter);
    }
}
