/*
 * Creates a FolderAdapter for URLs of the "file" protocol, turning the URL into a File through
 * URLUtil.
 */
package ch.dalbenex.util.file;

import ch.dalbenex.util.io.URLUtil;

import java.net.URL;

public class FileFolderFactory implements IAsFolderFactory {

	@Override
	public IAsFolder createFolder(URL url) {
		return new FolderAdapter(URLUtil.getFile(url));
	}

	@Override
	public String getSupportedProtocol() {
		return "file";
	}
}
