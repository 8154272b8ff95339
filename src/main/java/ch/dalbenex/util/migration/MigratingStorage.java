/*
 * Loads and saves objects through an IStorage while bringing them to the latest version of the
 * given migration list. loadAndMigrate writes a migrated object back to the storage, so an older
 * stored object is upgraded once; load migrates without saving, and save migrates before writing.
 */
package ch.dalbenex.util.migration;

public class MigratingStorage<V, H> {

	private final IMigrationList<V, H> fMigrationList;

	public MigratingStorage(final IMigrationList<V, H> aMigrationList) {

		fMigrationList = aMigrationList;
	}

	public final H loadAndMigrate(final IStorage<H> aBaseStorage) throws MigrationException {

		final H objectToLoad = aBaseStorage.load();
		if (isInLatestVersion(objectToLoad)) {

			// no migration was necessary
			return objectToLoad;
		}

		final H objectInLatestVersion = fMigrationList.migrate(objectToLoad);
		aBaseStorage.save(objectInLatestVersion);
		return objectInLatestVersion;
	}

	public final H load(final H objectToLoad) throws MigrationException {

		if (isInLatestVersion(objectToLoad)) {

			return objectToLoad;
		}
		else {

			return fMigrationList.migrate(objectToLoad);
		}
	}

	private boolean isInLatestVersion(final H object) throws MigrationException {

		// A missing version gives null, which compares unequal, so such an object is migrated
		// starting from the first version.
		return fMigrationList.getLatestVersion().equals(fMigrationList.getVersionProvider().getVersion(object));
	}

	public void save(final IStorage<H> aBaseStorage, final H objectToSave) throws MigrationException {

		aBaseStorage.save(fMigrationList.migrate(objectToSave));
	}
}
