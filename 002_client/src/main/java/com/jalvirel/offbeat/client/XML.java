package com.jalvirel.offbeat.client;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**<p>A message from the server as a tree of Nodes. This is the document
  * node, so its firstChild is the MSG element.
  */

public class XML extends Node {

	 // The document node and the elements opened below it, innermost last
	 private Vector openNodes = new Vector();

	 /** Constructor of the class.
	  * @param data	the message
		*/

	 public XML(String data) throws Exception {
		super("", "", "", new AttributesImpl());
		// The document node sits at the bottom of the stack, so the top-level MSG element becomes
		// its child.
		openNodes.add(this);

		SAXParserFactory saxpf = SAXParserFactory.newInstance();
		saxpf.setValidating(false);

		XMLReader xmlReader = saxpf.newSAXParser().getXMLReader();

		// do not resolve external entities from server messages
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		xmlReader.setContentHandler(new DefaultHandler() {
			public void startElement(String nsURI, String lName, String qName, Attributes attributes) {
				// The node joins the innermost open node and is then opened itself, so later
				// children and text go to it.
				Node node = new Node(nsURI, lName, qName, attributes);
				((Node) openNodes.lastElement()).childNodesTemp.add(node);
				openNodes.add(node);
			}

			public void endElement(String nsURI, String lName, String qName) {
				((Node) openNodes.remove(openNodes.size()-1)).closeNode();
			}

			// SAX may split one text run into several calls; appendValue collects all of them.
			public void characters(char[] buf, int offset, int len) {
				((Node) openNodes.lastElement()).appendValue(new String(buf, offset, len));
			}
		});

		// A parse error stops parsing, but the nodes read before it are kept.
		try {
			xmlReader.parse(new InputSource(new StringReader(data)));
		} catch (SAXException e) {
		}

		// Closes what a malformed message left open, and this document node
		while (!openNodes.isEmpty())
			((Node) openNodes.remove(openNodes.size()-1)).closeNode();
	 }
}
