/*
 * Presents one entry inside a jar file on disk as a read-only IAsFile, addressed by the jar's File
 * and the entry's path without a leading slash. exists and getContents open the jar afresh on each
 * call and look the entry up by name. getContents hands back a JarFileInputStream that owns the
 * open JarFile, so the caller's single close releases both. Write, delete and touch throw an
 * IOException, while name, URL and the enclosing JarFolderAdapter are derived from the path string
 * alone without opening the jar.
 */
package ch.dalbenex.util.file;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.character.StringUtil;
import ch.dalbenex.util.io.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.annotation.CheckForNull;

public class JarFileAdapter implements IAsFile {

    /**
     * Jar on disk; together with fFilePath it forms the identity used by equals and hashCode.
     */
    final private File            fJarFile;
    /**
     * Entry path inside the jar, kept without a leading '/' because jar entry names carry none.
     */
    final private String          fFilePath;
    /**
     * Passed to JarFile in getContents and handed on to folders from getFolder; exists opens the
     * jar with the one-argument constructor instead.
     */
    final private boolean         fVerify;

    /**
     * The {@link InputStream} from a {@link JarFile} does not close the Jar when the Stream is closed. This Adapter closes the Jar as well!
     *
     */
    final private static class JarFileInputStream extends InputStream {

        /**
         * Owned by this stream from construction on and closed only when this stream is closed.
         */
        private final JarFile fFile;
        private final InputStream fResult;

        private JarFileInputStream(final JarFile file, final InputStream result) {
            fFile = file;
            fResult = result;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            return fResult.read(b, off, len);
        }

        @Override
        public int read() throws IOException {
            return fResult.read();
        }

        @Override
        public void close() throws IOException {
            // Closes the jar together with the entry stream, so the JarFile opened in getContents
            // lives exactly as long as the returned stream.
            IOUtil.closeNonNull(fFile, fResult);
        }
    }

    public JarFileAdapter(final File jarFile, final String filePath, final boolean verify) {
        fJarFile = jarFile;
        // Only one leading slash is removed: "/a/b.txt" becomes "a/b.txt", while "a/b.txt" is kept
        // as it is.
        fFilePath = filePath.startsWith("/") ? filePath.substring(1) : filePath;
        fVerify = verify;
    }

    public JarFileAdapter(final File jarFile, final String filePath) {
        this(jarFile, filePath, false);
    }

    private static IOException writeOperationNotSupported() {
        return new IOException("Not supported on readonly files!");
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#write(java.io.InputStream)
     */
    @Override
    public void write(final InputStream contents) throws IOException {
        throw writeOperationNotSupported();
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#delete()
     */
    @Override
    public void delete() throws IOException {
        throw writeOperationNotSupported();
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#touch()
     */
    @Override
    public void touch() throws IOException {
        throw writeOperationNotSupported();
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#exists()
     */
    @Override
    public boolean exists() {
        // The jar is opened and closed on every call, so the answer reflects the jar's current
        // content; a jar that cannot be read is logged and reported as absent.
        try (final JarFile jarFile = new JarFile(fJarFile)) {
            final ZipEntry entry = jarFile.getEntry(fFilePath);
            return entry != null;
        } catch (final IOException e) {
            Assert.logError(e);
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#getAdapter(java.lang.Class)
     */
    @Override
    @CheckForNull
    public <T> T getAdapter(final Class<T> klass) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#getContents()
     */
    @Override
    public InputStream getContents() throws IOException {
        // This jar must stay open after returning, since the entry stream reads from it; ownership
        // passes to the JarFileInputStream below.
        final JarFile jarFile = new JarFile(fJarFile, fVerify);
        final ZipEntry entry = jarFile.getEntry(fFilePath);
        if (entry == null) {
            // With no entry there is no stream to take over the jar, so the jar is handed to
            // closeSuppressedRethrow together with the error.
            throw IOUtil.closeSuppressedRethrow(new IOException("Entry not found in Jar file: " + fFilePath), jarFile);
        }
        try {
            final InputStream stream = jarFile.getInputStream(entry);
            return new JarFileInputStream(jarFile, stream);
        } catch (final IOException e) {
            throw IOUtil.closeSuppressedRethrow(e, jarFile);
        }
    }

    @Override
    public URL getUrl() {
        try {
            // Example: jar /tmp/lib.jar and path "a/b.txt" give "jar:file:/tmp/lib.jar!/a/b.txt";
            // a MalformedURLException from either conversion yields null.
            return new URL("jar:" + fJarFile.toURI().toURL().toExternalForm() + "!/" + fFilePath);
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#getLastModified()
     */
    @Override
    public long getLastModified() {
        // No modification time is read from the jar or its entry; the result is always -1.
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#getName()
     */
    @Override
    public String getName() {
        // Takes the text after the last '/': "a/b.txt" gives "b.txt"; with no slash lastIndexOf is
        // -1, the start index becomes 0 and the whole path is returned.
        return fFilePath.substring(fFilePath.lastIndexOf('/') + 1);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equals use only the entry path and the jar, so two adapters differing only in
        // the verify flag compare equal.
        result = prime * result + fFilePath.hashCode();
        result = prime * result + fJarFile.hashCode();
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
        final JarFileAdapter other = (JarFileAdapter) obj;
        if (!ObjectUtil.objectEquals(fJarFile, other.fJarFile)) {
            return false;
        }
        if (!ObjectUtil.objectEquals(fFilePath, other.fFilePath)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#setCharset(java.lang.String)
     */
    @Override
    public void setCharset(final String inputEncoding) {
        throw Assert.fail("not supported for readonly files");
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#getCharset()
     */
    @Override
    public String getCharset() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#getFolder()
     */
    @Override
    public IAsFolder getFolder() {
        // Example: "a/b/c.txt" gives end 3 and folder path "a/b"; the verify flag is carried over
        // to the folder.
        final int end = fFilePath.lastIndexOf("/");
        // a file at the root of the jar lies in the root folder
        return new JarFolderAdapter(fJarFile, end == -1 ? "" : fFilePath.substring(0, end), fVerify);
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#isModifiable()
     */
    @Override
    public boolean isModifiable() {
        return false;
    }

    @Override
    public String toString() {
        return "jar:file:" + fJarFile + "!/" + fFilePath;
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#move(ch.dalbenex.util.file.IAsFile)
     */
    @Override
    public void move(final IAsFile dstFile) throws IOException {
        Assert.fail("not supported on readonly files");
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFile#getRelativeName(ch.dalbenex.util.file.IAsFolder)
     */
    @Override
    public String getRelativeName(final IAsFolder folder) {
        // Relative names are only computed against a folder of the same jar; any other folder gets
        // the full entry path back.
        final JarFolderAdapter jarFolder = folder.getAdapter(JarFolderAdapter.class);
        if (jarFolder == null || !fJarFile.equals(jarFolder.getJarFile())) {
            return fFilePath;
        }
        // Plain string prefix check: with folder path "a/" the file "a/b/c.txt" yields "b/c.txt";
        // a file outside that prefix falls through to the full path.
        if (fFilePath.startsWith(jarFolder.getPath())) {
            return StringUtil.notStartWith(fFilePath.substring(jarFolder.getPath().length()), "/");
        }

        return fFilePath;
    }
}
