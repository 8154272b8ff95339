/*
 * Loads an object handle and saves one back; MigratingStorage uses it to write migrated objects.
 */
package ch.dalbenex.util.migration;

public interface IStorage<H> {

	H load();

	void save(H objectToSave);
}
