/*
 * Creates folders from URLs of the one protocol it reports as supported.
 */
package ch.dalbenex.util.file;

import java.net.URL;

public interface IAsFolderFactory {

	public IAsFolder createFolder(URL url);

	public String getSupportedProtocol();
}
