/*
 * Produces a lazy Iterable of T from an Iterable of S by passing a move-next cursor over the
 * source through a factory that can skip and convert elements. Each iterator() call opens a new
 * source iterator, wraps it in IteratorMoveNext, hands that to the factory and drives the result
 * with MoveNextIterator. FilterByType is the factory provided here, keeping elements for which
 * ObjectUtil.castOrNull gives a value.
 */
package ch.dalbenex.util.filter;

import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.filter.MoveNextIterator.AbstractMoveNext;
import ch.dalbenex.util.filter.MoveNextIterator.IMoveNext;
import ch.dalbenex.util.filter.MoveNextIterator.IteratorMoveNext;

import java.util.Iterator;

import javax.annotation.CheckForNull;

public class FilteredConvertingIterable<S, T> implements Iterable<T> {

    private final Iterable<S> fIterable;

    private final IMoveNextFactory<S, T> fMoveNextFactory;

    public FilteredConvertingIterable(final Iterable<S> iterable, final IMoveNextFactory<S, T> moveNextFactory) {
        fIterable = iterable;
        fMoveNextFactory = moveNextFactory;
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<S> iterator = fIterable.iterator();
        // A new source iterator per call keeps separate iterations independent of each other.
        return new MoveNextIterator<>(fMoveNextFactory.create(new IteratorMoveNext<>(iterator)));
    }

    public static <S, T> Iterable<T> create(final Iterable<S> iterable, final IMoveNextFactory<S, T> moveNextFactory) {
        return new FilteredConvertingIterable<>(iterable, moveNextFactory);
    }

    public static <S, T> Iterable<T> filterByType(final Iterable<S> source, final Class<T> type) {
        return create(source, new FilterByType<>(type));
    }

    public static class FilterByType<S, T> implements IMoveNextFactory<S, T> {

        protected final Class<T> fType;

        public FilterByType(final Class<T> type) {
            fType = type;
        }

        @Override
        public IMoveNext<T> create(final IMoveNext<S> source) {
            return new AbstractMoveNext<T>() {

                @Override
                public boolean moveNext() {
                    T current;
                    // Pulls source elements until one converts to non-null; a null result means
                    // skip, so the produced sequence holds no null. Returns false once the source
                    // is exhausted.
                    do {
                        if (!source.moveNext()) {
                            return false;
                        }
                        current = convertOrNull(source.current());
                    } while (current == null);
                    // Only a kept element becomes current; skipped ones never show through
                    // current().
                    setCurrent(current);
                    return true;
                }

                @CheckForNull
                protected T convertOrNull(final S current) {
                    return ObjectUtil.castOrNull(current, fType);
                }
            };
        }

        public static <S, T> IMoveNextFactory<S, T> create(final Class<T> type) {
            return new FilterByType<>(type);
        }
    }

    /**
     * Wraps a source cursor in a cursor of the target type; called once for each iterator created.
     */
    public interface IMoveNextFactory<S, T> {

        IMoveNext<T> create(IMoveNext<S> source);
    }
}
