package ch.dalbenex.util.character;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.CheckForNull;

/**
 * Utility class for unified handling of paths.
 * <p>
 * All paths must use the forward slash (<b>/</b>) as a separator.
 * </p>
 */
public final class PathUtil
{
  public enum NormalizeOptions
  {
    /**
     * The path string never contains two or more consecutive slashes. e.g. <b>top:dir1//:dir2</b> will be transformed into
     * <b>top:dir1/:dir2</b>
     */
    TrimSlashes,
    /**
     * The path string uses a single slash as a separator. Note that the typical windows backslash (\) will be replaced by the
     * default unix slash (/).
     */
    UseSlashes,
    /**
     * The path string should not start with a slash.
     */
    StripLeadingSlash;
  }

  private PathUtil()
  {
    // no instance
  }

  /**
   * Converts any backslash ('\') to a slash ('/').
   *
   * @param path
   *          The path in any syntax.
   * @return The path in a standard slash format
   */
  public static String backslashToSlash(String path)
  {
    // Only single characters are replaced, so a double backslash becomes a double slash.
    return path.replace('\\', '/');
  }

  /**
   * Converts any slash ('/') to a backslash ('\').
   *
   * @param path
   *          The path in any syntax.
   * @return The path in the windows backslash format.
   */
  private static String slashToBackslash(String path)
  {
    return path.replace('/', '\\');
  }

  /**
   * Trims any consecutive slashes ("//") to one slash.
   *
   * @param path
   *          The path which might be altered.
   * @return The altered path.
   */
  public static String trimSlashes(String path)
  {
    // Two or more slashes in a row collapse to one, e.g. "a///b" becomes "a/b".
    return path.replaceAll("//+", "/");
  }

  /**
   * Appends the relative path to this path. This method also correctly handles the situations where one path contains a slash and
   * the other not.
   *
   * e.g. <code>
   *   concat(path, "")  
   *   concat("", relativePath)
   *   concat("", "")
   * </code>
   *
   * @param path
   *          The head of the concatenation.
   * @param relativePath
   *          The tail of the concatenation.
   * @return A concatenation string of both.
   */
  public static String concat(final String path, final String relativePath)
  {
    return StringUtil.concat(path, relativePath, "/");
  }

  /**
   * Strips the slash before the file or folder.
   *
   * @param path
   * @return The path without a leading slash.
   */
  public static String stripLeadingSlash(String path)
  {
    return StringUtil.notStartWith(path, "/");
  }

  /**
   * Strips the slash after the file or folder.
   *
   * @param path
   * @return The path without a trailing slash.
   */
  public static String stripTrailingSlash(String path)
  {
    return StringUtil.notEndWith(path, "/");
  }

  /**
   * Make normalization of the path so processing are easy to handle.
   * 
   * @param path
   *          The not normalized path (e.g. path can be both styles slash and backslash, multiple slashes, etc...)
   * @param options
   *          The normalization options.
   * @return Normalized path. Use this whenever you need a predefined normalized path.
   * @see NormalizeOptions
   */
  public static String normalize(String path, EnumSet<NormalizeOptions> options)
  {
    // Backslashes are converted before trimming, so "a\/b" becomes "a//b" and then "a/b", and the
    // leading slash is stripped only from the trimmed result.
    String result = path;
    if (options.contains(NormalizeOptions.UseSlashes))
    {
      result = backslashToSlash(result);
    }
    if (options.contains(NormalizeOptions.TrimSlashes))
    {
      result = trimSlashes(result);
    }
    if (options.contains(NormalizeOptions.StripLeadingSlash))
    {
      result = StringUtil.notStartWith(result, "/");
    }
    return result;
  }

  /**
   * Normalizing the path according to all options except {@link NormalizeOptions#StripLeadingSlash} which is expected to be used
   * with an absolute path.
   * 
   * @param path
   *          The path to be normalized.
   * @return the normalized path (i.e. with leading slash).
   */
  public static String normalizeAbsolute(String path)
  {
    EnumSet<NormalizeOptions> options = EnumSet.allOf(NormalizeOptions.class);
    options.remove(NormalizeOptions.StripLeadingSlash);
    return normalize(path, options);
  }

  /**
   * Normalizing the path according to all options including {@link NormalizeOptions#StripLeadingSlash} which is expected to be
   * used with a relative path.
   * 
   * @param path
   *          The path to be normalized.
   * @return the normalized path (i.e. without leading slash).
   */
  public static String normalizeRelative(String path)
  {
    return normalize(path, EnumSet.allOf(NormalizeOptions.class));
  }

  /**
   * Makes a path valid,
   * 
   * @param path
   * @return the normalized absolute path, an empty string if the path is <code>null</code>.
   */
  public static String makePathValid(@CheckForNull String path)
  {
    String newPath = StringUtil.nullToEmptyString(path);
    return normalizeAbsolute(newPath);
  }

  /**
   * This method test if two paths are overlapping.
   * 
   * <pre>
   * isPathPrefix("/rr/1", "/rr/2") = false
   * isPathPrefix("/r1", "/r1/1") = true
   * isPathPrefix("/r2", "/r2") = true
   * </pre>
   * 
   * @param path1
   *          The first path to be checked
   * @param path2
   *          The second path to be checked
   * @return true in path2 is a sub path of path1 or if path1 == path2
   */
  public static boolean isPathPrefix(final String path1, final String path2)
  {
    // An empty path1 counts as a prefix of every path.
    if (path1.length() == 0)
    {
      return true;
    }
    // Components are compared whole, so "/r1" is not a prefix of "/r10"; split drops trailing
    // empty parts, so a trailing slash is ignored, while a leading slash gives an empty first part
    // that must be on both sides.
    final String[] parts1 = path1.split("/");
    final String[] parts2 = path2.split("/");
    if (parts1.length > parts2.length)
    {
      return false;
    }
    for (int i = 0; i < parts1.length; ++i)
    {
      if (!parts1[i].equals(parts2[i]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * This method test if one path is part of another path, that the path2 is a sub part of the path 1.
   * 
   * <pre>
   * isSubPath("/rr/1", "/rr/2") = false
   * isSubPath("/r1", "/r1/1") = true
   * isSubPath("/r2", "/r2") = false
   * </pre>
   * 
   * @param path1
   *          The checked pattern
   * @param path2
   *          The concrete path
   * @return true in path2 is a sub path of path1
   */
  public static boolean isSubPath(final String path1, final String path2)
  {
    if (path1.length() == 0)
    {
      return true;
    }
    final String[] parts1 = path1.split("/");
    final String[] parts2 = path2.split("/");
    // path2 needs strictly more components than path1, so equal paths are not sub paths.
    if (parts1.length >= parts2.length)
    {
      return false;
    }
    for (int i = 0; i < parts1.length; ++i)
    {
      if (!parts1[i].equals(parts2[i]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Remove <b>prefix</b> from <b>path</b>.
   * <p>
   * path <b>/tmp/1/2/3</b> and prefix <b>/tmp/1/2</b> will return result <b>3</b>. Thus removing prefix part from path.
   * </p>
   * 
   * @param path
   *          the path to remove the prefix from.
   * @param prefix
   *          prefix part which should be removed from the path.
   * @return return the path without the prefix.
   */
  public static String removePrefix(final String path, final String prefix)
  {
    // Drops as many leading components from path as prefix has, without comparing them. Example:
    // "/tmp/1/2/3" splits into 5 parts and "/tmp/1/2" into 4, leaving "3".
    if (prefix.length() == 0)
    {
      return path;
    }
    final String[] parts = path.split("/");
    final String[] prefixes = prefix.split("/");
    final StringBuilder result = new StringBuilder(path.length());
    for (int i = prefixes.length; i < parts.length; ++i)
    {
      result.append(parts[i]);
      // Joins the kept components with slashes, with no slash after the last one.
      if (i != parts.length - 1)
      {
        result.append("/");
      }
    }
    return result.toString();
  }

  /**
   * Resolve through the segments of the relative path ".", "..", "//" and "/" to get a normalized path.
   * <ol>
   * <li>In a help file the path would be "." therefore the functions would return <tt>&lt;empty-string&gt;</tt></li>
   * <li>In a help file the path would be ".." therefore the function should return <tt>..</tt> as this is definitively incorrect
   * syntax.</li>
   * <li>If the path is <tt>dir/item</tt> the returned string is just equals <tt>dir/item</tt></li>
   * <li>If the path is <tt>dir1/../dir2</tt> the returned string is just equals <tt>dir2</tt></li>
   * <li>If the path is <tt>dir1/..//dir2</tt> the returned string is just equals <tt>dir2</tt></li>
   * </ol>
   * <p>
   * Thus even no file function is called this method is safe to use.
   * </p>
   * 
   * @param path
   *          the path is of Unix style where <tt>//</tt> are no double directory entries. If the path contains a backslash it is
   *          processed with slashes and the result is returned with backslashes.
   * @return a much more simple directory path easier to read (plain text).
   */
  public static String resolveRelativeSeqments(String path)
  {
    final boolean usesBackslash = path.contains("\\");
    String cleanPath = path;
    if (usesBackslash)
    {
      cleanPath = backslashToSlash(cleanPath);
    }
    cleanPath = trimSlashes(cleanPath);
    // The -1 limit keeps trailing empty parts, so a trailing slash survives, e.g. "dir/" gives
    // ["dir", ""] and comes back as "dir/".
    final List<String> parts = new ArrayList<String>(Arrays.asList(cleanPath.split("/", -1)));
    final ListIterator<String> itParts = parts.listIterator();
    while (itParts.hasNext())
    {
      // Taken before next(), so it tells whether a part precedes the current one.
      boolean hasPrevious = itParts.hasPrevious();
      String part = itParts.next();
      if (part.equals("."))
      {
        // A "." part is dropped, e.g. "./a" becomes "a".
        itParts.remove();
      }
      else if (part.equals("..") && hasPrevious && !parts.get(itParts.previousIndex() - 1).equals(".."))
      {
        // The ".." and the part before it are dropped together; a leading ".." or a ".." after
        // another ".." is kept, so "../../x" stays unchanged.
        itParts.remove();
        String previous = itParts.previous();
        // The empty first part left by a leading slash is not removed, so "/a/../b" becomes "/b".
        if (itParts.hasPrevious() || !previous.isEmpty())
        {
          itParts.remove();
        }
      }
    }
    cleanPath = StringUtil.join(parts, "/");
    if (usesBackslash)
    {
      // Backslashes are restored only when the input contained one.
      return slashToBackslash(cleanPath);
    }
    return cleanPath;
  }

}
