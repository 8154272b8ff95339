/*
 * Builds the tree root/a.txt, root/sub/b.txt once on disk and once inside a jar. It then checks,
 * through each folder implementation and URL form, that checkTree sees the same names and
 * contents. The disk test goes on to relative names, moving and deleting. The jar test checks that
 * missing entries fail on read and that jar files reject writes.
 */
package ch.dalbenex.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.io.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTest {

  private static String read(IAsFile file) throws IOException {
    // The stream is closed by try-with-resources even when reading fails.
    try (InputStream contents = file.getContents()) {
      return new String(IOUtil.readToEnd(contents), StandardCharsets.UTF_8);
    }
  }

  private static List<String> names(Collection<? extends Object> items) {
    List<String> names = new ArrayList<>();
    for (Object item : items) {
      // Items must be IAsFile or IAsFolder; anything else fails the cast.
      names.add(item instanceof IAsFile ? ((IAsFile) item).getName() : ((IAsFolder) item).getName());
    }
    // Names are sorted so the assertions do not depend on listing order.
    Collections.sort(names);
    return names;
  }

  /** The tree: root/a.txt, root/sub/b.txt. */
  private static void checkTree(IAsFolder root) throws IOException {
    assertTrue(root.exists());
    assertEquals(List.of("a.txt"), names(root.getFiles()));
    assertEquals(List.of("sub"), names(root.getSubFolders()));
    assertEquals("A", read(root.getFile("a.txt")));
    IAsFolder sub = root.getSubFolder("sub");
    assertEquals("sub", sub.getName());
    assertEquals("B", read(sub.getFile("b.txt")));
    assertEquals(List.of("b.txt"), names(sub.getFiles()));
  }

  // C16
  @Test
  void foldersOfTheFileSystem(@TempDir Path temp) throws IOException {
    // The root path does not exist yet; getOrCreate provides it, and files are then written into
    // it.
    FolderAdapter root = FolderAdapter.getOrCreate(temp.resolve("root").toString());
    IAsFolder sub = root.getSubFolder("sub");
    // A handle to a missing subfolder can be obtained first and reports false until create is
    // called.
    assertFalse(sub.exists());
    sub.create();
    root.getFile("a.txt").write(new ByteArrayInputStream("A".getBytes(StandardCharsets.UTF_8)));
    try (OutputStream out = FileUtil.createAsFileOutputStream(sub.getFile("b.txt"))) {
      out.write("B".getBytes(StandardCharsets.UTF_8));
    }
    checkTree(root);
    // The same disk folder is reached by file URL, through both the factory and UrlFolderAdapter.
    checkTree(new FileFolderFactory().createFolder(temp.resolve("root").toUri().toURL()));
    checkTree(new UrlFolderAdapter(temp.resolve("root").toUri().toURL()));
    assertTrue(root.isSubFolder(sub));
    assertFalse(sub.isSubFolder(root));

    IAsFile b = sub.getFile("b.txt");
    assertEquals("sub" + File.separator + "b.txt", b.getRelativeName(root));
    File besideRoot = temp.resolve("rootX").resolve("x.txt").toFile();
    // The path of rootX begins with root's path text but lies outside root, so the full absolute
    // path is returned instead of a relative one.
    assertEquals(besideRoot.getAbsolutePath(), new FileAdapter(besideRoot).getRelativeName(root));
    assertEquals(sub, b.getFolder());
    IAsFile moved = root.getFile("c.txt");
    // After the move the source no longer exists and the target holds its contents.
    b.move(moved);
    assertFalse(b.exists());
    assertEquals("B", read(moved));
    assertFalse(FileUtil.isEmpty(moved));
    // Moving onto an existing file fails with IOException.
    assertThrows(IOException.class, () -> moved.move(root.getFile("a.txt")));
    // Delete removes root although it still holds a.txt, c.txt and sub.
    root.delete();
    assertFalse(root.exists());
  }

  // C17
  @Test
  void foldersInsideAJar(@TempDir Path temp) throws IOException {
    File jar = temp.resolve("tree.jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      // Directory entries end in '/' and are written with no data; null marks them.
      for (String[] entry : new String[][] { { "root/", null }, { "root/a.txt", "A" }, { "root/sub/", null }, { "root/sub/b.txt", "B" } }) {
        out.putNextEntry(new JarEntry(entry[0]));
        if (entry[1] != null) {
          out.write(entry[1].getBytes(StandardCharsets.UTF_8));
        }
        out.closeEntry();
      }
    }
    JarFolderAdapter root = new JarFolderAdapter(jar, "root");
    checkTree(root);
    // The jar URL form is "jar:" + file URL + "!/root/".
    URL jarUrl = new URL("jar:" + jar.toURI().toURL() + "!/root/");
    checkTree(new JarFolderFactory().createFolder(jarUrl));
    checkTree(new UrlFolderAdapter(jarUrl));
    // The folder path here begins with a slash, unlike the "root" given to JarFolderAdapter.
    checkTree(UrlFolderAdapter.createFromFolderInJar(jar.toURI().toURL(), "/root"));

    IAsFile b = root.getSubFolder("sub").getFile("b.txt");
    assertTrue(b.exists());
    assertFalse(root.getFile("missing.txt").exists());
    // A missing entry reports false for exists, and reading it throws IOException.
    assertThrows(IOException.class, () -> root.getFile("missing.txt").getContents());
    assertEquals("sub/b.txt", b.getRelativeName(root));
    assertEquals(root.getSubFolder("sub"), b.getFolder());
    assertTrue(root.isSubFolder(root.getSubFolder("sub")));
    assertFalse(root.getSubFolder("missing").exists());
    assertFalse(b.isModifiable());
    // Jar files are not modifiable, and writing even empty content throws IOException.
    assertThrows(IOException.class, () -> b.write(new ByteArrayInputStream(new byte[0])));
    // A file's URL resolves back to a readable file through UrlFolderAdapter.getFile.
    assertEquals("B", read(UrlFolderAdapter.getFile(b.getUrl())));
  }
}
