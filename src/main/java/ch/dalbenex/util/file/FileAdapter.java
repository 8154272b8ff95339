/*
 * Implements IAsFile over a java.io.File. Reads and writes go straight to disk, getAdapter exposes
 * the wrapped File, and equality, hashing and toString follow that File. Where File reports
 * failure with a false result, delete, touch and move turn it into an IOException. Charset calls
 * are ignored, and getFolder and getRelativeName bridge to folders.
 */
package ch.dalbenex.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.CheckForNull;

public class FileAdapter implements IAsFile {

	private final File fFile;

	public FileAdapter(File file) {
		fFile = file;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	@Override
	public void write(InputStream contents) throws IOException {
		// The boolean result is ignored because the stream below opens the file either way and
		// truncates an existing one.
		fFile.createNewFile();
		FileOutputStream out = new FileOutputStream(fFile); //NOSONAR
		try {
			int c;
			// Copies byte by byte until read returns -1; the input stream is left open and only
			// the output is closed.
			while ((c = contents.read()) != -1) {
				out.write(c);
			}
			out.flush();
		} finally {
			// Closing in finally frees the file handle even when reading the input throws.
			out.close();
		}
	}

	@Override
	public void delete() throws IOException {
		boolean succ = fFile.delete();
		if (!succ) {
			throw new IOException("Could not delete file " + fFile);
		}
	}

	@Override
	public boolean exists() {
		// Directories return false, so a path that exists as a folder does not count as a file.
		if (fFile.exists() && fFile.isFile()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	@CheckForNull
	public <T> T getAdapter(Class<T> klass) {
		// Works for File and any supertype, since the wrapped File is assignable to them; for
		// example, getAdapter(Object.class) also returns the File.
		if (!klass.isAssignableFrom(File.class)) {
			return null;
		}
		@SuppressWarnings("unchecked")
		T file = (T) fFile;
		return file;
	}

	@Override
	public InputStream getContents() throws FileNotFoundException {
		return new FileInputStream(fFile);
	}

	@Override
	public String getName() {
		return fFile.getName();
	}

	@Override
	public int hashCode() {
		return fFile.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FileAdapter other = (FileAdapter) obj;
		return fFile.equals(other.fFile);
	}

	@Override
	public String toString() {
		return fFile.toString();
	}

	@Override
	public long getLastModified() {
		return fFile.lastModified();
	}

	@Override
	public void touch() throws IOException {
		boolean successful = fFile.setLastModified(System.currentTimeMillis());
		if (!successful) {
			throw new IOException("setting lastModified-timestamp failed");
		}
	}

	@Override
	public void setCharset(String inputEncoding) {
		// charset is not kept for plain files
	}

	@Override
	@CheckForNull
	public String getCharset() {
		// charset is not kept for plain files
		return null;
	}

	@Override
	public IAsFolder getFolder() {
		// For a bare name such as a.txt, getParentFile() is null, and that null is what gets
		// wrapped.
		return new FolderAdapter(fFile.getParentFile());
	}

	@Override
	public boolean isModifiable() {
		return fFile.canWrite();
	}

	@Override
	public URL getUrl() {
		try {
			return fFile.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public void move(IAsFile dstFile) throws IOException {
		// The destination must be backed by a File and must not exist yet.
		File dst = dstFile.getAdapter(File.class);
		if (dst == null) {
			throw new IOException("Destination " + dstFile + " is not adaptable to " + File.class.getName() + "!");
		}
		if (dst.exists()) {
			throw new IOException("Cannot move file " + fFile + " to " + dst + ", destination file already exists!");
		}

		// renameTo reports failure only as false, which is turned into an IOException here.
		boolean succ = fFile.renameTo(dst);
		if (!succ) {
			throw new IOException("I/O Exception while attempting to move file" + fFile);
		}
	}

	@Override
	public String getRelativeName(IAsFolder folder) {
		String filePath = fFile.getAbsolutePath();

		File javaFolder = folder.getAdapter(File.class);
		if (javaFolder == null) {
			return filePath;
		}

		String folderPath = javaFolder.getAbsolutePath();
		// The prefix is stripped only when a separator follows, so folder /a does not match /ab/c;
		// /a/b/c.txt inside /a gives b/c.txt, and otherwise the absolute path stays.
		if (filePath.startsWith(folderPath + File.separator)) {
			filePath = filePath.substring(folderPath.length() + 1);
		}

		// Separators become '/' so the name reads the same on every platform.
		return filePath.replace(File.separatorChar, '/');
	}
}
