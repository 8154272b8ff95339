package ch.dalbenex.util.xml.writer;

import java.io.IOException;

public interface IXMLStreamWriter {

	void writeStartDocument() throws IOException;
	void writeEndDocument() throws IOException;;
	void writeStartElement(String schemaElementTag) throws IOException;
	void writeAttribute(String string, String sortString) throws IOException;
	boolean finishStartElement() throws IOException;
	void writeEndElement() throws IOException;
	void close() throws IOException;
	void writeCharacters(String string) throws IOException ;

}
