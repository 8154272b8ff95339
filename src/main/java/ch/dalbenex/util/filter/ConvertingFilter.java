/*
 * Adapts a filter on T into a filter on S by converting each element with the converter and asking
 * the target filter about the converted value.
 */
package ch.dalbenex.util.filter;

import ch.dalbenex.util.convert.IConverter;

public class ConvertingFilter<S, T> implements IFilter<S> {

    private final IFilter<T> fTarget;

    private final IConverter<S, T> fConverter;

    public ConvertingFilter(final IConverter<S, T> converter, final IFilter<T> target) {
        fTarget = target;
        fConverter = converter;
    }

    @Override
    public boolean include(final S element) {
        // The converter runs on every call, and whatever it returns goes straight to the target.
        return fTarget.include(fConverter.convert(element));
    }

    public static <S, T> IFilter<S> create(final IConverter<S, T> converter, final IFilter<T> target) {
        return new ConvertingFilter<>(converter, target);
    }

}
