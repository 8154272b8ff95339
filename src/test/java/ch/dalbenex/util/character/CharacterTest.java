/*
 * Tests the character utilities by feeding literal inputs and comparing with expected strings,
 * arrays or indices. The areas covered are string and path helpers, a natural-order comparator,
 * readers and writers that keep line breaks, compound character sequences, character-type change
 * finders, a wildcard filter and Base64. Each test builds its own objects, with no shared state.
 */
package ch.dalbenex.util.character;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class CharacterTest {

  // C8
  @Test
  void stringUtilAsItsCallersUseIt() throws IOException {
    // `startWith` adds the prefix only when it is missing. The `notStartWith` and `notEndWith`
    // calls remove a single separator from one end only.
    assertEquals("/a", StringUtil.startWith("a", "/"));
    assertEquals("/a", StringUtil.startWith("/a", "/"));
    assertEquals("a/", StringUtil.notStartWith("/a/", "/"));
    assertEquals("a/", StringUtil.endWith("a", "/"));
    assertEquals("/a", StringUtil.notEndWith("/a/", "/"));
    // `concat` joins with exactly one separator. It collapses `"a/"` + `"/b"`, inserts the
    // separator when neither side has it, and adds none when either side is empty.
    assertEquals("a/b", StringUtil.concat("a/", "/b", "/"));
    assertEquals("a/b", StringUtil.concat("a", "b", "/"));
    assertEquals("b", StringUtil.concat("", "b", "/"));
    assertEquals("a", StringUtil.concat("a", "", "/"));
    // An `Iterable` lambda that is not a `Collection`, so `join` has to work through the iterator.
    // The empty middle element gives two adjacent commas.
    Iterable<String> notACollection = () -> Arrays.asList("x", "", "z").iterator();
    assertEquals("x,,z", StringUtil.join(notACollection, ","));
    assertEquals("", StringUtil.join(Collections.emptyList(), ","));
    // The separator goes only between copies: 3 copies get 2 separators.
    assertEquals("?, ?, ?", StringUtil.repeat("?", ", ", 3));
    assertEquals("   ", StringUtil.repeat(" ", 3));
    // The trailing separator is kept. Without any separator, the result is empty.
    assertEquals("a/b/", StringUtil.removeLastSegment("a/b/index.xsl", "/"));
    assertEquals("", StringUtil.removeLastSegment("index.xsl", "/"));
    assertEquals("", StringUtil.nullToEmptyString(null));
    // The flag decides whether line breaks count as leading whitespace: with `false`, scanning
    // stops at `\n`.
    assertEquals(" \t", StringUtil.whitespacesAtStart(" \t\nx", false));
    assertEquals(" \t\n", StringUtil.whitespacesAtStart(" \t\nx", true));
    // One break is removed, with `\r\n` counted as one. For `"a\r\r"` only the last `\r` goes.
    assertEquals("a", StringUtil.notEndWithLineBreak("a\r\n"));
    assertEquals("a\r", StringUtil.notEndWithLineBreak("a\r\r"));
    assertFalse(StringUtil.endsWithLineBreak("a"));
    // Limit -1 keeps the trailing empty string after the final lone `\r`. The pattern splits on
    // `\r\n`, `\n` and `\r` alike.
    assertArrayEquals(new String[] { "a", "b", "c", "" }, StringUtil.getNewLinePattern().split("a\r\nb\nc\r", -1));
    // The capital `I` is its own part, separate from the lowercase `"tem"`, and space, digits and
    // letters each form a part.
    assertEquals(Arrays.asList("I", "tem", " ", "12", "ab"), asList(StringUtil.splitByCharacterType("Item 12ab")));
    byte[] bytes = { 0, -1, 42, 7 };
    // Round trip with zero and negative bytes. The next line shows that `"abc"` is not accepted as
    // encoded input.
    assertArrayEquals(bytes, StringUtil.decodeFromSerialization(StringUtil.encodeForSerialization(bytes)));
    assertThrows(IOException.class, () -> StringUtil.decodeFromSerialization("abc"));

    assertEquals("a/b", PathUtil.concat("a", "b"));
    // With every option, backslashes become slashes, the leading separator goes and `//`
    // collapses.
    assertEquals("a/b/c", PathUtil.normalize("\\a\\b//c", EnumSet.allOf(PathUtil.NormalizeOptions.class)));
    // `..` cancels the segment before it. Leading `..` segments with nothing to cancel are kept.
    assertEquals("a/c/", PathUtil.resolveRelativeSeqments("a/b/../c/"));
    assertEquals("../../x", PathUtil.resolveRelativeSeqments("../../x"));
    assertTrue(PathUtil.isSubPath("a/b", "a/b/c"));
  }

  /**
   * Drains the iterator into a list so it can be compared with `equals`.
   */
  private static List<String> asList(Iterator<String> iterator) {
    List<String> result = new ArrayList<>();
    iterator.forEachRemaining(result::add);
    return result;
  }

  // C9
  @Test
  void lexicalOrderIsNatural() {
    // Numbers compare by value, so `"File 2"` sorts before `"File 10"`, and the bare prefix
    // `"File"` sorts first.
    List<String> names = new ArrayList<>(Arrays.asList("File 10", "File 2", "File", "File 1"));
    names.sort(LexicalStringComparator.DEFAULT);
    assertEquals(Arrays.asList("File", "File 1", "File 2", "File 10"), names);
    assertEquals(0, LexicalStringComparator.DEFAULT.compare("a 1", "a 1"));
    assertTrue(LexicalStringComparator.DEFAULT.compare("File", "File 2") < 0);
    assertTrue(LexicalStringComparator.DEFAULT.compare("File 2", "File") > 0);

    // `DEFAULT` counts lowercase letters and connector punctuation as the same type. Only
    // `IGNORE_CASE` merges upper- and lowercase.
    assertTrue(CharacterTypeComparator.DEFAULT.equals(Character.LOWERCASE_LETTER, Character.CONNECTOR_PUNCTUATION));
    assertFalse(CharacterTypeComparator.DEFAULT.equals(Character.LOWERCASE_LETTER, Character.UPPERCASE_LETTER));
    assertTrue(CharacterTypeComparator.IGNORE_CASE.equals(Character.LOWERCASE_LETTER, Character.UPPERCASE_LETTER));
  }

  // C10
  @Test
  void linesWithEveryKindOfBreak() throws IOException {
    LineReader reader = new LineReader(new StringReader("a\r\nb\nc\rd"));
    List<String> lines = new ArrayList<>();
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      lines.add(line);
    }
    reader.close();
    // Each line keeps its own terminator, whether `\r\n`, `\n` or `\r`, and the last line has
    // none.
    assertEquals(Arrays.asList("a\r\n", "b\n", "c\r", "d"), lines);

    StringWriter target = new StringWriter();
    WholeLineWriter writer = new WholeLineWriter(target);
    writer.write("one\r");
    // Nothing is written after `"one\r"`, since a following `\n` may still turn it into `\r\n`.
    assertEquals("", target.toString());
    writer.write("\ntw");
    writer.write("o\nthr");
    writer.flush();
    // `flush` writes only complete lines. The pending `"thr"` appears on `close`.
    assertEquals("one\r\ntwo\n", target.toString());
    writer.close();
    assertEquals("one\r\ntwo\nthr", target.toString());

    MultiSeparatorScanner scanner = MultiSeparatorScanner.createLineScanner();
    scanner.append("x\ny");
    assertEquals("x\n", scanner.removeFullTextPart());
    // Null while only an incomplete part remains. After `close` the remainder is returned, and
    // appending afterwards throws `IllegalStateException`.
    assertNull(scanner.removeFullTextPart());
    scanner.close();
    assertEquals("y", scanner.removeFullTextPart());
    assertThrows(IllegalStateException.class, () -> scanner.append('z'));

    StringWriter indented = new StringWriter();
    IndentingWriter indenting = new IndentingWriter(indented, "\n");
    indenting.write("class A {\n");
    indenting.setIndent(2);
    indenting.write("int a;\nint b;\n");
    // The indent applies at the start of each new line. `" more"` continues the line begun by
    // `"nested"`, so it is not indented again.
    indenting.setIndent(4);
    indenting.write("nested");
    indenting.write(" more\n");
    indenting.setIndent(0);
    indenting.write("}");
    assertEquals("class A {\n  int a;\n  int b;\n    nested more\n}", indented.toString());
  }

  // C11
  @Test
  void characterSequencesAndWordBoundaries() throws IOException {
    CompoundCharSequence sequence = new CompoundCharSequence();
    sequence.append("abc");
    sequence.append("def");
    CharSequence all = CompoundCharSequence.appendOrCreate(sequence, "gh");
    assertEquals(8, all.length());
    // Index 3 is the first character of the second part. `subSequence(2, 7)` below spans all three
    // parts.
    assertEquals('d', all.charAt(3));
    assertEquals("cdefg", all.subSequence(2, 7).toString());
    assertEquals("ab", all.subSequence(0, 2).toString());
    assertThrows(IndexOutOfBoundsException.class, () -> all.charAt(8));

    char[] buffer = new char[8];
    try (CharSequenceReader reader = new CharSequenceReader(all)) {
      // All 8 characters arrive in one read, and the next read reports end of input with -1.
      assertEquals(8, reader.read(buffer, 0, 8));
      assertEquals(-1, reader.read(buffer, 0, 8));
    }
    assertEquals("abcdefgh", new String(buffer));

    // From index 1 the next change is 3, where `"B"` starts. From index 4, inside `"Bar"`, the
    // expected location is 7, the start of `"baz"`, not the space at 6.
    assertEquals(3, NextCharTypeChangeFinder.INSTANCE.findLocation("fooBar baz", 1));
    assertEquals(7, NextCharTypeChangeFinder.INSTANCE.findLocation("fooBar baz", 4));
    assertEquals(3, PreviousCharTypeChangeFinder.INSTANCE.findLocation("fooBar baz", 5));
    // `DEFAULT` treats `'B'` followed by `'a'` as a word beginning, while the detector from
    // `getDetector(true)` does not.
    assertTrue(CharacterTypeWordBoundaryDetector.DEFAULT.isAlwaysWordBeginning('B', 'a'));
    assertFalse(CharacterTypeWordBoundaryDetector.getDetector(true).isAlwaysWordBeginning('B', 'a'));
  }

  // C12
  @Test
  void wildcardsMatchWholeTextIgnoringCase() {
    // Matching is case-insensitive and covers the whole text. `?` matches exactly one character,
    // while `.` and `[` are literal.
    assertTrue(new WildcardMatchingFilter("*.java").include("Foo.JAVA"));
    assertFalse(new WildcardMatchingFilter("*.java").include("Foo.java.bak"));
    assertTrue(new WildcardMatchingFilter("a?c").include("abc"));
    assertFalse(new WildcardMatchingFilter("a?c").include("ac"));
    assertFalse(new WildcardMatchingFilter("a.c").include("abc"));
    assertTrue(new WildcardMatchingFilter("[x]*").include("[x] and more"));
  }

  // C13
  @Test
  void base64() throws EncodingException {
    byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
    // 5 bytes encode to 8 characters with one `'='` of padding. The unpadded 7-character form is
    // rejected.
    assertEquals("aGVsbG8=", new String(Base64.encode(hello), StandardCharsets.US_ASCII));
    assertArrayEquals(hello, Base64.decode("aGVsbG8=".getBytes(StandardCharsets.US_ASCII)));
    assertThrows(EncodingException.class, () -> Base64.decode("aGVsbG8".getBytes(StandardCharsets.US_ASCII)));
  }
}
