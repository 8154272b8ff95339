/*
 * Iterator that skips the elements the filter rejects, by overriding IteratorMoveNext.moveNext to
 * keep advancing until the filter includes the current element or the source ends.
 */
package ch.dalbenex.util.filter;

import java.util.Iterator;

public class FilteredIterator<T> extends MoveNextIterator<T> {

    public FilteredIterator(final Iterator<T> iterator, final IFilter<? super T> filter) {
        super(new IteratorMoveNext<>(iterator) {

            @Override
            public boolean moveNext() {
                // super.moveNext sets current before the test, so current() is the candidate being
                // checked.
                do {
                    if (!super.moveNext()) {
                        return false;
                    }
                } while (!filter.include(current()));
                return true;
            }
        });
    }

    public static <T> Iterator<T> createFilteredIterator(final Iterator<T> iterator, final IFilter<? super T> filter) {
        return new FilteredIterator<>(iterator, filter);
    }

}
