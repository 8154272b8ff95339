/*
 * Describes a folder that hands out child files and subfolders by name, and can be created,
 * listed, deleted and adapted to other types such as java.io.File.
 */
package ch.dalbenex.util.file;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import javax.annotation.CheckForNull;

public interface IAsFolder {

	public IAsFile getFile(String name);

	public IAsFolder getSubFolder(String name);

	/**
	 * In FolderAdapter, this is true when the argument lies below this folder.
	 */
	public boolean isSubFolder(IAsFolder folder);

	public void create() throws IOException;

	public boolean exists();

	public String getName();
	
	public Collection<IAsFile> getFiles() throws IOException;

	public Collection<? extends IAsFolder> getSubFolders() throws IOException;

	@CheckForNull
	public <T> T getAdapter(Class<T> klass);

	public void delete() throws IOException;

	public void setCharset(String encoding);

	@CheckForNull
	public String getCharset();

	@CheckForNull
	public URL getUrl();
}
