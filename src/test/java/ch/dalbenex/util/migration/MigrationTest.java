/*
 * Checks that a chain of one-step migrators brings an XML document from an old version to the
 * current one, and that chains with gaps are refused. The version is read from a version element
 * in the document through XMLDocumentVersionProvider, here parsed with Integer.valueOf. Each
 * RenamingMigrator renames the data element and writes its target version back, so the provider
 * sees the new version after each step. MigratingStorage loads through an IStorage, migrates with
 * a MigrationList and saves the result.
 */
package ch.dalbenex.util.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

class MigrationTest {

  /** Renames the data element and raises the version, in place. */
  static class RenamingMigrator extends AbstractVersionMigrator<Integer, Document> {
    private final String fFrom;
    private final String fTo;

    RenamingMigrator(int source, String from, String to) {
      // Each migrator spans exactly one version, so a chain from 1 to 3 needs one starting at 1
      // and one at 2.
      super(source, source + 1);
      fFrom = from;
      fTo = to;
    }

    @Override
    public Document migrate(Document document) {
      // Changes the document in place and returns the same object, so the migrated result is the
      // loaded document itself.
      document.getRootElement().getChild(fFrom).setName(fTo);
      // Writing the target version into the attribute lets the next step, and the final check,
      // read the raised version.
      document.getRootElement().getChild(XMLDocumentVersionProvider.XML_VERSION_ELEMENT)
          .setAttribute(XMLDocumentVersionProvider.XML_VERSION_ATTRIBUTE, String.valueOf(getTargetVersion()));
      return document;
    }
  }

  private static Document document(String version, String dataName) {
    Element root = new Element("root");
    Element format = new Element(XMLDocumentVersionProvider.XML_VERSION_ELEMENT);
    // With a null version the format element gets no attribute, which makes the document
    // unversioned.
    root.addContent(version == null ? format : format.setAttribute("version", version));
    root.addContent(new Element(dataName).setText("x"));
    return new Document(root);
  }

  // C20
  @Test
  void migratesAVersionedDocumentAcrossTwoVersions() throws MigrationException {
    XMLDocumentVersionProvider<Integer> versions = new XMLDocumentVersionProvider<>(Integer::valueOf);
    // Given in reverse order, 2→3 before 1→2; the list must still apply 1→2 first.
    List<IVersionMigrator<Integer, Document>> migrators = Arrays.asList(new RenamingMigrator(2, "mid", "new"), new RenamingMigrator(1, "old", "mid"));
    // 3 is the current version; the first version reported is the lowest source among the
    // migrators, 1.
    MigrationList<Integer, Document> list = MigrationList.create(versions, 3, migrators);
    assertEquals(1, list.getFirstVersion());

    List<Document> saved = new ArrayList<>();
    IStorage<Document> storage = new IStorage<Document>() {
      @Override
      public Document load() {
        return document("1", "old");
      }

      @Override
      public void save(Document document) {
        saved.add(document);
      }
    };
    // Loads version 1, runs 1→2 (old to mid) and then 2→3 (mid to new), and saves the migrated
    // document exactly once.
    Document migrated = new MigratingStorage<>(list).loadAndMigrate(storage);
    assertEquals("x", migrated.getRootElement().getChildText("new"));
    assertEquals(3, versions.getVersion(migrated));
    assertEquals(List.of(migrated), saved);

    Document latest = document("3", "new");
    // A document already at version 3 comes back as the same object.
    assertSame(latest, new MigratingStorage<>(list).load(latest));
    Document unversioned = document(null, "old");
    assertNull(versions.getVersion(unversioned));
    // With no version attribute the provider yields null, yet migrate runs the whole chain,
    // renaming old to new.
    assertEquals("x", list.migrate(unversioned).getRootElement().getChildText("new"));
  }

  @Test
  void brokenChainsAreRefused() {
    XMLDocumentVersionProvider<Integer> versions = new XMLDocumentVersionProvider<>(Integer::valueOf);
    // Current version 3 with only a 1→2 migrator leaves 2→3 uncovered.
    assertThrows(IllegalArgumentException.class,
        () -> MigrationList.create(versions, 3, Arrays.asList(new RenamingMigrator(1, "old", "mid"))));
    // The first version is given as 1 and the current as 3, but only 2→3 exists, so 1→2 is
    // missing.
    assertThrows(IllegalArgumentException.class,
        () -> MigrationList.create(versions, 1, 3, Arrays.asList(new RenamingMigrator(2, "mid", "new"))));
    MigrationList<Integer, Document> list = MigrationList.create(versions, 2, 3, Arrays.asList(new RenamingMigrator(2, "mid", "new")));
    // The chain from 2 to 3 is valid, but a document at version 1 lies before its start, which
    // migrate reports with IllegalStateException rather than the IllegalArgumentException used at
    // creation.
    assertThrows(IllegalStateException.class, () -> list.migrate(document("1", "old")));
  }
}
