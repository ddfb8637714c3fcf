package com.jalvirel.offbeat.client;

import java.util.Vector;

/**<p>A request to the server: the file it runs, the variables it carries
  * and the callback that gets its reply.
  */

public class XmlRequest {

	 /**
	  * Kept as a String because it is only written into the REQUEST_ID attribute.
	  */
	 private String requestID;
	 private Object target;
	 private String callback;
	 private String file;
	 private String encoding;
	 private Vector vars = new Vector();

	 public XmlRequest(int requestID, Object target, String callback, String file) {
		// Requests without an encoding declare UTF-8.
		this(requestID, target, callback, file, "UTF-8");
	 }

	 /** Constructor of the class.
	  * @param requestID	ID that the reply carries back
		* @param target	the object that holds the callback
		* @param callback	name of the callback method
		* @param file	the file to request, for example "app/Name.xma"
		* @param encoding	encoding named in the XML declaration
		*/

	 public XmlRequest(int requestID, Object target, String callback, String file, String encoding) {
		this.requestID = String.valueOf(requestID);
		this.target = target;
		this.callback = callback;
		this.file = file;
		this.encoding = encoding;
	 }

	 /** Adds a variable to the request
	  * @param name	name of the variable
		* @param value	value of the variable
		*/

	 public void addVar(String name, String value) {
		vars.add(new Var(name, value));
	 }

	 public String getRequestID() {
		return requestID;
	 }

	 public String getCallback() {
		return callback;
	 }

	 public Object getTargetObject() {
		return target;
	 }

	 /** Gets the request as the server reads it: one ITEM per variable.
	  * @return the request document
		*/

	 public String getXML() {
		// The encoding is only named here. This returns a String, so whoever writes it out must
		// use the same encoding.
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		xml.append("<REQUEST REQUEST_ID=\"" + escapeXml(requestID) + "\" FILE=\"" + escapeXml(file) + "\">");
		for (int i=0; i<vars.size(); i++) {
			Var var = (Var) vars.get(i);
			// Names and values must not be null, since escapeXml reads their length.
			xml.append("<ITEM NAME=\"" + escapeXml(var.getName()) + "\">" + escapeXml(var.getValue()) + "</ITEM>");
		}
		xml.append("</REQUEST>");
		return xml.toString();
	 }

	 /**
	  * Escapes & < > and double quotes. A single quote is left as it is, which holds because every
	  * attribute written here is double-quoted.
	  */
	 private static String escapeXml(String str) {
		StringBuffer out = new StringBuffer(str.length());
		for (int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	 }
}
