/*
 * Combines several filters into one: with additive true an element is kept as soon as any filter
 * keeps it, and with additive false it is dropped as soon as any filter drops it.
 */
package ch.dalbenex.util.filter;

import java.util.Arrays;
import java.util.List;

public class CompoundFilter<T> implements IFilter<T> {

    private final List<IFilter<? super T>> fFilters;

    private final boolean fAdditive;

    @SafeVarargs
    public CompoundFilter(final boolean additive, final IFilter<? super T> ... filters) {
        this(additive, Arrays.asList(filters));
    }

    @SafeVarargs
    public static <T> CompoundFilter<T> createCompoundFilter(final boolean additive, final IFilter<? super T> ... filters) {
        return new CompoundFilter<>(additive, filters);
    }

    public CompoundFilter(final boolean additive, final List<IFilter<? super T>> filters) {
        // Keeps the caller's list itself, so later changes to that list change this filter's
        // result.
        fFilters = filters;
        fAdditive = additive;
    }

    public static <T> CompoundFilter<T> createCompoundFilter(final boolean additive, final List<IFilter<? super T>> filters) {
        return new CompoundFilter<>(additive, filters);
    }

    @Override
    public boolean include(final T element) {
        for (final IFilter<? super T> filter : fFilters) {
            // Stops at the first filter whose verdict equals fAdditive; e.g. additive true with
            // results false then true returns true at the second filter.
            if (filter.include(element) == fAdditive) {
                return fAdditive;
            }
        }
        // Reached when no filter matched fAdditive, including an empty list: additive true then
        // gives false, additive false gives true.
        return !fAdditive;

    }

}
