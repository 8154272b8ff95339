package ch.dalbenex.util.xml.reader;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Super simple XML element reader allows parsing a XML File with the help of several {@link DefaultHandler} and/or
 * {@link IXMLElementHandler} implementations.
 * 
 */
public final class XMLElementReader {

    private XMLElementReader() {
    }

    /**
     * Parses the XML file described by the {@link Reader} instance.
     */
    public static void parse(final Reader reader, final DefaultHandler handler) throws SAXException {
        // A new factory on every call; nothing is shared between parses.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // With validation on, DTD errors go to the handler's error method, which DefaultHandler
        // ignores unless it is overridden.
        factory.setValidating(true);
        final SAXParser parser;
        try {
            parser = factory.newSAXParser();
        } catch (final ParserConfigurationException e) {
            // Checked exceptions are wrapped so that callers handle only SAXException.
            throw new SAXException(e);
        }
        try {
            parser.parse(new InputSource(reader), handler);
        } catch (final IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Parses the XML file described by the {@link Reader} instance.
     */
    public static void parse(final Reader reader, final IXMLElementHandler documentParser) throws SAXException {
        parse(reader, new XMLDocumentHandler(documentParser));
    }
}
