package com.jalvirel.offbeat.client;

import org.xml.sax.Attributes;

/**<p>One element of a message, as collected by ResponseParser.
 */

public class Element extends Node {

	 public Element(String nsURI, String lName, String qName, Attributes attributes) {
		super(nsURI, lName, qName, attributes);
	 }

	 /** Gets the qualified name.
	  * @return qualified name
		*/

	 public String getQName() {
		// Same value as getName, under the qualified-name getter.
		return getName();
	 }
}
