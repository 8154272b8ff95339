/*
 * Caches class-loading outcomes per ClassKey in two fixed-size LRU caches, one for loaded classes
 * and one for the throwable a load ended with. lookUp checks successes first, then replays a
 * cached failure by throwing it, and returns null only when the key is in neither. cacheClass
 * first drops any cached failure for the key, while cacheThrowable skips keys already loaded, so a
 * success supersedes a failure. CachingClassLoader calls lookUp before loading and one cache
 * method after.
 */
package ch.dalbenex.util;

import ch.dalbenex.util.cache.FixedSizeLruCache;
import ch.dalbenex.util.cache.IConcurrentCache;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

/**
 * <b>Loading a Class using Classloader.loadClass():</b><br>
 * <p/>
 * NOT found:<br>
 * loadClass(...) ->  super.loadClass(...)<br>
 * &nbsp;&nbsp;&nbsp;-> super.super.loadClass(...)<br>
 * &nbsp;&nbsp;&nbsp;-> super.super.findClass() ->  <b>ClassNotFoundException</b><br>
 * &nbsp;&nbsp;&nbsp;-> <b>new ClassNotFoundException</b><br>
 * ->  super.loadClass(...)<br>
 * -> loadClass(...)<br>
 * ->  cacheClassNotFound(ClassNotFoundException) <br>
 * -> ClassNotFoundException<br>
 * <br>
 * found:<br>
 * loadClass(...) ->  super.loadClass(...)<br>
 * &nbsp;&nbsp;&nbsp;-> super.super.loadClass(...)<br>
 * &nbsp;&nbsp;&nbsp;-> super.super.findClass() -> class<br>
 * -> class<br>
 * -> loadClass(...)<br>
 * ->  cacheClass(class) <br>
 * -> class<br>
 * <br>
 * Every Other Error or RuntimeException is also cached.
 * <p/>
 */
@ThreadSafe
public class ClassCache {
  /**
   * Applies to each of the two caches separately, so up to 5000 classes plus 5000 failures.
   */
  private final static int MAX_SIZE = 5000;

  /**
   * Pairs a loader with a class name; both must be non-null, since hashCode and equals dereference
   * them.
   */
  public static class ClassKey {
    final private ClassLoader fClassLoader;
    final private String fClassName;

    public ClassKey(ClassLoader classLoader, String className) {
      fClassLoader = classLoader;
      fClassName = className;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      // Seeding with the key's class hash keeps subclasses from sharing hashes with plain keys,
      // matching the getClass() test in equals.
      int result = getClass().hashCode();
      result = prime * result + fClassLoader.hashCode();
      result = prime * result + fClassName.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      final ClassKey other = (ClassKey)obj;
      if (!fClassLoader.equals(other.fClassLoader))
        return false;
      if (!fClassName.equals(other.fClassName))
        return false;
      return true;
    }
  }

  final private IConcurrentCache<ClassKey, Class<?>> fSuccessLRUCache = new FixedSizeLruCache<ClassKey, Class<?>>(MAX_SIZE);
  final private IConcurrentCache<ClassKey, Throwable> fFailLRUCache = new FixedSizeLruCache<ClassKey, Throwable>(MAX_SIZE);


  @CheckForNull
  public Class<?> lookUp(ClassKey key) throws ClassNotFoundException {
    // Hook run before every lookup; empty here, subclasses may override it.
    cleanup();
    Class<?> success = fSuccessLRUCache.lookUp(key);
    if (success != null) {
      return success;
    } else {
      Throwable fail = fFailLRUCache.lookUp(key);
      if (fail == null) {
        return null;
      } else {
        try {
          // Throwing and catching sorts the cached throwable: ClassNotFoundException is rethrown
          // as the checked type, and anything else goes through ObjectUtil.rethrow. The same
          // instance is thrown each time, so its stack trace is from the original failed load.
          throw fail;
        } catch (ClassNotFoundException e) {
          throw e;
        } catch (Throwable e) {
          throw ObjectUtil.rethrow(e);
        }
      }
    }
  }

  protected void cleanup() {
  }

  public void cacheClass(ClassKey key, Class<?> clazz) {
    //remove a cached exception before
    Throwable cachedThrowable = fFailLRUCache.lookUpNoMove(key);
    if (cachedThrowable != null) {
      fFailLRUCache.remove(key, cachedThrowable);
    }
    // putIfAbsent keeps the first class cached for a key.
    fSuccessLRUCache.putIfAbsent(key, clazz);
  }

  private void cacheThrowable(ClassKey key, Throwable e) {
    // Once a key has a cached class, a later failure for it is not recorded.
    if (fSuccessLRUCache.containsKey(key)) {
      return;
    }
    fFailLRUCache.putIfAbsent(key, e);
  }

  public void cacheClassNotFound(ClassKey key, ClassNotFoundException e) {
    cacheThrowable(key, e);
  }

  public void cacheClassLoadingError(ClassKey key, Error e) {
    cacheThrowable(key, e);
  }

  public void cacheClassLoadingRuntimeException(ClassKey key, RuntimeException e) {
    cacheThrowable(key, e);
  }

  public void clear() {
    fSuccessLRUCache.clear();
    fFailLRUCache.clear();
  }
}
