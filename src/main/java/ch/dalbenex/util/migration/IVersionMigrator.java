package ch.dalbenex.util.migration;

/**
 * One step of a migration chain, from one source version to one target version.
 */
public interface IVersionMigrator<V, H> {

	V getSourceVersion();

	V getTargetVersion();

	/**
	 * Migrates the given object from the source version to the target version
	 * This operation should normally be stable, so this means if you migrate an object
	 * one day or another day it should always migrate to the same state
	 */
	H migrate(H objectHandle) throws MigrationException;
}
