package ch.dalbenex.util.filter;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * Based upon a {@link IMoveNext} object that can move forward, this class allows to iterate
 * over the list of element in a forward moving direction. The idea behind this iterator is
 * that the {@link IMoveNext} object can track it iterate position entirely by himself without
 * any rewind or back-stepping.
 */
public class MoveNextIterator<T> implements Iterator<T> {
    
    private static class EmptyMoveNext<T> implements IMoveNext<T> {

        /**
         * One shared instance serves all element types because it never returns an element.
         */
        public static final EmptyMoveNext<?> INSTANCE = new EmptyMoveNext<Object>();

        @Override
        public boolean moveNext() {
            return false;
        }

        @Override
        public T current() {
            throw new NoSuchElementException();
        }
        
    }
    
    /**
     * current() returns null until the first setCurrent, and keeps the last value after moveNext
     * fails.
     */
    public static abstract class AbstractMoveNext<T> implements IMoveNext<T> {
        
        @Nullable private T fCurrent;
        
        @Override
        public abstract boolean moveNext();
        
        protected final void setCurrent(final T current) {
            fCurrent = current;
        }

        @Override
        public final T current() {
            return fCurrent;
        }
        
    }

    public static class IteratorMoveNext<S> extends AbstractMoveNext<S> {
        
        private final Iterator<S> fIterator;

        public IteratorMoveNext(final Iterator<S> iterator) {
            fIterator = iterator;
        }

        @Override
        public boolean moveNext() {
            if (fIterator.hasNext()) { 
                setCurrent(fIterator.next());
                return true;
            }
            return false;
        }
    }

    public interface IMoveNext<T> {
        
        /**
         * Moves to the next position in the underlying object. 
         * @return true if this position is valid.
         */
        boolean moveNext();
        
        /**
         * Return the current object of the current state.
         * @return the current object in the forward moving
         * direction.
         */
        T current();

    }
    
    /**
     * fHasNextCalled means one moveNext result is cached in fHasNext and not yet used by next().
     */
    private final IMoveNext<T> fMoveNext;

    private boolean fHasNextCalled = false;
    private boolean fHasNext = false;

    protected MoveNextIterator(final IMoveNext<T> moveNext) {
        fMoveNext = moveNext;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the flag makes the following hasNext advance again. Without it, next() would
        // return the same element repeatedly.
        fHasNextCalled = false;
        return fMoveNext.current();
    }

    @Override
    public boolean hasNext() {
        // Repeated hasNext calls must not advance, or elements would be skipped.
        if (fHasNextCalled) {
            return fHasNext;
        }
        fHasNextCalled = true;
        return (fHasNext = fMoveNext.moveNext());
    }

    @Override
    public void remove() {
        // IMoveNext only moves forward and offers no way to remove an element.
        throw new UnsupportedOperationException();
    }
    
    @SuppressWarnings("unchecked")
    public static <T> IMoveNext<T> emptyMoveNext() {
        return (IMoveNext<T>) EmptyMoveNext.INSTANCE;
    }

    public static <T> MoveNextIterator<T> create(final IMoveNext<T> moveNext) {
        return new MoveNextIterator<>(moveNext);
    }

    public static <T> MoveNextIterator<T> create(final Iterator<T> iterator) {
        return new MoveNextIterator<>(new IteratorMoveNext<>(iterator));
    }
}
