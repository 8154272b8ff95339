/*
 * Implements IAsFolder over a java.io.File directory. Child files and folders are wrapped in
 * FileAdapter and FolderAdapter, getAdapter exposes the wrapped File, and equality follows that
 * File and the class. getOrCreate makes the directory on disk before wrapping it, while the
 * constructor only wraps the path. Deletion is recursive through FileUtil, and charset calls do
 * nothing.
 */
package ch.dalbenex.util.file;

import ch.dalbenex.util.Assert;
import ch.dalbenex.util.ObjectUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

public class FolderAdapter implements IAsFolder {

	private final File fFolder;

	public static FolderAdapter getOrCreate(String path) {
		final File folder = createFolder(path);
		return new FolderAdapter(folder);
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	private static File createFolder(String path) {
		File folder = new File(path);
		// Passes when the path is missing or already a directory; an existing regular file fails
		// because exists() is true but isDirectory() is false.
		Assert.assertTrue("Not a folder: " + folder, folder.exists() == folder.isDirectory());
		// The result is ignored because mkdirs returns false both for an existing folder and on
		// failure; the exists check below tells these apart.
		folder.mkdirs();
		Assert.assertTrue("Could not create folder " + folder, folder.exists());
		return folder;
	}

	public FolderAdapter(File folder) {
		fFolder = folder;
	}

	@Override
	public void create() throws IOException {
		// Returns early because mkdirs returns false for an existing folder, which would otherwise
		// become an IOException.
		if (exists()) {
			return;
		}
		boolean succ = fFolder.mkdirs();
		if (!succ) {
			throw new IOException("Could not create folder " + fFolder);
		}
	}

	@Override
	public boolean exists() {
		if (fFolder.exists() && fFolder.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IAsFolder getSubFolder(String path) {
		// The path resolves below this folder, and a leading '/' is rejected.
		Assert.assertFalse("mustn't start with '/'", path.startsWith("/"));
		return new FolderAdapter(new File(fFolder, path));
	}

	@Override
	public boolean isSubFolder(IAsFolder folder) {
		// Only a FolderAdapter can be checked; any other IAsFolder gives false.
		FolderAdapter folderAdapter = ObjectUtil.castOrNull(folder, FolderAdapter.class);
		if (folderAdapter == null) {
			return false;
		}

		// Tests whether the argument lies below this folder, not the reverse.
		return FileUtil.isSubFolder(fFolder, folderAdapter.fFolder);
	}

	@Override
	public void delete() {
		// A missing folder is a no-op; an IOException during deletion goes to Assert.fail, and its
		// result is thrown.
		if (!exists()) {
			return;
		}
		try {
			FileUtil.deleteRecursive(fFolder);
		} catch (IOException e) {
			throw Assert.fail(e);
		}
	}

	@Override
	@CheckForNull
	public <T> T getAdapter(Class<T> klass) {
		if (!klass.isAssignableFrom(File.class)) {
			return null;
		}
		@SuppressWarnings("unchecked")
		T file = (T) fFolder;
		return file;
	}

	@Override
	public Collection<IAsFile> getFiles() {
		final File[] children = fFolder.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read; that case
		// yields an empty list.
		if (children == null) {
			return Collections.emptyList();
		}

		List<IAsFile> result = new ArrayList<>(children.length);
		for (File child : children) {
			// Keeps only regular files, since getSubFolders lists directories.
			if (child.isFile()) {
				result.add(new FileAdapter(child));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return fFolder.toString();
	}

	@Override
	public IAsFile getFile(String name) {
		Assert.assertFalse("must not start with '/'", name.startsWith("/"));
		return new FileAdapter(new File(fFolder, name));
	}

	@Override
	public void setCharset(String encoding) {
		// charset is not kept for plain folders
	}

	@Override
	@CheckForNull
	public String getCharset() {
		// charset is not kept for plain folders
		return null;
	}

	@Override
	public String getName() {
		return fFolder.getName();
	}

	@Override
	public Collection<IAsFolder> getSubFolders() {
		final File[] children = fFolder.listFiles();
		if (children == null) {
			return Collections.emptyList();
		}

		List<IAsFolder> result = new ArrayList<>(children.length);
		for (File child : children) {
			if (child.isDirectory()) {
				result.add(new FolderAdapter(child));
			}
		}
		return result;
	}

	@Override
	@CheckForNull
	public URL getUrl() {
		try {
			return fFolder.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public int hashCode() {
		// Mixes in the class hash, matching equals, which also requires the same class.
		return getClass().hashCode() + fFolder.hashCode();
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
		FolderAdapter other = (FolderAdapter) obj;
		if (!fFolder.equals(other.fFolder)) {
			return false;
		}
		return true;
	}
}
