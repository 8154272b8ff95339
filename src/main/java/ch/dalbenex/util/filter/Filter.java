/*
 * Static factory for common filters: constant include-all and exclude-all filters, a non-null
 * filter, membership, equality and type tests, and inversion. The constant filters are single
 * shared raw instances handed out under any type argument through unchecked casts, which works
 * because none of them depends on the element's type.
 */
package ch.dalbenex.util.filter;

import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.collection.IFastContainment;

import java.util.Set;

@SuppressWarnings("unchecked")
public class Filter {

    /**
     * Private, so the class only serves its static methods.
     */
    private Filter() {
        super();
    }

    @SuppressWarnings("rawtypes")
    private static IFilter ALLOW_ALL = new IncludeFilter<>(true);

    @SuppressWarnings("rawtypes")
    private static IFilter ALLOW_NONE = new IncludeFilter<>(false);

    @SuppressWarnings("rawtypes")
    private static IFilter NULL_FILTER = new NullFilter<>();

    public static <T> IFilter<T> inverse(final IFilter<T> filter) {
        // Inverting an InverseFilter unwraps it, so inverse(inverse(f)) returns f itself rather
        // than a double wrapper.
        if (filter instanceof InverseFilter) {
            return ((InverseFilter<T>) filter).fFilter;
        }
        return new InverseFilter<>(filter);
    }

    /**
     * Negates the wrapped filter; inverse reads fFilter directly to unwrap it.
     */
    private static class InverseFilter<T> implements IFilter<T> {

        private final IFilter<T> fFilter;

        private InverseFilter(final IFilter<T> filter) {
            fFilter = filter;
        }

        @Override
        public boolean include(final T element) {
            return !fFilter.include(element);
        }

    }

    private static class NullFilter<T> implements IFilter<T> {

        @Override
        public boolean include(final T element) {
            // Keeps every non-null element and drops null.
            if (element != null)
                return true;
            return false;
        }

    }

    private static class IncludeFilter<T> implements IFilter<T> {

        /**
         * Fixed answer given for every element, whatever it is.
         */
        private final boolean fValue;

        public IncludeFilter(final boolean value) {
            fValue = value;
        }

        @Override
        public boolean include(final T element) {
            return fValue;
        }

    }

    public static <T> IFilter<T> includeAll() {
        return ALLOW_ALL;
    }

    public static <T> IFilter<T> excludeAll() {
        return ALLOW_NONE;
    }

    /**
     * Returns the shared filter that drops null elements.
     */
    public static <T> IFilter<T> exculdeNull() {
        return NULL_FILTER;
    }

    /**
     * The set is kept by reference, so elements added to it later are included too.
     */
    public static <T> IFilter<T> bySetFilter(final Set<T> set) {
        return new IFilter<>() {

            @Override
            public boolean include(final T element) {
                return set.contains(element);
            }
        };
    }

    /**
     * Same as bySetFilter but asks an IFastContainment, also held by reference.
     */
    public static <T> IFilter<T> byCollectionFilter(final IFastContainment<T> set) {
        return new IFilter<>() {

            @Override
            public boolean include(final T element) {
                return set.contains(element);
            }
        };
    }

    public static <T> IFilter<T> singletonFilter(final T singleton) {
        return new IFilter<>() {

            @Override
            public boolean include(final T element) {
                return ObjectUtil.objectEquals(element, singleton);
            }
        };
    }

    /**
     * Class.isInstance is false for null, so null elements are always dropped.
     */
    public static <S, T extends S> IFilter<S> byInstanceFilter(final Class<T> clazz) {
        return new IFilter<S>() {

            @Override
            public boolean include(final S element) {
                return clazz.isInstance(element);
            }
        };
    }
    
}
