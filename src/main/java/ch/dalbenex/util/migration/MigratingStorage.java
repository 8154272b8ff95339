package ch.dalbenex.util.migration;

public class MigratingStorage<V, H> {

	private final IMigrationList<V, H> fMigrationList;

	public MigratingStorage(final IMigrationList<V, H> aVersionMigrator) {

		fMigrationList = aVersionMigrator;
	}

	public final H loadAndMigrate(final IStorage<H> aBaseStorage) throws MigrationException {

		final H objectToLoad = aBaseStorage.load();
		final V version = fMigrationList.getVersionProvider().getVersion(objectToLoad);
		final H objectInLatestVersion = load(objectToLoad);
		if (fMigrationList.getLatestVersion().equals(version)) {

			// no migration was necessary
			return objectToLoad;
		}

		aBaseStorage.save(objectInLatestVersion);
		return objectInLatestVersion;
	}

	public final H load(final H objectToLoad) throws MigrationException {

		final V version = fMigrationList.getVersionProvider().getVersion(objectToLoad);
		if (fMigrationList.getLatestVersion().equals(version)) {

			return objectToLoad;
		}
		else {

			final H objectInLatestVersion = fMigrationList.migrate(objectToLoad);
			return objectInLatestVersion;
		}
	}

	public void save(final IStorage<H> aBaseStorage, final H objectToSave) throws MigrationException {

		aBaseStorage.save(fMigrationList.migrate(objectToSave));
	}
}
