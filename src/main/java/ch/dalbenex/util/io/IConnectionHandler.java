/*
 * Abstraction for opening a URLConnection to a URL.
 */
package ch.dalbenex.util.io;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public interface IConnectionHandler {

    URLConnection connectToUrl(URL url) throws IOException;
}
