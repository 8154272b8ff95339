/*
 * Wraps an IAsFolder chosen by URL protocol, so folders of any registered kind can be reached
 * through one URL-based type. A static protocol-to-factory registry, seeded with the jar and file
 * factories, builds the delegate, and almost all calls are forwarded to it. Subfolders are wrapped
 * again so they stay UrlFolderAdapters. The delegate is transient: serialization stores only its
 * URL and rebuilds it through the same registry on reading, so the factory for that protocol must
 * already be registered.
 */
package ch.dalbenex.util.file;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;
import ch.dalbenex.util.character.StringUtil;
import ch.dalbenex.util.collection.HashMap;
import ch.dalbenex.util.collection.IMap;
import ch.dalbenex.util.io.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * The {@link UrlFolderAdapter} adapts the URLs to a {@link IAsFolder}.<br>
 */
public class UrlFolderAdapter implements IAsFolder, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keyed by protocol name; addFolderFactory rejects a second factory for a protocol already
     * present.
     */
    static private final IMap<String, IAsFolderFactory> URL_FOLDER_FACTORIES = new HashMap<>();

    static {
        addFolderFactory(new JarFolderFactory());
        addFolderFactory(new FileFolderFactory());
    }

    public static IAsFile getFile(final URL url) {
        final String path = url.getPath();

        // Example: path "/a/b.txt" gives lastPathSeparator 2, folderPath "/a" and, after the
        // leading slash is dropped, fileName "b.txt"; query and fragment are not carried over
        // because only the path is read.
        final int lastPathSeparator = path.lastIndexOf("/");
        String folderPath = "";
        String fileName = path;
        if (lastPathSeparator != -1) {
            fileName = path.substring(lastPathSeparator);
            folderPath = path.substring(0, lastPathSeparator);
        }
        fileName = StringUtil.notStartWith(fileName, "/");
        try {
            // The folder URL keeps protocol, host and port, passes through a URI conversion, and
            // gets its trailing '/' from the constructor before the file is looked up.
            return new UrlFolderAdapter(URLUtil.convertURLToURI(new URL(url.getProtocol(), url.getHost(), url.getPort(), folderPath)).toURL()).getFile(fileName);
        } catch (MalformedURLException e) {
            throw Assert.fail(e);
        }
    }

    public static IAsFolder createFromFolderInJar(final URL jarURL, final String pathToFolderInJar) {
        // first try to access jar via file
        try {
            // A file jar is opened directly as a JarFolderAdapter without building a jar URL or
            // involving the JarFolderFactory locator.
            if (jarURL.toURI().getScheme().equalsIgnoreCase("file")) {
                return new JarFolderAdapter(new File(jarURL.toURI()), pathToFolderInJar);
            }
        } catch (URISyntaxException e) {
            // jar file path is not a valid URI -> use next try:
        }
        // if file access do not work, use at least JAR-URL to access the jar
        try {
            // Other schemes become "jar:<url>!/<path>", which the jar factory resolves, so they
            // depend on the locator set in JarFolderFactory.
            final URL url = new URL("jar:" + jarURL.toExternalForm() + "!/" + StringUtil.notStartWith(pathToFolderInJar, "/"));
            return new UrlFolderAdapter(url);
        } catch (MalformedURLException e) {
            throw Assert.fail(e);
        }

    }

    /**
     * Transient because its type depends on the protocol; readObject rebuilds it from the stored
     * URL.
     */
    private transient IAsFolder fDelegate;

    public UrlFolderAdapter(final URL url) {
        final URL urlClean = cleanUp(url);
        fDelegate = createDelegate(urlClean);
    }

    private UrlFolderAdapter(final IAsFolder delegate) {
        fDelegate = delegate;
    }

    private static URL cleanUp(final URL url) {
        final String urlString = url.toExternalForm();
        // Every delegate built from a public URL sees it ending in '/': "file:/tmp/dir" becomes
        // "file:/tmp/dir/".
        if (urlString.endsWith("/")) {
            return url;
        }

        try {
            return new URL(urlString + "/");
        } catch (MalformedURLException e) {
            throw Assert.fail(e);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // restore the URL
        final URL url = new URL(in.readUTF());
        fDelegate = createDelegate(url);
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // A delegate without a URL cannot be written, since the URL is the only state stored.
        final URL url = fDelegate.getUrl();
        if (url == null) {
            throw new IOException("Url not found!");
        }
        stream.writeUTF(url.toExternalForm());
    }

    @Override
    public void create() throws IOException {
        fDelegate.create();
    }

    @Override
    public IAsFolder getSubFolder(final String pathRel) {
        // Rewrapped so the result is again a UrlFolderAdapter, which isSubFolder on this class
        // expects.
        return new UrlFolderAdapter(fDelegate.getSubFolder(pathRel));
    }

    @Override
    public boolean isSubFolder(final IAsFolder folder) {
        final UrlFolderAdapter urlFolderAdapter = ObjectUtil.castOrNull(folder, UrlFolderAdapter.class);
        if (urlFolderAdapter == null) {
            return false;
        }
        // Only another UrlFolderAdapter is accepted; the check itself runs between the two
        // delegates.
        return fDelegate.isSubFolder(urlFolderAdapter.fDelegate);
    }

    @Override
    public boolean exists() {
        return fDelegate.exists();
    }

    @Override
    public void delete() throws IOException {
        fDelegate.delete();
    }

    @Override
    public IAsFile getFile(final String name) {
        return fDelegate.getFile(name);
    }

    @Override
    public Collection<IAsFile> getFiles() throws IOException {
        return fDelegate.getFiles();
    }

    private static IAsFolder createDelegate(final URL url) {
        // An unregistered protocol goes to Assert.fail instead of yielding null.
        final IAsFolderFactory factory = URL_FOLDER_FACTORIES.get(url.getProtocol());
        if (factory == null) {
            throw Assert.fail("not supported for this folder type: " + url.getProtocol());
        }
        return factory.createFolder(url);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + fDelegate.hashCode();
    }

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
        final UrlFolderAdapter other = (UrlFolderAdapter) obj;
        // Equality and hash depend only on the delegate, so two adapters over equal folders are
        // equal.
        return fDelegate.equals(other.fDelegate);
    }

    @Override
    @CheckForNull
    public <T> T getAdapter(final Class<T> klass) {
        return fDelegate.getAdapter(klass);
    }

    @Override
    public String toString() {
        return fDelegate.toString();
    }

    public static void addFolderFactory(final IAsFolderFactory asFolderFactory) {
        final IAsFolderFactory oldFolderFactory = URL_FOLDER_FACTORIES.get(asFolderFactory.getSupportedProtocol());
        // A second factory for the same protocol is caught by the assertNull check before put can
        // replace the first.
        Assert.assertNull("another factory was already registered: " + oldFolderFactory, oldFolderFactory);
        URL_FOLDER_FACTORIES.put(asFolderFactory.getSupportedProtocol(), asFolderFactory);
    }

    @Override
    public void setCharset(String encoding) {
        fDelegate.setCharset(encoding);
    }

    @Override
    public String getCharset() {
        return fDelegate.getCharset();
    }

    @Override
    public String getName() {
        return fDelegate.getName();
    }

    @Override
    public Collection<? extends IAsFolder> getSubFolders() throws IOException {
        final Collection<? extends IAsFolder> subfolders = fDelegate.getSubFolders();
        final List<IAsFolder> result = new ArrayList<>(subfolders.size());
        for (final IAsFolder subFolder : subfolders) {
            result.add(new UrlFolderAdapter(subFolder));
        }
        return result;
    }

    @Override
    @CheckForNull
    public URL getUrl() {
        return fDelegate.getUrl();
    }

}
