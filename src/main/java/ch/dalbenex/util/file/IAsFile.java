/*
 * Describes a file that can report metadata, read and write its content, adapt to other types, and
 * be moved or touched. getAdapter, getUrl and getCharset may return null.
 */
package ch.dalbenex.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.CheckForNull;

public interface IAsFile {

	// ---------- meta data ----------

	public String getName();

	/**
	 * FileAdapter returns a '/'-separated path relative to the folder, or the absolute path when
	 * the folder is not backed by a File.
	 */
	public String getRelativeName(IAsFolder folder);

	public boolean exists();

	public boolean isModifiable();

	// ---------- data access ----------

	public void write(InputStream contents) throws IOException;

	public void delete() throws IOException;

	public InputStream getContents() throws IOException;

	@CheckForNull
	public <T> T getAdapter(Class<T> klass);

	// ---------- others ----------

	@CheckForNull
	public URL getUrl();

	@CheckForNull
	public String getCharset();

	public long getLastModified();

	public void setCharset(String inputEncoding) throws IOException;

	public IAsFolder getFolder();

	public void move(IAsFile dstFile) throws IOException;

	public void touch() throws IOException;
}
