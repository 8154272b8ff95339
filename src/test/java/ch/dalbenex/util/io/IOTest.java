/*
 * Covers three groups of helpers: object-to-text serialization, stream copying and conversion, and
 * URL utilities. The serialization test swaps in a quiet log handler while it feeds corrupted
 * text, and restores the previous handler in finally. The stream test traces bytes through
 * counting, watching, encoding and decoding wrappers. The last test builds jar, file and http URLs
 * and checks conversion and resolution.
 */
package ch.dalbenex.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.Range;
import ch.dalbenex.util.log.ILogHandler;
import ch.dalbenex.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class IOTest {

  // C13
  @Test
  void objectsTravelAsText() {
    // A list holding a Range and a String must decode to an equal list.
    String text = IOUtil.objectToString(new ArrayList<>(Arrays.asList(new Range(1, 2), "x")));
    assertEquals(Arrays.asList(new Range(1, 2), "x"), IOUtil.stringToObject(text, getClass().getClassLoader()));
    // Null encodes to text that decodes back to null.
    assertNull(IOUtil.stringToObject(IOUtil.objectToString(null), getClass().getClassLoader()));

    // setLogHandler returns the previous handler, which finally restores so later tests see the
    // original one; the replacement discards messages and rethrows from fail.
    ILogHandler old = Logger.instance().setLogHandler(new ILogHandler() {
      @Override public void fail(ch.dalbenex.util.AssertionFailure e) { throw e; }
      @Override public void logError(String m) { }
      @Override public void logError(Throwable t) { }
      @Override public void logWarning(String m) { }
      @Override public void logWarning(Throwable t) { }
      @Override public void logInfo(String m) { }
      @Override public void logInfo(Throwable t) { }
      @Override public boolean inDebugMode() { return false; }
    });
    try {
      // Text missing its last character and text with its first four characters replaced both
      // decode to null instead of throwing.
      assertNull(IOUtil.stringToObject(text.substring(0, text.length() - 1), getClass().getClassLoader()));
      assertNull(IOUtil.stringToObject("AAAA" + text.substring(4), getClass().getClassLoader()));
    } finally {
      Logger.instance().setLogHandler(old);
    }
  }

  // C14
  @Test
  void streamHelpers() throws IOException {
    byte[] data = new byte[25_000];
    for (int i = 0; i < data.length; i++) {
      // The cast wraps every 256 bytes, so the data cycles through all byte values.
      data[i] = (byte) i;
    }
    CountingInputStream counting = new CountingInputStream(new ByteArrayInputStream(data));
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // WatchedStream records whether anything was written through it.
    WatchedStream watched = new WatchedStream(copy);
    assertFalse(watched.isWritten());
    IOUtil.copyInputStreamToOutputStream(counting, watched);
    assertTrue(watched.isWritten());
    // The counting stream must have seen every byte that the copy moved.
    assertEquals(data.length, counting.getNumberOfBytesRead());
    assertArrayEquals(data, copy.toByteArray());
    // A one-element array is used because the anonymous class can only capture effectively final
    // locals.
    boolean[] wrappedClosed = { false };
    new CountingInputStream(new ByteArrayInputStream(data) {
      @Override
      public void close() {
        wrappedClosed[0] = true;
      }
    }).close();
    // Closing the counting stream closes the stream it wraps.
    assertTrue(wrappedClosed[0]);

    assertTrue(IOUtil.hasSameContents(new ByteArrayInputStream(data), new ByteArrayInputStream(copy.toByteArray())));
    // Only the last byte differs, so the comparison must read to the end to notice.
    data[data.length - 1]++;
    assertFalse(IOUtil.hasSameContents(new ByteArrayInputStream(data), new ByteArrayInputStream(copy.toByteArray())));
    // Inputs of different lengths compare unequal.
    assertFalse(IOUtil.hasSameContents(new ByteArrayInputStream(data), new ByteArrayInputStream(new byte[3])));

    // long enough that encoded characters wait after the byte buffer overflowed
    String text = "Grüße, 世界".repeat(1400);
    byte[] utf8 = IOUtil.readToEnd(new ReaderInputStream(new StringReader(text), StandardCharsets.UTF_8));
    // The encoded bytes must match String.getBytes for the same charset, including the multi-byte
    // characters.
    assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), utf8);
    // a lone high surrogate at the end cannot be encoded: an error, not an endless loop
    assertThrows(CharacterCodingException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10),
        () -> IOUtil.readToEnd(new ReaderInputStream(new StringReader("a\uD800"), StandardCharsets.UTF_8))));
    // The Reader overload of readToEnd returns the text itself.
    assertEquals(text, IOUtil.readToEnd(new StringReader(text)));
    StringWriter written = new StringWriter();
    try (WriterOutputStream out = new WriterOutputStream(written, StandardCharsets.UTF_8)) {
      for (byte b : utf8) {
        // Bytes are written one at a time, so multi-byte characters arrive split across calls and
        // must be joined before decoding; the text is checked after the stream is closed.
        out.write(b);
      }
    }
    assertEquals(text, written.toString());

    List<String> closed = new ArrayList<>();
    IOException failure = new IOException("first");
    Closeable failing = () -> { closed.add("failing"); throw new IOException("close"); };
    // closeSuppressed throws the same exception it was given, with the close failure attached as
    // suppressed.
    assertSame(failure, assertThrows(IOException.class, () -> IOUtil.closeSuppressed(failure, failing, () -> closed.add("ok"))));
    // The second closeable is still closed after the first one failed.
    assertEquals(Arrays.asList("failing", "ok"), closed);
    assertEquals("close", failure.getSuppressed()[0].getMessage());
    // closeNonNull skips the null and throws the close failure itself.
    IOException closeFailure = assertThrows(IOException.class, () -> IOUtil.closeNonNull(null, failing));
    assertEquals("close", closeFailure.getMessage());
  }

  // C15
  @Test
  void urls() throws Exception {
    // The path holds a space and a plus, and the file must survive the round trip through a URL.
    File file = new File("/tmp/c++ dir/a.jar");
    URL fileUrl = file.toURI().toURL();
    assertEquals(file, URLUtil.getFile(fileUrl));
    // Only file URLs convert to a File; an http URL throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> URLUtil.getFile(new URL("http://host/a")));
    URL jarUrl = URLUtil.jarFileURLToJarURL(fileUrl);
    assertEquals("jar:" + fileUrl + "!/", jarUrl.toExternalForm());
    // The entry path after "!/" is dropped, which leaves the jar's own file URL.
    assertEquals(fileUrl, URLUtil.jarURLToJarFileURL(new URL(jarUrl, "xsl/a.xsl")));
    assertEquals(new URI("jar:" + file.toURI() + "!/xsl/a.xsl"), URLUtil.convertURLToURI(new URL(jarUrl, "xsl/a.xsl")));
    assertEquals(new URI("file:/b/xsl"), URLUtil.resolve(new URI("file:/b/c/"), "../xsl"));
    // Jar URIs are opaque to java.net.URI, so this case shows that resolve still appends "xsl"
    // after "!/".
    assertEquals(new URI("jar:file://bundles/foo.jar!/xsl"), URLUtil.resolve(new URI("jar:file://bundles/foo.jar!/"), "xsl"));
    // The parent directory keeps its trailing slash.
    assertEquals(new URL("http://www.example.com/a/"), URLUtil.toParentDirectory(new URL("http://www.example.com/a/index.xsl")));
    // A leading slash on the appended part does not produce a double slash.
    assertEquals(new URL("http://www.example.com/a/b"), URLUtil.append(new URL("http://www.example.com/a/"), "/b"));
    assertTrue(URLUtil.urlExists(getClass().getResource("IOTest.class")));
    assertFalse(URLUtil.urlExists(new File("/does/not/exist").toURI().toURL()));
  }
}
