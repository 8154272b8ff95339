package ch.dalbenex.util.migration;

/**
 * A chain of migrators leading from the first version to the latest version.
 */
public interface IMigrationList<V, H> {

	V getFirstVersion();

	V getLatestVersion();

	IVersionProvider<V, H> getVersionProvider();

	/**
	 * Migrates the given object to the latest version
	 * This operation should normally be stable, so this means if you migrate an object
	 * one day or another day it should always migrate to the same state
	 */
	H migrate(H objectHandle) throws MigrationException;
}
