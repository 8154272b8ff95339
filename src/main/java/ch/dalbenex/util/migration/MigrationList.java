/*
 * Builds a chain of version migrators, keyed by source version, that leads each known version to
 * one latest version, and walks that chain to migrate an object. While adding, each migrator must
 * target the latest version or a source version added before it, which keeps the chain free of
 * cycles and makes the migrators order-dependent, newest first. Without an explicit first version
 * the migrators must form one straight line, and the oldest source becomes the first version.
 */
package ch.dalbenex.util.migration;

import ch.dalbenex.util.collection.HashMap;
import ch.dalbenex.util.collection.IMap;

import javax.annotation.CheckForNull;

public class MigrationList<V, H> implements IMigrationList<V, H> {

	private final IVersionProvider<V, H> fVersionProvider;

	private final IMap<V, IVersionMigrator<V, H>> fVersionMigrators;

	private final V fFirstVersion;

	private final V fLatestVersion;

	private MigrationList(final IVersionProvider<V, H> aVersionProvider, @CheckForNull final V firstVersion, final V latestVersion, final Iterable<IVersionMigrator<V, H>> migrators) {

		fVersionProvider = aVersionProvider;
		fVersionMigrators = new HashMap<>();
		fLatestVersion = latestVersion;

		// Example without a first version: latest 3 with migrators 2 to 3, then 1 to 2, gives
		// first version 1; listing 1 to 2 first fails, since its target 2 differs from the current
		// first version 3.
		if (firstVersion == null) {

			fFirstVersion = addMigrators(migrators, fLatestVersion);
		}
		else {

			addMigratorsLeadingToLatest(migrators, fLatestVersion);
			// An explicit first version must be the latest one or have its own migrator, otherwise
			// objects without a version could not be migrated.
			if (!firstVersion.equals(fLatestVersion) && !fVersionMigrators.containsKey(firstVersion)) {

				throw new IllegalArgumentException("missing migration from first version to latest version");
			}

			fFirstVersion = firstVersion;
		}
	}

	private void addMigratorsLeadingToLatest(final Iterable<IVersionMigrator<V, H>> migrators, final V latestVersion) {

		for (final IVersionMigrator<V, H> migrator : migrators) {

			final V migratorSourceVersion = migrator.getSourceVersion();
			// A source equal to the latest version would make the latest version itself
			// migratable, and a repeated source would overwrite an entry of the chain.
			if (fVersionMigrators.containsKey(migratorSourceVersion) || migratorSourceVersion.equals(latestVersion)) {

				throw new IllegalArgumentException("there is already a migrator for this sourceVersion");
			}

			final V migratorTargetVersion = migrator.getTargetVersion();
			// Unlike addMigrators, branches are allowed here: 1 to 3 and 2 to 3 may both be added,
			// and then 0 to 2, since 2 is already a key.
			if (!latestVersion.equals(migratorTargetVersion) && !fVersionMigrators.containsKey(migratorTargetVersion)) {

				throw new IllegalArgumentException("wrong targetVersion, adding this migrator will break the migration chain");
			}

			fVersionMigrators.put(migratorSourceVersion, migrator);
		}
	}

	private V addMigrators(final Iterable<IVersionMigrator<V, H>> migrators, final V latestVersion) {

		V firstVersion = latestVersion;
		for (final IVersionMigrator<V, H> migrator : migrators) {

			final V migratorSourceVersion = migrator.getSourceVersion();
			if (fVersionMigrators.containsKey(migratorSourceVersion) || migratorSourceVersion.equals(latestVersion)) {

				throw new IllegalArgumentException("there is already a migrator for this sourceVersion");
			}

			final V migratorTargetVersion = migrator.getTargetVersion();
			if (!firstVersion.equals(migratorTargetVersion)) {

				throw new IllegalArgumentException("wrong targetVersion, adding this migrator will break the migration chain");
			}

			fVersionMigrators.put(migratorSourceVersion, migrator);
			firstVersion = migratorSourceVersion;
		}

		return firstVersion;
	}

	public static <V, H> MigrationList<V, H> create(final IVersionProvider<V, H> aVersionProvider, final V firstVersion, final V latestVersion, final Iterable<IVersionMigrator<V, H>> migrators) {

		return new MigrationList<>(aVersionProvider, firstVersion, latestVersion, migrators);
	}

	public static <V, H> MigrationList<V, H> create(final IVersionProvider<V, H> aVersionProvider, final V latestVersion, final Iterable<IVersionMigrator<V, H>> migrators) {

		return new MigrationList<>(aVersionProvider, null, latestVersion, migrators);
	}

	@Override
	public final V getFirstVersion() {

		return fFirstVersion;
	}

	@Override
	public final V getLatestVersion() {

		return fLatestVersion;
	}

	@Override
	public final IVersionProvider<V, H> getVersionProvider() {

		return fVersionProvider;
	}

	@Override
	public H migrate(final H objectHandle) throws MigrationException {

		V version = fVersionProvider.getVersion(objectHandle);
		// An object with no version is treated as being at the first version.
		if (version == null) {

			version = getFirstVersion();
		}

		H targetObjectHandle = objectHandle;
		final V latestVersion = getLatestVersion();
		while (!version.equals(latestVersion)) {

			final IVersionMigrator<V, H> versionMigrator = fVersionMigrators.get(version);
			// Reached when the object reports a version that is neither the latest one nor a key
			// of the chain.
			if (versionMigrator == null) {

				throw new IllegalStateException(createMessage(objectHandle, version, latestVersion));
			}

			targetObjectHandle = versionMigrator.migrate(targetObjectHandle);
			version = versionMigrator.getTargetVersion();
		}

		return targetObjectHandle;
	}

	private String createMessage(final H objectHandle, final V version, final V latestVersion) {

		final StringBuilder buffer = new StringBuilder("missing version migrator from version ");
		buffer.append(version.toString()).append(" to ").append(latestVersion.toString()).append(" for ").append(objectHandle.getClass().getCanonicalName());

		return buffer.toString();
	}
}
