/*
 * Round-trips XML written by XMLWriterStreamWriter through XMLElementReader, which hands each
 * element to a handler obtained from its parent handler's createSubElementHandler.
 * RecordingHandler writes start tags with the first attribute and line number, trimmed text and
 * end tags into one shared list, so the list shows the order of events across all handlers. The
 * test also checks that a StopSAXParsingException from a handler ends parsing and that malformed
 * input fails with a SAXException naming the element.
 */
package ch.dalbenex.util.xml.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalbenex.util.xml.writer.XMLWriterStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

class XMLElementReaderTest {

  /** Records the elements it and its sub handlers see, one handler per element. */
  static class RecordingHandler implements IXMLElementHandler {
    private final List<String> fEvents;
    /**
     * Text is gathered across characters calls, since SAX may deliver one text node in pieces, and
     * is recorded only at the element's end.
     */
    private final StringBuilder fText = new StringBuilder();

    RecordingHandler(List<String> events) {
      fEvents = events;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes, Locator locator) {
      // Only the first attribute is recorded, as name=value with the decoded value, followed by
      // the locator's line number.
      fEvents.add("<" + name + (attributes.getLength() > 0 ? " " + attributes.getQName(0) + "=" + attributes.getValue(0) : "")
          + " @" + locator.getLineNumber());
    }

    @Override
    public void endElement(String uri, String localName, String name) {
      // Whitespace-only text, such as indentation, is left out.
      if (fText.toString().trim().length() > 0) {
        fEvents.add(fText.toString().trim());
      }
      fEvents.add("</" + name);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      fText.append(ch, start, length);
    }

    @Override
    public IXMLElementHandler createSubElementHandler(String qName) throws SAXException {
      if (qName.equals("stop")) {
        // Thrown before any handler exists for stop, so neither stop nor the later c is recorded.
        throw new StopSAXParsingException();
      }
      return new RecordingHandler(fEvents);
    }
  }

  // C18
  @Test
  void readsWrittenXmlThroughElementHandlers() throws SAXException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    XMLWriterStreamWriter writer = new XMLWriterStreamWriter(bytes);
    writer.writeStartDocument();
    writer.writeStartElement("root");
    writer.writeAttribute("v", "1 & 2");
    writer.writeStartElement("child");
    writer.writeCharacters("a < b");
    writer.writeEndElement();
    writer.writeEndElement();
    writer.close();

    List<String> events = new ArrayList<>();
    XMLElementReader.parse(new StringReader(bytes.toString(StandardCharsets.UTF_8)), new RecordingHandler(events));
    assertEquals(List.of("<root v=1 & 2 @2", "<child @2", "a < b", "</child", "</root"), events);

    List<String> stopped = new ArrayList<>();
    assertThrows(StopSAXParsingException.class,
        () -> XMLElementReader.parse(new StringReader("<a><b/><stop/><c/></a>"), new RecordingHandler(stopped)));
    // Parsing stops at stop: a and b started and b ended, but a never ends.
    assertEquals(List.of("<a @1", "<b @1", "</b"), stopped);

    SAXException broken = assertThrows(SAXException.class,
        () -> XMLElementReader.parse(new StringReader("<a><b></a>"), new RecordingHandler(new ArrayList<>())));
    // The message is expected to name b, the element left unclosed.
    assertTrue(broken.getMessage().contains("b"));
  }
}
