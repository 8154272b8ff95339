/*
 * Presents a directory inside a jar file on disk as a read-only IAsFolder, identified by the jar's
 * File and a path normalised so that child names can be appended to it directly. Listing methods
 * open the jar, walk all entries through the static helpers and keep direct children by cutting
 * the folder prefix off each entry name. Files are then wrapped as JarFileAdapter and subfolders
 * as JarFolderAdapter sharing the jar and the verify flag. Nothing is cached: each call reads the
 * jar again, and folders are inferred purely from entry-name prefixes.
 */
package ch.dalbenex.util.file;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.character.PathUtil;
import ch.dalbenex.util.character.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.CheckForNull;

public class JarFolderAdapter extends AbstractReadOnlyFolder {

    private final File fJarFile;
    /**
     * Prefix of entry names below this folder; the root is empty, which exists treats as always
     * present.
     */
    private final String fPath;
    private final boolean fVerify;

    public JarFolderAdapter(final File jarFile) {
        this(jarFile, false);
    }

    public JarFolderAdapter(final File jarFile, final boolean verify) {
        this(jarFile, "/", verify);
    }

    public JarFolderAdapter(final File jarFile, final String folderPath, final boolean verify) {
        fJarFile = jarFile;
        // all files and folder of a jar are stored without prefix '/'!
        fPath = StringUtil.notStartWith(StringUtil.endWith(folderPath, "/"), "/");
        fVerify = verify;
    }

    public JarFolderAdapter(final File jarFile, final String folderPath) {
        this(jarFile, folderPath, false);
    }

    public IAsFolder getFolder(final String path) {
        // Relative paths only, since fPath already ends the prefix and the result is a plain
        // concatenation.
        Assert.assertFalse("must not start with '/'", path.startsWith("/"));
        return new JarFolderAdapter(fJarFile, fPath + path, fVerify);
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFolder#exists()
     */
    @Override
    public boolean exists() {
        try (final JarFile jarFile = new JarFile(fJarFile)) {
            // A prefix match is enough, so "a/" exists as soon as any entry such as "a/x.txt" lies
            // below it, even when the jar holds no separate directory entry.
            return fPath.isEmpty() || jarFile.stream().anyMatch(entry -> entry.getName().startsWith(fPath));
        } catch (final IOException e) {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFolder#getFile(java.lang.String)
     */
    @Override
    public IAsFile getFile(final String name) {
        Assert.assertFalse("must not start with '/'", name.startsWith("/"));
        return new JarFileAdapter(fJarFile, fPath + name, fVerify);
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFolder#getFiles()
     */
    @Override
    public Collection<IAsFile> getFiles() throws IOException {
        // A LinkedHashSet keeps the jar's entry order and drops repeated names.
        final Set<String> fileNames = new LinkedHashSet<>();
        // The jar is closed before the adapters are built; each returned JarFileAdapter reopens it
        // itself when used.
        try (final JarFile jarFile = new JarFile(fJarFile)) {
            getFileNames(jarFile, fPath, fileNames);
        }
        final ArrayList<IAsFile> result = new ArrayList<>();
        for (final String fileName : fileNames) {
            // getFile prefixes fPath again, because the collected names are relative to this
            // folder.
            result.add(getFile(fileName));
        }
        return result;
    }

    /**
     * The caller supplies the set, so several scans can fill one result.
     */
    public static void getFileNames(final JarFile jarFile, final String path, final Set<String> fileNames) {
        final Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            final JarEntry entry = entries.nextElement();
            addFileNameForEntry(entry, path, fileNames);
        }
    }

    public static void getSubFolderNames(final JarFile jarFile, final String path, final Set<String> directoryNames) {
        final Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            final JarEntry entry = entries.nextElement();
            addSubFolderForEntry(entry, path, directoryNames);
        }
    }

    public static void getFileOrSubFolderNames(final JarFile jarFile, final String path, final Set<String> fileNames,
            final boolean directoryMode) {
        if (directoryMode) {
            getSubFolderNames(jarFile, path, fileNames);
        } else {
            getFileNames(jarFile, path, fileNames);
        }
    }

    public static void addFileNameForEntry(final JarEntry entry, final String path, final Set<String> fileNames) {
        // Directory entries never count as files, and entries outside the folder prefix are
        // ignored.
        if (entry.isDirectory() || !entry.getName().startsWith(path)) {
            return;
        }

        final String fileName = entry.getName().substring(path.length());
        // An empty remainder means the entry is the folder path itself.
        if (fileName.length() == 0) {
            return;
        }
        final int index = fileName.indexOf('/');
        // A remaining '/' marks a deeper entry: with path "a/", "a/x.txt" adds "x.txt" while
        // "a/b/y.txt" leaves "b/y.txt" and is skipped.
        if (index != -1) {
            return;
        }
        fileNames.add(fileName);
    }

    public static void addSubFolderForEntry(final JarEntry entry, final String path, final Set<String> directoryNames) {
        if (!entry.getName().startsWith(path)) {
            return;
        }

        final String subPathName = entry.getName().substring(path.length());
        // Only the first segment of the remainder counts, and directory entries are not excluded:
        // with path "a/", both "a/b/c/d.txt" and "a/b/" give "b", which the set keeps once;
        // "a/x.txt" has no slash left and yields nothing.
        final int index = subPathName.indexOf('/');
        if (index == -1) {
            return;
        }
        final String dirName = subPathName.substring(0, index);
        directoryNames.add(dirName);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // The class, the jar's absolute path, the path and the verify flag all take part, matching
        // equals; 1231 and 1237 are the values Boolean.hashCode uses.
        int result = getClass().hashCode();
        result = prime * result + fJarFile.getAbsolutePath().hashCode();
        result = prime * result + fPath.hashCode();
        result = prime * result + (fVerify ? 1231 : 1237);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JarFolderAdapter other = (JarFolderAdapter) obj;
        // Jars are compared by absolute path, so a relative and an absolute File for the same
        // location count as equal.
        if (!fJarFile.getAbsolutePath().equals(other.fJarFile.getAbsolutePath())) {
            return false;
        }
        if (!fPath.equals(other.fPath)) {
            return false;
        }
        if (fVerify != other.fVerify) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "jar:" + fJarFile + "!/" + fPath;
    }

    @Override
    public void setCharset(String encoding) {
        // encoding is ignored
    }

    @Override
    @CheckForNull
    public String getCharset() {
        return null;
    }

    @Override
    public String getName() {
        // The trailing slash is dropped first: "a/b/" becomes "a/b" and gives "b"; the root's
        // empty path gives an empty name.
        final String path = StringUtil.notEndWith(fPath, "/");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public IAsFolder getSubFolder(final String pathRel) {
        Assert.assertFalse("must not start with '/'", pathRel.startsWith("/"));
        // An empty relative path stands for this folder itself.
        if (pathRel.length() == 0) {
            return this;
        }
        return new JarFolderAdapter(fJarFile, fPath + pathRel, fVerify);
    }

    @Override
    public boolean isSubFolder(final IAsFolder folder) {
        final JarFolderAdapter jarFolder = ObjectUtil.castOrNull(folder, JarFolderAdapter.class);
        if (jarFolder == null) {
            return false;
        }

        // Both folders must name the same jar by File.equals; the path relation is left to
        // PathUtil.isSubPath.
        if (fJarFile.equals(jarFolder.fJarFile) && PathUtil.isSubPath(fPath, jarFolder.fPath)) {
            return true;
        }
        return false;
    }

    @Override
    public Collection<IAsFolder> getSubFolders() throws IOException {
        final Set<String> folderNames = new LinkedHashSet<>();
        try (final JarFile jarFile = new JarFile(fJarFile)) {
            getSubFolderNames(jarFile, fPath, folderNames);
        }
        final ArrayList<IAsFolder> result = new ArrayList<>();
        for (final String folderName : folderNames) {
            result.add(getSubFolder(folderName));
        }
        return result;
    }

    @Override
    public <T> T getAdapter(final Class<T> klass) {
        // Only the exact class JarFolderAdapter is served; any other class, including the
        // interfaces it implements, gets null, and the unchecked cast holds because klass is that
        // very class.
        if (!JarFolderAdapter.class.equals(klass)) {
            return null;
        }
        return (T) this;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL("jar:" + fJarFile.toURI().toURL().toExternalForm() + "!/" + fPath);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Read by JarFileAdapter.getRelativeName to check that a folder belongs to the same jar.
     */
    public File getJarFile() {
        return fJarFile;
    }

    public String getPath() {
        return fPath;
    }
}
