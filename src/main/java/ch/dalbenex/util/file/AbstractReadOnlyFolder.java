/*
 * Base for read-only folders: create, delete and setCharset all end in Assert.fail, and getAdapter
 * returns null for every class.
 */
package ch.dalbenex.util.file;

import ch.dalbenex.util.Assert;

import javax.annotation.CheckForNull;

public abstract class AbstractReadOnlyFolder implements IAsFolder {

	private static final String NOT_SUPPORTED = "Operation not supported on read-only folders!";

	private static void notSupported() {
		Assert.fail(NOT_SUPPORTED);
	}

	@Override
	public void create() {
		notSupported();
	}

	@Override
	public void delete() {
		notSupported();
	}

	@Override
	@CheckForNull
	public <T> T getAdapter(Class<T> klass) {
		// No adaptation is offered for any requested type.
		return null;
	}

	@Override
	public void setCharset(String encoding) {
		notSupported();
	}
}
