/*
 * Checks the class dependency analysis: the directly required classes of a class are expected as
 * slash-separated internal names and include the classes, exceptions and annotations it uses, but
 * not unrelated classes. The full set is expected to reach java/lang classes, and an unknown class
 * name should give IOException.
 */
package ch.dalbenex.util.bytecode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ClassDependencyAnalyzerTest {

  // C21
  @Test
  void listsTheClassesAClassUses() throws IOException {
    Set<String> direct = ClassDependencyAnalyzer.getDirectlyRequiredClasses("ch.dalbenex.util.ServiceRepository");
    // The message argument prints the whole set if this check fails.
    assertTrue(direct.contains("ch/dalbenex/util/collection/CollectionUtil"), direct.toString());
    assertTrue(direct.contains("ch/dalbenex/util/collection/persistent/IPersistentMultiMapUnOrdered"));
    assertTrue(direct.contains("java/util/NoSuchElementException"));
    assertTrue(direct.contains("net/jcip/annotations/ThreadSafe"));
    assertFalse(direct.contains("ch/dalbenex/util/collection/tree/AvlTreeMap"));
    assertTrue(ClassDependencyAnalyzer.getDirectlyRequiredClasses("ch.dalbenex.util.file.IAsFolderFactory")
        .containsAll(Set.of("java/lang/String", "java/net/URL", "ch/dalbenex/util/file/IAsFolder")));

    Set<String> all = ClassDependencyAnalyzer.getRequiredClasses("ch.dalbenex.util.Range");
    assertTrue(all.contains("java/lang/Object"));
    assertTrue(all.contains("java/lang/String"));
    assertThrows(IOException.class, () -> ClassDependencyAnalyzer.getDirectlyRequiredClasses("no.such.Clazz"));
  }
}
