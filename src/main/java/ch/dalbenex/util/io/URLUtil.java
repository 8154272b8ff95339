package ch.dalbenex.util.io;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.character.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * This class has operations for handling URLs
 * <ul>
 * <li>getBundleRootFile</li>
 * <li>getDefaultPackageURL</li>
 * <li>getResourceFile</li>
 * </ul>
 */
public class URLUtil {

	/** string that is used to separate URLs in a list */
	public static final String URL_SEPARATOR = ";";  //$NON-NLS-1$

	private static final String JAVA_BIN = "bin/"; //$NON-NLS-1$

	private URLUtil() {
	}

	/**
	 * Create a file object from a fileURL (starting with file:)
	 *
	 * @param url The URL object. e.g. get with fooBundle.getResource("./this.gif")
	 * @return The URL in a file objekt format
	 */
	public static File getFile(final URL url) throws IllegalArgumentException {
		String protocol = url.getProtocol();

		// check state
		if (protocol == null) {
			throw new IllegalArgumentException("URL " + url + " is not absolute");  //$NON-NLS-1$//$NON-NLS-2$
		}
		if (!"file".equalsIgnoreCase(protocol)) { //$NON-NLS-1$
			throw new IllegalArgumentException("Expected \"file\" protocol, but found \"" + url + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (StringUtil.nullToEmptyString(url.getAuthority()).length() != 0) {
			throw new IllegalArgumentException("URL " + url + " has an authority component"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (url.getRef() != null) {
			throw new IllegalArgumentException("URL " + url + " has a ref component"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (url.getQuery() != null) {
			throw new IllegalArgumentException("URL " + url + " has a query component"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String path = url.getPath();
		if (path == null) {
			throw new IllegalArgumentException("URL " + url + " is not hierarchical"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (path.length() == 0) {
			throw new IllegalArgumentException("URL " + url + " path component is empty"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// convert URL location to file
		try {
			// URLDecoder turns '+' into a space, so a '+' is escaped to %2B first to keep it
			// literal: "/a+b%20c" decodes to "/a+b c". UTF-8 is always present in Java, so the
			// catch cannot be reached.
			String decodedPath = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"); // a '+' in a path is a plus  //$NON-NLS-1$
			return new File(decodedPath);
		} catch (final UnsupportedEncodingException e) {
			throw Assert.fail(e);
		}
	}

	/** convert URL to URI */
	public static URI convertURLToURI(URL url) {
		// File URLs go through getFile so that the URI is built from the decoded path. Jar URLs
		// need their inner URL converted separately.
		if ("file".equals(url.getProtocol())) {  //$NON-NLS-1$
			return getFile(url).toURI();
		} else if ("jar".equals(url.getProtocol())) {  //$NON-NLS-1$
			return getJarURI(url);
		} else {
			try {
				return url.toURI();
			} catch (URISyntaxException e) {
				throw Assert.fail(e);
			}
		}
	}

	/**
	 * Builds "jar:<inner URI>!<entry>". Throws IllegalArgumentException if the URL has no "!/".
	 */
	private static URI getJarURI(URL jarURL) {

		URL urlToJarFile = getJarFileURL(jarURL);
		// Recursive call, so an inner file URL gets the same decoded-path handling as a plain one.
		URI uriJarFile = convertURLToURI(urlToJarFile);

		String entry = getJarFileEntry(jarURL);

		try {
			// create URL of format "jar:URL!entry"
			return new URI("jar:" + uriJarFile.toString() + "!" + StringUtil.startWith(entry, "/")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** return the entry of a jar URL */
	private static String getJarFileEntry(URL url) {

		String spec = url.getFile();
		// Called only after getJarFileURL has checked for "!/". "file:/a.jar!/x.xsl" gives
		// "/x.xsl", and "file:/a.jar!/" gives "/".
		int separator = spec.indexOf("!/");  //$NON-NLS-1$

		// '+ 1' skips the '!', the entry starts with the following '/'
		return (separator + 1 == spec.length()) ? "" : spec.substring(separator + 1, spec.length()); //$NON-NLS-1$
	}

	/** return URL to jar file from jar URL */
	private static URL getJarFileURL(URL url) {

		// convert url to Jar file
		String spec = url.getFile();

		// Locates the URL to the jar file
		int separator = spec.indexOf("!/");  //$NON-NLS-1$
		if (separator == -1) {
			throw new IllegalArgumentException("no !/ found in url spec:" + spec); //$NON-NLS-1$
		}

		// separate url of jar file
		try {
			// "file:/a.jar!/x.xsl" gives the URL "file:/a.jar".
			return new URL(spec.substring(0, separator));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * check if URL exists. In case of a HTTP URL, we use openConnection & getInputStream to determine if the locator exists
	 */
	public static boolean urlExists(URL locator) {
		// Opening the stream is what performs the request. Any IOException, including an HTTP
		// error status, counts as not existing; the stream is closed either way.
		try (InputStream inputStream = locator.openConnection().getInputStream()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * get URL of project root from a class. Tests for existence of bin directory as the bundle layout will differ
	 * depending if you are using a development environment or using a bundle form
	 */
	public static URL getProjectRoot(Class<?> clazz) {

		URL url = clazz.getProtectionDomain().getCodeSource().getLocation();

		// development environment
		if (url.toExternalForm().endsWith("/bin/")) { //$NON-NLS-1$
			try {
				return new URL(url, "../"); //$NON-NLS-1$
			} catch (MalformedURLException e) {
				throw Assert.fail(e);
			}

		}
		return url;
	}

	/**
	 * get root file of bundle
	 */
	public static File getBundleRootFile(Class<?> clazz) {
		// getFile accepts only file URLs, so this works only for classes loaded from the file
		// system.
		return getFile(getProjectRoot(clazz));
	}

	/**
	 * get to bin directory from a nested java class in default package
	 */
	public static URL getDefaultPackageURL(Class<?> clazz) {
		try {
			// The root must end with '/', or its last segment is replaced: "file:/p/" gives
			// "file:/p/bin/".
			return new URL(getProjectRoot(clazz), JAVA_BIN);
		} catch (MalformedURLException e) {
			throw Assert.fail(e);
		}
	}

	/**
	 * get URL of a file relative to the bin directory of the given class
	 */
	public static URL getResourceFile(Class<?> clazz, String filePath) {
		try {
			// A filePath starting with '/' resolves against the root of the URL, not against bin.
			return new URL(getDefaultPackageURL(clazz), filePath);
		} catch (MalformedURLException e) {
			throw Assert.fail(e);
		}
	}

	/** The Jar File Loader return Jar URIs as "jar:URL!entry" */
	public static URL jarURLToJarFileURL(URL url) throws IOException {
		// Non-jar URLs are returned unchanged, so any URL may be passed.
		if (!"jar".equals(url.getProtocol())) {  //$NON-NLS-1$
			return url;
		}
		return getJarFileURL(url);
	}

	/**
	 * convert URL of a Jar file as path to jar file URL ("jar:../....jar!/"). e.g. convert c:/temp/sample.jar to jar:c:/temp/sample.jar!/
	 */
	public static URL jarFileURLToJarURL(URL url) {
		// Only the suffix of the external form is checked: "file:/c:/temp/sample.jar" becomes
		// "jar:file:/c:/temp/sample.jar!/".
		if (!url.toExternalForm().endsWith(".jar")) { //$NON-NLS-1$
			return url;
		}
		try {
			return new URL("jar:" + url.toExternalForm() + "!/"); //$NON-NLS-1$//$NON-NLS-2$
		} catch (MalformedURLException e) {
			throw Assert.fail(e);
		}
	}

	/**
	 * Resolves a given relative URI against a base URI directory. This operation is identical to that of java.net.URI except that the loader separates
	 * segments with '/' regardless of the runtime architecture.
	 *
	 * @param base the Base URI
	 * @param relative the relative URI
	 * @return URI with the new relative path added
	 *
	 * Example: resolve('jar:file://bundles/foo.jar!/', 'xsl') results in 'jar:file://bundles/foo.jar!/xsl/'
	 */
	public static URI resolve(URI base, String relative) {
		if (base.isOpaque()) {
			// An opaque URI such as "jar:file:/a.jar!/" has no path to resolve against. Its
			// scheme-specific part is resolved as a URI of its own and then the scheme is put back
			// in front.
			return URI.create(base.getScheme() + ":" + resolve(URI.create(base.getRawSchemeSpecificPart()), relative));
		}
		try {
			// normalize() removes "." and ".." segments from the joined path.
			return new URI(base.getScheme(), base.getUserInfo(), base.getHost(), base.getPort(),
					StringUtil.concat(base.getPath(), relative, "/"), base.getQuery(), //$NON-NLS-1$
					base.getFragment()).normalize();
		} catch (URISyntaxException e) {
			throw Assert.fail(e);
		}
	}

	/**
	 * get parent directory of the given URL. A URL ends always with /.
	 *
	 * e.g.
	 *
	 * http:/www.example.com/index.xsl -> http:/www.example.com/
	 *
	 * jar:file://bundles/foo.jar!/xsl/ -> jar:file://bundles/foo.jar!/
	 */
	public static URL toParentDirectory(URL url) {
		try {
			String str = url.toExternalForm();
			// remove last slash
			str = StringUtil.notEndWith(str, "/"); //$NON-NLS-1$

			// get last segment & remove it
			String parent = StringUtil.removeLastSegment(str, "/"); //$NON-NLS-1$
			return new URL(parent);
		} catch (MalformedURLException ex) {
			throw Assert.fail(ex);
		}
	}

	/** append string to URL. A URL must always end with /  */
	public static URL append(URL url, String str) {
		try {
			return new URL(StringUtil.concat(url.toExternalForm(), str, "/")); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw Assert.fail(e);
		}
	}
}
