/*
 * Static helpers: null-tolerant equality and hash codes, checked and unchecked casts, class
 * loading and class-loader creation, clamping and bit-mask tests, exception rethrowing and
 * stack-trace text, a null sentinel, hash mixing and simple-name derivation. The methods are
 * independent except for small delegations, such as the collection overloads of
 * createURLClassLoader forwarding to the array overloads, and castIgnoreWarning going through
 * castIgnoreWarningNullable and checkForNull. wrapNull, unwrapNull and isNullObject share the
 * private NULL sentinel, compared by identity.
 */
package ch.dalbenex.util;

import ch.dalbenex.util.collection.CollectionUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * Utility functions based on the Object class
 */
public final class ObjectUtil
{
   public static final int PRIME = 31;

   /**
    * URLClassLoader whose toString appends a caller-given name, e.g. NamedURLClassLoader#plugins
    * for the name plugins; the static initializer registers this subclass as parallel capable,
    * because that registration applies to the calling class and is not inherited from
    * URLClassLoader.
    */
   private static final class NamedURLClassLoader extends URLClassLoader
   {
      static
      {
         ClassLoader.registerAsParallelCapable();
      }
      
      private final String fClassLoaderName;

      private NamedURLClassLoader(URL[] urls, ClassLoader parent, String classLoaderName)
      {
         super(urls, parent);
         fClassLoaderName = classLoaderName;
      }
      
      @Override
      public String toString()
      {
         return getClass().getSimpleName() + "#" + fClassLoaderName;
      }
   }

   public final static Object[] EMPTY_OBJECTS = {};

   private ObjectUtil()
   {
   }

   /**
    * Two nulls are equal and null never equals a non-null value; otherwise obj1.equals decides,
    * and it may receive a null obj2.
    */
   public static boolean objectEquals(@CheckForNull Object obj1, @CheckForNull Object obj2)
   {
      if (obj1 == null)
      {
         return obj2 == null;
      }
      else
      {
         return obj1.equals(obj2);
      }
   }

   /**
    * Same null handling as the two-argument version, but a non-null obj1 is compared through the
    * IIdentificator, which may receive a null obj2.
    */
   public static <T> boolean objectEquals(@CheckForNull T obj1, @CheckForNull T obj2, IIdentificator<T> comparator)
   {
      if (obj1 == null)
      {
         return obj2 == null;
      }
      else
      {
         return comparator.equals(obj1, obj2);
      }
   }

   public static <T> T checkForNull(@CheckForNull T element)
   {
      Assert.assertNotNull(element);
      return element;
   }

   /**
    * Loads className through classLoader, checks that it is a subtype of clazz, and instantiates
    * it with Class.newInstance, so an accessible no-argument constructor is needed;
    * ClassNotFoundException and IllegalAccessException become InstantiationException carrying only
    * their message.
    */
   public static <T> T loadFromClass(ClassLoader classLoader, Class<T> clazz, String className) throws InstantiationException
   {
      Class<?> loadedClass;

      try
      {
         loadedClass = classLoader.loadClass(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new InstantiationException(e.getMessage());
      }

      // Checked before instantiation, so a class of the wrong type is never constructed.
      if (!clazz.isAssignableFrom(loadedClass))
      {
         throw new InstantiationException("\"" + className + "\" doesn't implement \"" + clazz.getName() + "\"");
      }

      try
      {
         return clazz.cast(loadedClass.newInstance());
      }
      catch (IllegalAccessException e)
      {
         throw new InstantiationException(e.getMessage());
      }
   }

   /**
    * The primitive overloads match the hashCode of the wrapper classes, e.g. true gives 1231 and
    * false 1237, and a long folds its upper 32 bits into the lower ones by XOR.
    */
   public static int getHashCode(byte value)
   {
      return value;
   }

   public static int getHashCode(char value)
   {
      return value;
   }

   public static int getHashCode(boolean value)
   {
      return value ? 1231 : 1237;
   }

   public static int getHashCode(long value)
   {
      return (int) (value ^ (value >>> 32));
   }

   public static int getHashCode(float value)
   {
      return Float.floatToIntBits(value);
   }

   public static int getHashCode(double value)
   {
      return getHashCode(Double.doubleToLongBits(value));
   }

   public static int getHashCode(@CheckForNull Object obj)
   {
      if (obj == null)
         return 0;
      return obj.hashCode();
   }

   /**
    * Uses the List hashCode rule h = 31 * h + element hash, starting at 1 with null counting as 0,
    * e.g. (a, null) gives 31 * (31 + a.hashCode()); a null array gives 0.
    */
   public static int getHashCode(@CheckForNull Object... objs)
   {
      if (objs == null)
         return 0;
      return Arrays.asList(objs).hashCode();
   }

   /**
    * Class.isInstance is false for null, so a null input yields null rather than an exception.
    */
   @CheckForNull
   public static <T> T castOrNull(@CheckForNull Object o, Class<T> clazz)
   {
      if (!clazz.isInstance(o))
      {
         return null;
      }
      return clazz.cast(o);
   }

   /**
    * Like castOrNull, but any mismatch, including null, ends in throwing the value returned by
    * Assert.fail.
    */
   public static <T> T cast(Object o, Class<T> clazz)
   {
      if (!clazz.isInstance(o))
      {
         throw Assert.fail("unable to cast " + o + " to " + clazz.getName());
      }

      return clazz.cast(o);
   }

   /**
    * @return 'null' if any casting fails.
    */
   @CheckForNull
   public static <E, T extends E> List<E> castAllOrNull(final List<?> list, final Class<T> clazz)
   {
      return castAllOrNull(list, clazz, new ArrayList<E>(list.size()));
   }

   /**
    * @return 'null' if any casting fails.
    */
   @CheckForNull
   public static <E, T extends E> List<E> castAllToListOrNull(final Iterable<?> iterable, final Class<T> clazz)
   {
      return castAllOrNull(iterable, clazz, new ArrayList<E>());
   }

   /**
    * Fills result in iteration order, keeping null items as null entries; the first item that is
    * not a clazz instance abandons the partly filled list, e.g. [1, null, 2] with Integer gives
    * [1, null, 2], but [1, "x"] gives null.
    */
   @CheckForNull
   private static <E, T extends E> List<E> castAllOrNull(Iterable<?> source, final Class<T> clazz, List<E> result)
   {
      for (Object item : source)
      {
         if (item == null || clazz.isInstance(item))
         {
            T castType = clazz.cast(item);
            result.add(castType);
         }
         else
         {
            return null;
         }
      }

      return result;
   }

   /**
    * Bootstrap classes report a null class loader, so the system class loader stands in for them.
    */
   public static ClassLoader getClassLoader(Class<?> clazz)
   {
      final ClassLoader classLoader = clazz.getClassLoader();

      if (classLoader == null)
      {
         return ClassLoader.getSystemClassLoader();
      }

      return classLoader;
   }

   public static int clip(int value, int min, int max)
   {
      if (value < min)
      {
         return min;
      }
      if (value > max)
      {
         return max;
      }

      return value;
   }

   /**
    * True only when every bit of bitMask is set in bits, e.g. bits 0b1011 with mask 0b0011 is
    * true, with mask 0b0110 false; a mask of 0 is always true.
    */
   public static boolean isMaskSet(int bits, int bitMask)
   {
      if ((bits & bitMask) == bitMask)
      {
         return true;
      }

      return false;
   }

   public static <T> T nullToDefault(@CheckForNull final T value, T defaultValue)
   {
      return value == null ? defaultValue : value;
   }

   /**
    * value must not be null because its equals is called; a value equal to defaultValue becomes
    * null.
    */
   @CheckForNull
   public static <T> T defaultToNull(final T value, T defaultValue)
   {
      return value.equals(defaultValue) ? null : value;
   }

   /**
    * Never returns normally: RuntimeExceptions and Errors are rethrown unchanged, and any checked
    * throwable is wrapped in a RuntimeException with it as cause; the return type lets callers
    * write throw rethrow(t) so the compiler sees the path end.
    */
   public static RuntimeException rethrow(final Throwable t)
   {
      try
      {
         throw t;
      }
      catch (RuntimeException | Error e)
      {
         throw e;
      }
      catch (Throwable e)
      {
         throw new RuntimeException(t);
      }
   }

   public static String getStackTrace(final Throwable t)
   {
      final StringWriter out = new StringWriter();
      PrintWriter printWriter = new PrintWriter(out);

      t.printStackTrace(printWriter);
      // Closing the PrintWriter flushes its buffer into the StringWriter before the text is read.
      printWriter.close();
      return out.toString();
   }

   public static <T> T replaceEquals(final T objectToTest, final T condition, final T replacement)
   {
      return objectToTest.equals(condition) ? replacement : objectToTest;
   }

   /**
    * The cast is unchecked because T is erased, so a wrong type only fails with ClassCastException
    * where the result is used as a T.
    */
   public static <T> T castIgnoreWarning(final Object object)
   {
      return ObjectUtil.checkForNull(castIgnoreWarningNullable(object));
   }

   @CheckForNull
   public static <T> T castIgnoreWarningNullable(@CheckForNull final Object object)
   {
      @SuppressWarnings("unchecked")
      T result = (T) object;
      return result;
   }

   /**
    * Creation runs inside AccessController.doPrivileged, so under a security manager the
    * class-loader creation permission is checked against this class's protection domain rather
    * than every caller's.
    */
   public static URLClassLoader createURLClassLoader(final URL[] urls, final ClassLoader parent)
   {
      return AccessController.doPrivileged(new PrivilegedAction<URLClassLoader>()
      {
         @Override
         public URLClassLoader run()
         {
            return new URLClassLoader(urls, parent);
         }
      });
   }

   public static URLClassLoader createURLClassLoader(final String classLoaderName, final URL[] urls, final ClassLoader parent)
   {
      return AccessController.doPrivileged(new PrivilegedAction<URLClassLoader>()
      {
         @Override
         public URLClassLoader run()
         {
            return new NamedURLClassLoader(urls, parent, classLoaderName);
         }
      });
   }

   /**
    * The collection overloads turn the URLs into an array with CollectionUtil.asArray and delegate
    * to the array versions.
    */
   public static ClassLoader createURLClassLoader(final Collection<URL> classPath, ClassLoader parent)
   {
      return createURLClassLoader(CollectionUtil.asArray(classPath, URL.class), parent);
   }

   public static ClassLoader createURLClassLoader(final String classLoaderName, final Collection<URL> classPath, final ClassLoader parent)
   {
      return createURLClassLoader(classLoaderName, CollectionUtil.asArray(classPath, URL.class), parent);
   }

   /**
    * Identity sentinel for null: wrapNull replaces null with it, unwrapNull turns it back into
    * null, and isNullObject tests for it; being private, no outside value can be mistaken for it.
    */
   private static final Object NULL = new Object();

   public static Object wrapNull(@CheckForNull Object o)
   {
      if (o == null)
      {
         return NULL;
      }
      else
      {
         return o;
      }
   }

   @CheckForNull
   public static <T> T unwrapNull(Object o)
   {
      if (o == NULL)
      {
         return null;
      }
      else
      {
         @SuppressWarnings("unchecked")
         T castT = (T) o;

         return castT;
      }
   }

   public static boolean isNullObject(Object o)
   {
      if (o == NULL)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Mixes the bits through shifts, additions and XORs so that differences in high bits also reach
    * the low bits; equal inputs always give equal outputs.
    */
   public static int strengthenedHashcode(int hashcode)
   {
      int value = hashcode;

      value += ~(value << 9);
      value ^= (value >>> 14);
      value += (value << 4);
      value ^= (value >>> 10);

      return value;
   }

   /**
    * Arrays recurse on their component type and append "[]" per level, so int[][] gives int[][];
    * otherwise the part after the last '.' or '$' is returned with leading digits skipped, e.g.
    * a.b.Outer$Inner gives Inner and a.b.Outer$1Local gives Local, and a name without a separator
    * is returned whole.
    */
   public static String getSimpleName(final Class<?> clazz)
   {
      final Class<?> component = clazz.getComponentType();

      if (component != null)
      {
         return getSimpleName(component) + "[]";
      }

      final String name = clazz.getName();
      final int length = name.length();

      for (int i = length - 1; i > 0; i--)
      {
         final char c = name.charAt(i);
         if (c == '.' || c == '$')
         {
            // skip the digits of anonymous class names
            do
            {
               ++i;

               if (i < length)
               {
                  final char cc = name.charAt(i);
                  if (!(cc >= '0' && cc <= '9'))
                     return name.substring(i);
               }
               else
               {
                  return name.substring(i);
               }
            }
            while (true);
         }
      }

      return name;
   }
}
