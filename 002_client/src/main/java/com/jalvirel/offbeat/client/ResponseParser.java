package com.jalvirel.offbeat.client;

import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**This class is responsible for parsing the XML message
 * received from the server.
 */

public class ResponseParser extends DefaultHandler implements Serializable {

	private Vector      vector = new Vector();
	private String      text;
	private Element current = null;

	/** parse the document
	 * @param data	the document
	 * @return the vector holding the nodes of the document
	 */

	public Vector parse(String data) throws Exception{

		// extracting bytes from data which can be assumed to be UTF-8 and
		// converting them back to string forcing further handlers to be
		// able to process them with UTF-8 encoding

		String _data = null;
		try {
			// Encoding to UTF-8 and decoding back yields the same characters for well-formed
			// strings, so the text handed to the parser is unchanged.
			_data = new String(data.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException err) {
			_data = new String(data);
		}

		SAXParserFactory saxpf = SAXParserFactory.newInstance();
		saxpf.setValidating(false);

		XMLReader xmlReader = saxpf.newSAXParser().getXMLReader();

		// do not resolve external entities from server messages
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		xmlReader.setContentHandler(this);

		InputSource is = new InputSource(new StringReader(_data));
		is.setEncoding("UTF-8");

		try {

			// A SAXException ends parsing quietly. The vector then holds the elements seen up to
			// the error.
			xmlReader.parse(is);

		} catch (SAXException e) {
		}

		return vector;
	}

	public void warning(SAXParseException e) throws SAXException {
	} // warning

	public void skippedEntity(String name) throws SAXException {
	} // skippedEntity

	public void startDocument()
		throws SAXException {
	} // startDocument

	public void endDocument()
		throws SAXException {
	} // endDocument

	public void startElement(String nsURI, String lName, String qName,
							 Attributes attributes) {

		// Each element is recorded flat, in document order, and nesting is not kept. Text inside
		// child elements is not added to the parent, because current becomes null at the first end
		// tag.
		current = new Element(nsURI, lName, qName, attributes);
		vector.addElement(current);

		text = new String();
	}

	public void endElement(String nsURI, String lName, String qName) {
		// The collected text is trimmed, so leading and trailing whitespace around an element's
		// value is dropped.
		if ((current != null) && (text != null)) current.setValue(text.trim());

		current = null;
	}

	public void characters(char[] buf, int offset, int len) {
		if ((current != null) && (text != null)) {
			String s = new String(buf, offset, len);

			text = text + s;
		}
	}
}
