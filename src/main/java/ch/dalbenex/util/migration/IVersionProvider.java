package ch.dalbenex.util.migration;

import javax.annotation.CheckForNull;

/**
 * Reads the version stored in an object; MigrationList treats null as the first version.
 */
public interface IVersionProvider<V, H> {

	/**
	 * @return null if no version available
	 */
	@CheckForNull
	V getVersion(H objectHandle) throws MigrationException;
}
