/*
 * Class loader that looks up each name in a shared ClassCache, keyed by this loader and the name,
 * before using the standard parent-first loadClass. It records every outcome, whether class,
 * ClassNotFoundException, Error or RuntimeException, so a repeated request for the same name is
 * answered from the cache.
 */
package ch.dalbenex.util;

public class CachingClassLoader extends ClassLoader {
  static {
    // Registering in the static initializer lets the JVM lock per class name for this loader
    // instead of on the whole loader.
    registerAsParallelCapable();
  }
  private final ClassCache fClassCache;

  public CachingClassLoader(ClassLoader parent, ClassCache classCache) {
    super(parent);
    fClassCache = classCache;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    ClassCache.ClassKey key = new ClassCache.ClassKey(this, name);
    // lookUp rethrows a cached failure itself, so a name that failed before fails again without
    // delegating.
    Class<?> clazz = fClassCache.lookUp(key);
    if (clazz != null) {
      // A cached class may come from a load done with resolve false, so it is resolved here when
      // asked.
      if (resolve) {
        resolveClass(clazz);
      }
      return clazz;
    } else {
      try {
        clazz = super.loadClass(name, resolve);
        fClassCache.cacheClass(key, clazz);
        return clazz;
      } catch (ClassNotFoundException e) {
        // Each failure is recorded and then rethrown unchanged, so the first caller sees the
        // original exception.
        fClassCache.cacheClassNotFound(key, e);
        throw e;
      } catch (Error e) {
        fClassCache.cacheClassLoadingError(key, e);
        throw e;
      } catch (RuntimeException e) {
        fClassCache.cacheClassLoadingRuntimeException(key, e);
        throw e;
      }
    }
  }
}
