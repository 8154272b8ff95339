/*
 * Static helpers for IAsFile and java.io.File: an in-memory stream that writes an IAsFile on
 * close, an emptiness check, an ancestor test and recursive deletion.
 */
package ch.dalbenex.util.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

public class FileUtil {

	private FileUtil() {
		// empty on purpose
	}

	public static OutputStream createAsFileOutputStream(final IAsFile file) {
		// Bytes stay in memory until close; each call to close writes the whole buffer to the file
		// again.
		OutputStream capturingStream = new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				super.close();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(this.buf, 0, this.count);
				file.write(inputStream);
			}
		};
		return capturingStream;
	}

	public static boolean isEmpty(IAsFile file) throws IOException, UnsupportedEncodingException {
		try (InputStream contents = file.getContents();
			 InputStreamReader stream = new InputStreamReader(contents, "UTF-8")) {
			// Reads one character decoded as UTF-8; -1 means there was no data.
			return stream.read() == -1;
		}
	}

	public static boolean isSubFolder(File folder, File subFolder) {
		// Starts at the parent, so a folder is not its own subfolder; paths are compared as given,
		// without resolving them.
		File parent = subFolder.getParentFile();
		while (parent != null) {
			if (parent.equals(folder)) {
				return true;
			}
			parent = parent.getParentFile();
		}
		return false;
	}

	public static void deleteRecursive(File file) throws IOException {

		if (!file.exists()) {
			return;
		}
		//recursive deletion of sub-resources
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursive(child);
			}
		}
		//delete empty folder
		Files.delete(file.toPath());
	}
}
