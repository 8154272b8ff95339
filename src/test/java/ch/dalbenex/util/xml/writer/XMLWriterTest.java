/*
 * Checks the exact text written by the stream writers and by XMLWriter: escaping of attribute
 * values and text, the line breaks and indentation added by IndentingStreamWriter, and the checks
 * that refuse calls out of order.
 */
package ch.dalbenex.util.xml.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dalbenex.util.AssertionFailure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XMLWriterTest {

  // C19
  @Test
  void writesEscapedIndentedXml() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The indenting wrapper adds line breaks and two-space indents between elements around the
    // plain writer.
    IXMLStreamWriter writer = new IndentingStreamWriter(new XMLWriterStreamWriter(bytes));
    writer.writeStartDocument();
    writer.writeStartElement("root");
    writer.writeAttribute("name", "a\"b");
    writer.writeStartElement("empty");
    writer.writeEndElement();
    writer.writeStartElement("text");
    // Inside the element marked xml:space=preserve no indentation is added, so its text, inner
    // element and closing tag stay on one line.
    writer.writeAttribute("xml:space", "preserve");
    writer.writeCharacters("1 < 2 & 3");
    writer.writeStartElement("inner");
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndElement();
    writer.writeEndDocument();
    writer.close();
    // The declaration ends with the platform line separator, while the indenting writer breaks
    // lines with \n.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator()
        + "\n<root name=\"a&quot;b\">\n  <empty/>\n  <text xml:space=\"preserve\">1 &lt; 2 &amp; 3<inner/></text>\n</root>",
        bytes.toString(StandardCharsets.UTF_8));

    XMLWriterStreamWriter plain = new XMLWriterStreamWriter(new ByteArrayOutputStream());
    plain.writeStartElement("a");
    plain.writeCharacters("x");
    // Once text is written the start tag is closed, so a late attribute is refused; ending the
    // document while a is still open is refused too.
    assertThrows(AssertionFailure.class, () -> plain.writeAttribute("late", "v"));
    assertThrows(AssertionFailure.class, plain::writeEndDocument);
  }

  @Test
  void xmlWriterTabsAndSimpleTags() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    XMLWriter writer = new XMLWriter(bytes, StandardCharsets.UTF_8);
    Map<String, Object> attributes = new LinkedHashMap<>();
    attributes.put("id", 7);
    // With these flags the tag ends its line and its content is indented by one tab.
    writer.startTag("list", attributes, false, true);
    writer.printSimpleTag("item", "<x>");
    // A null value writes no tag at all.
    writer.printSimpleTag("skipped", null);
    writer.endTag("list", false, true);
    writer.close();
    String n = System.lineSeparator();
    assertEquals("<list id=\"7\">" + n + "\t<item>&lt;x&gt;</item>" + n + "</list>" + n, bytes.toString(StandardCharsets.UTF_8));
    // All five special characters are escaped, the apostrophe as &apos;.
    assertEquals("&lt;&apos;&amp;&quot;&gt;", XMLWriter.getEscaped("<'&\">"));
  }
}
