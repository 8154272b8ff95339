/*
 * Deserializes objects, looking up classes through the given loader first and falling back to the
 * default lookup only for primitive type names.
 */
package ch.dalbenex.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A special {@link ObjectInputStream} that is able to
 * load class definitions using a provided classloader.
 */
public class ClassloaderObjectInputStream extends ObjectInputStream {

    private final ClassLoader fLoader;

    public ClassloaderObjectInputStream(final InputStream in, final ClassLoader loader) throws IOException {
        super(in);
        fLoader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            // Passing false leaves the class uninitialized, so its static initializers run only on
            // first use.
            return Class.forName(desc.getName(), false, fLoader);
        } catch (ClassNotFoundException e) {
            // The default resolver maps primitive names such as int, which Class.forName cannot
            // find; any other result is discarded and the loader's exception rethrown.
            final Class<?> resolvedClass = super.resolveClass(desc);
            if (!resolvedClass.isPrimitive()){
                throw e;
            }
            return resolvedClass;
        }
    }

}
