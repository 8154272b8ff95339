/*
 * Class loader that searches several loaders in order. The standard loadClass asks the parent
 * first and calls findClass only when the parent fails; findClass then tries each listed loader
 * and returns the first class found. findResource likewise returns the first URL any listed loader
 * reports. create builds an instance inside a privileged block.
 */
package ch.dalbenex.util;

import ch.dalbenex.util.collection.CollectionUtil;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.annotation.CheckForNull;

public class CompoundClassLoader extends ClassLoader {
  static {
    registerAsParallelCapable();
  }
  
  public static ClassLoader create(final @CheckForNull ClassLoader parent,
    final Iterable<ClassLoader> classLoaders) {
    // doPrivileged makes the permission check for creating a class loader use this class's
    // protection domain instead of that of every caller on the stack.
    return AccessController.doPrivileged(new PrivilegedAction<CompoundClassLoader>() {
      public CompoundClassLoader run() {
        return new CompoundClassLoader(parent, classLoaders);
      }
    });
  }

  private final ClassLoader[] fClassLoaders;

  public CompoundClassLoader(@CheckForNull ClassLoader parent, Iterable<ClassLoader> classLoaders) {
    super(parent);
    fClassLoaders = CollectionUtil.asArray(classLoaders, ClassLoader.class);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    // Only the first ClassNotFoundException is kept, as the cause; later ones are dropped.
    ClassNotFoundException first = null;
    for (ClassLoader classLoader : fClassLoaders) {
      try {
        return classLoader.loadClass(name);
      } catch (ClassNotFoundException e) {
        if (first == null) {
          first = e;
        }
      }
    }
    // first is null only when no loaders were given, and then the plain exception carries just the
    // name.
    if (first == null) {
      throw new ClassNotFoundException(name);
    } else {
      throw new FastClassNotFoundException(name, first);
    }
  }

  @Override
  protected @CheckForNull URL findResource(String name) {
    for (ClassLoader classLoader : fClassLoaders) {
      // Each getResource runs that loader's own delegation, so a URL found through its parent also
      // counts as a hit.
      URL url = classLoader.getResource(name);
      if (url != null) {
        return url;
      }
    }

    return null;
  }

  @Override
  public String toString() {
    return ObjectUtil.getSimpleName(getClass()) + Arrays.toString(fClassLoaders);
  }
}
