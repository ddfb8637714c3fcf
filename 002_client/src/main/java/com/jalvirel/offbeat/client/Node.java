package com.jalvirel.offbeat.client;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

import org.xml.sax.Attributes;

/**<p>The Node class represents an XML node.
 */

public class Node implements Serializable {

	 private String uri;
	 private String localName;
	 private String qName;
	 private String value = new String("");
	 private LinkedList atts;
	 private int attCount = 0;
	 public int length = 0;
	 
	 public Node[] childNodes;
	 public Vector childNodesTemp = new Vector();
	 public Node firstChild;
	 
	 /**<p>Constructor of the class. The parameters are
		* copied from the StartElement XML event.
	  *
		* @param nsURI					namespace URI
		* @param lName					local name
		* @param qName				qualified name
		* @param attributes		SAX attributes class
		*/

	 public Node(String nsURI, String lName, String qName, Attributes attributes) {
		// The attributes are copied into Attribute objects so the node doesn't keep the SAX
		// Attributes object. That object may be reused by the parser after the start-element event
		// returns.
		uri = nsURI; localName = lName; this.qName = qName;

		atts = new LinkedList();
		for (int i=0; i<attributes.getLength(); i++) {
		   Attribute attribute = new Attribute(attributes.getQName(i), attributes.getValue(i));
			atts.add(attribute);
		 	attCount++;
		}
	 }

	 /**
	  * Moves the children collected in childNodesTemp into the fixed childNodes array and empties
	  * the temporary list, setting length and firstChild. Until this is called, childNodes stays
	  * null; a second call leaves it empty, because the list was already cleared.
	  */
	 public void closeNode() {
		this.childNodes = new Node[childNodesTemp.size()];

		for (int i=0; i<childNodesTemp.size(); i++) {
			this.childNodes[i] = (Node) this.childNodesTemp.get(i);
		}
		this.childNodesTemp.removeAllElements();
		this.length = this.childNodes.length;
		this.firstChild = (this.length > 0) ? this.childNodes[0] : null;
	 }

	 /** Gets the namespace URI.
	  * @return the URI
		*/

	 public String getUri() {
		return uri;
	 }

	 /** Gets the local name.
	  * @return local name
		*/

	 public String getLocalName() {
		return localName;
	 }

	 /** Gets the qualified name.
	  * @return qualified name
		*/

	 public String getName() {
		return qName;
	 }

	 /** Gets the attributes length
	  * @return lenght of the attibutes list
	  */

	 public int getAttributesLength() {
		return attCount;
	 }

	 /** Gets an attribute of the current node
	  * @param name		name of the attribute
		* @return	value of the attirbute
		*/

	 public String getAttribute(String name) {
		// Linear search by qualified name; the first match wins, and null means the attribute is
		// absent.
		Attribute a;
		for (int i=0; i<atts.size(); i++) {
			a = (Attribute) atts.get(i);
			if (a.getName().equals(name)) return a.getValue();
		}
		return null;
	 }

	 /**
	  * pos runs from 0 to getAttributesLength()-1; anything outside that range throws from
	  * LinkedList.get.
	  */
	 public String getAttribute(int pos) {
		Attribute a = (Attribute) atts.get(pos);

		return a.getValue();
	 }
	 public String getAttributeName(int pos) {
		Attribute a = (Attribute) atts.get(pos);

		return a.getName();
	 }

	 /** Gets the current node's value
	  * @return node's value
		*/

	 public String getValue() {
		return value;
	 }

	 /** Sets the current node's value
	  * @param value		value
		*/

	 public void setValue(String value) {
		this.value = value;
	 }

	 /** Adds the specified string to the current node's value
	  * @param value		string to be added
		*/

	 public void appendValue(String value) {
		// Text can arrive in several chunks for one element, so each chunk is concatenated onto
		// the value, which starts as an empty string.
		this.value = this.value + value;
	 }
}
