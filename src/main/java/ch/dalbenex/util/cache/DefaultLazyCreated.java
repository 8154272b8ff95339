/*
 * Gives LazyCreated instances made reflectively through the class's no-argument constructor.
 * Instantiation and access failures are turned into Assert.fail throws.
 */
package ch.dalbenex.util.cache;

import ch.dalbenex.util.Assert;

public class DefaultLazyCreated<T> extends LazyCreated<T> {

    private final Class<T> fClass;

    public static <T> LazyCreated<T> create(final Class<T> klass) {
        return new DefaultLazyCreated<T>(klass);
    }

    protected DefaultLazyCreated(final Class<T> klass) {
        fClass = klass;
    }

    @Override
    protected T create() {
        try {
            return fClass.newInstance();
        } catch (final InstantiationException e) {
            throw Assert.fail(e);
        } catch (final IllegalAccessException e) {
            throw Assert.fail(e);
        }
    }
}
