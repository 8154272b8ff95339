/*
 * Implements an immutable ordered list backed by a plain array that is never written after
 * construction. Each change (add, insert, remove, set, addAll, removeAll, replaceAll) builds a new
 * array and wraps it in a new instance, while a change that alters nothing returns this. The
 * nested builder gathers elements in a mutable list and turns them into one instance. A shared
 * empty instance serves every element type through an unchecked cast. Reads index straight into
 * the array, so bad indexes surface as array exceptions.
 */
package ch.dalbenex.util.collection.persistent;

import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.AbstractCollectionBuilder;
import ch.dalbenex.util.collection.AbstractOrderedCollection;
import ch.dalbenex.util.collection.ArrayIterator;
import ch.dalbenex.util.collection.CollectionUtil;
import ch.dalbenex.util.collection.ICollection;
import ch.dalbenex.util.collection.IOrderedCollection;
import ch.dalbenex.util.collection.ReverseList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * ArrayList can be replace by {@link PersistentArrayList} if the list is very small or getting by index is used mainly.</br>
 * use constructor to switch from list to persistent array
 */
public class PersistentArrayList<E> extends AbstractOrderedCollection<E> implements IPersistentList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * Collects elements in a mutable ArrayList and converts them into a list only when
     * createCollection is called.
     */
    public static class Builder<E> extends AbstractCollectionBuilder<E, IPersistentList<E>> {

        private final List<E> fList = new ArrayList<>();

        @Override
        public boolean add(E element) {
            fList.add(element);
            return true;
        }

        @Override
        public IPersistentList<E> createCollection() {
            // An empty builder yields the shared empty list instead of allocating a new array.
            if (fList.isEmpty()) {
                return PersistentCollections.<E>emptyList();
            }
            PersistentArrayList<E> list = new PersistentArrayList<>(fList);
            // Clearing is safe here because the List constructor copied the elements into its own
            // array via toArray, and it leaves the builder ready for a fresh list.
            fList.clear();
            return list;
        }

        public boolean isEmpty() {
            return fList.isEmpty();
        }

    }

    private static final Iterator<Object> EMPTY_ITERATOR = Collections.emptySet().iterator();
    /**
     * Shared zero-length instance whose iterator is overridden to hand out one shared empty
     * iterator instead of a new ArrayIterator per call.
     */
    private static final PersistentArrayList<?> EMPTY_LIST = new PersistentArrayList<Object>(ObjectUtil.EMPTY_OBJECTS) {

        private static final long serialVersionUID = 1L;

        @Override
        public Iterator<Object> iterator() {
            return EMPTY_ITERATOR;
        }
    };

    @SuppressWarnings("unchecked")
    public static <E> PersistentArrayList<E> empty() {
        // The unchecked cast cannot expose a wrongly typed element because this instance holds
        // none.
        return (PersistentArrayList<E>) EMPTY_LIST;
    }

    /**
     * Never written after construction: every change clones or rebuilds it, so results share no
     * writable state with this list.
     */
    private final E[] fElements;

    @SafeVarargs
    public PersistentArrayList(E... elements) {
        // Wraps the array in a list and hands it to the List constructor, which copies it, so
        // later writes to the caller's array do not reach this list.
        this(Arrays.asList(elements));
    }

    public PersistentArrayList(List<E> elements) {
        // toArray fills the presized Object array, so the backing array's runtime type is Object[]
        // whatever E is.
        this(elements.toArray(createArray(elements.size())), true);
    }

    public PersistentArrayList(IOrderedCollection<E> elements) {
        // The array returned by asArray is used as the backing array directly, through the sharing
        // constructor.
        this((E[]) CollectionUtil.asArray(elements, Object.class), true);
    }

    @SuppressWarnings("unchecked")
    private static <E> E[] createArray(int size) {
        return (E[]) new Object[size];
    }

    /**
     * Uses the given array without copying it; the flag only separates this constructor from the varargs one.
     */
    @SuppressWarnings("unused")
    protected PersistentArrayList(E[] elements, boolean dummy) {
        super();
        // Callers must pass an array that nothing else writes, since it becomes this list's
        // storage as is.
        this.fElements = elements;
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayIterator<>(fElements);
    }

    @Override
    public int size() {
        return fElements.length;
    }

    @Override
    public IPersistentList<E> add(E element) {
        E[] newElements = CollectionUtil.appendArrayElement(fElements, element);
        return new PersistentArrayList<>(newElements);
    }

    @Override
    public IPersistentList<E> add(int index, E element) {
        E[] newElements = CollectionUtil.insertArrayElement(fElements, index, element);
        return new PersistentArrayList<>(newElements);
    }

    @Override
    public E getFirstOrNull() {
        // Returns null both for an empty list and for a stored null first element, so the two
        // cases cannot be told apart; getFirst throws instead.
        if (isEmpty()) {
            return null;
        }
        return fElements[0];
    }

    @Override
    public E getLastOrNull() {
        if (isEmpty()) {
            return null;
        }
        return fElements[size() - 1];
    }

    @Override
    public IPersistentList<E> remove(int index) {
        E[] newElements = CollectionUtil.removeArrayElement(fElements, index);
        return new PersistentArrayList<>(newElements);
    }

    @Override
    public IPersistentList<E> remove(E element) {
        int index = indexOf(element);
        if (index == -1) {
            // No match leaves the list unchanged, so the same instance is returned rather than a
            // copy.
            return this;
        }
        return remove(index);
    }

    @Override
    public boolean isEmpty() {
        if (fElements.length == 0) {
            return true;
        }
        return false;
    }

    @Override
    public E get(int index) {
        // No range check here: an index below 0 or at least size() throws
        // ArrayIndexOutOfBoundsException from the array access.
        return fElements[index];
    }

    private int indexOf(E element) {
        return CollectionUtil.indexOf(fElements, element);
    }

    public Object[] toArray() {
        // Hands out a clone so callers cannot write into the backing array.
        return fElements.clone();
    }

    @Override
    public IPersistentList<E> set(int index, E element) {
        // Cloning first keeps this list unchanged; an out-of-range index throws after the clone,
        // leaving the original intact.
        E[] newElements = fElements.clone();
        newElements[index] = element;
        return new PersistentArrayList<>(newElements);
    }

    @Override
    public IPersistentList<E> addAll(ICollection<? extends E> elements) {
        if (elements.isEmpty()) {
            return this;
        }
        // Sized from elements.size() and then filled by iteration: [a,b] plus [c] gives length 3,
        // copies a and b, and puts c at index 2.
        E[] newElements = createArray(size() + elements.size());
        System.arraycopy(fElements, 0, newElements, 0, fElements.length);
        int index = fElements.length;
        for (E element : elements) {
            newElements[index++] = element;
        }
        return new PersistentArrayList<>(newElements);
    }

    @Override
    public IPersistentList<E> removeAll(ICollection<? extends E> elements) {
        // Works on a shrinking working array where each argument element removes one matching
        // position, so [a,a,b] minus [a] gives [a,b], and minus [a,a] gives [b].
        E[] newElements = fElements;
        for (E element : elements) {
            int index = CollectionUtil.indexOf(newElements, element);
            if (index == -1) {
                continue;
            }
            newElements = CollectionUtil.removeArrayElement(newElements, index);
        }
        // Reference equality shows that no argument element matched, in which case the receiver
        // itself is returned.
        if (newElements == fElements) {
            return this;
        }
        return new PersistentArrayList<>(newElements);
    }

    @Override
    public String toString() {
        // Elements are joined with a bare comma, as in [a,b]; an empty list prints [].
        StringBuilder sb = new StringBuilder("[");
        int size = fElements.length;
        for (int i = 0; i < size; i++) {
            sb.append(fElements[i]);
            if (i != size - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public IPersistentList<E> replaceAll(E oldElement, E newElement) {
        // The clone is made lazily on the first match, so a list without matches allocates nothing
        // and returns this; every matching position is replaced, so [a,b,a] with a to c gives
        // [c,b,c].
        E[] newElements = null;
        for (int i = 0; i < fElements.length; i++) {
            if (ObjectUtil.objectEquals(fElements[i], oldElement)) {
                if (newElements == null) {
                    newElements = fElements.clone();
                }
                newElements[i] = newElement;
            }
        }
        if (newElements == null) {
            return this;
        }
        // The clone belongs to this method alone, so it goes to the sharing constructor without
        // another copy.
        return new PersistentArrayList<>(newElements, true);
    }

    @Override
    public E getFirst() throws NoSuchElementException {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return fElements[0];
    }

    @Override
    public Iterator<E> reverseIterator() {
        return ReverseList.iterator(this);
    }

    /**
     * Each call returns a new builder, so separate callers never share collected elements.
     */
    public static <E> Builder<E> buildArrayList() {
        return new Builder<>();
    }

}
