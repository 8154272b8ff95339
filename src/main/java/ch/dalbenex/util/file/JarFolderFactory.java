/*
 * Turns "jar:" URLs into JarFolderAdapters by splitting the URL path at the first '!' into the jar
 * location and the folder path inside it. A jar location that is not a file URL is first passed
 * through a replaceable, process-wide IJarFileLocator.
 */
package ch.dalbenex.util.file;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.io.URLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class JarFolderFactory implements IAsFolderFactory {

    public static interface IJarFileLocator {

        URL resolve(URL jarURL) throws IOException;
    }

    /**
     * Used URLs are for example: jar:{@literal java.net.URL}!/path-in-jar
     */

    private static IJarFileLocator sFileLocator = new IJarFileLocator() {

        @Override
        public URL resolve(final URL url) throws IOException {
            // By default no conversion exists, so any non-file jar location ends in this
            // IOException, which createFolder passes to Assert.fail.
            throw new IOException("cannot resolve '" + url.getProtocol() + "' url to 'file' url");
        }
    };

    /**
     * Returns the previous locator so a caller can restore it; the field is static, so the swap
     * affects every factory.
     */
    public static IJarFileLocator setJarFileLocator(final IJarFileLocator fileLocator) {
        final IJarFileLocator oldFileLocator = sFileLocator;
        sFileLocator = fileLocator;
        return oldFileLocator;
    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFolderFactory#createFolder(java.net.URL)
     */
    @Override
    public IAsFolder createFolder(final URL url) {
        final String urlPath = url.getPath();
        // Example: "jar:file:/tmp/lib.jar!/a/b/" has the path "file:/tmp/lib.jar!/a/b/", giving
        // jar "file:/tmp/lib.jar" and folder "/a/b/"; without '!' the whole path is the jar and
        // the folder is the root.
        final int pathSeparation = urlPath.indexOf("!");
        String path = "";
        String file = urlPath;
        if (pathSeparation != -1) {
            path = urlPath.substring(pathSeparation + 1);
            file = urlPath.substring(0, pathSeparation);
        }
        try {
            URL fileUrl = new URL(file);
            if (!fileUrl.getProtocol().equals("file")) {
                fileUrl = sFileLocator.resolve(fileUrl);
            }
            Assert.assertEquals("file", fileUrl.getProtocol());

            return new JarFolderAdapter(URLUtil.getFile(fileUrl), path);
        } catch (final MalformedURLException e) {
            throw Assert.fail(e);
        } catch (final IOException e) {
            throw Assert.fail(e);
        } catch (final IllegalArgumentException e) {
            // e.g. URI was malformed
            throw Assert.fail(e);
        }

    }

    /*
     * (non-Javadoc)
     * @see ch.dalbenex.util.file.IAsFolderFactory#getSupportedProtocol()
     */
    @Override
    public String getSupportedProtocol() {
        return "jar";
    }
}
