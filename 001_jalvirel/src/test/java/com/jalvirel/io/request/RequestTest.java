/*
 * Checks how Request.setXML parses a REQUEST document into its ID, file name, application and ITEM
 * variables. It also checks the negative codes setXML returns for each kind of bad input, and how
 * canonicalizePath resolves dot segments.
 */
package com.jalvirel.io.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class RequestTest {

	@Test
	public void setXmlReadsTheRequest() {
		Request request = new Request();
		// Two items share the name "a". getVar gives "one", so the first item is kept, and its
		// spaced, escaped CDATA text comes back as just "one".
		assertEquals(0, request.setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQUEST REQUEST_ID=\"5\" FILE=\"chat/x/../Room.xma\">"
			+ "<ITEM NAME=\"a\"> &lt;![CDATA[one]]&gt; </ITEM><ITEM NAME=\"a\">two</ITEM><ITEM NAME=\"b\"><![CDATA[<b>]]></ITEM></REQUEST>"));
		assertEquals("5", request.getRequestID());
		// The FILE path "chat/x/../Room.xma" is resolved to "chat/Room.xma". getFileName drops
		// ".xma", and the application is the first path segment.
		assertEquals("chat/Room.xma", request.getFullFileName());
		assertEquals("chat/Room", request.getFileName());
		assertEquals("chat", request.getApplication());
		assertEquals("one", request.getVar("a"));
		assertEquals("<b>", request.getVar("b"));
		assertNull(request.getVar("c"));
		assertFalse(request.isSet("c"));
	}

	@Test
	public void setXmlReturnCodes() {
		// The codes are: -1 for null, -2 without REQUEST_ID, -3 without FILE, -4 for an ITEM with
		// no NAME, and -5 for a root other than REQUEST or for XML that can't be parsed.
		assertEquals(-1, new Request().setXML(null));
		assertEquals(-2, new Request().setXML("<REQUEST FILE=\"a/b.xma\"/>"));
		assertEquals(-3, new Request().setXML("<REQUEST REQUEST_ID=\"1\"/>"));
		assertEquals(-4, new Request().setXML("<REQUEST REQUEST_ID=\"1\" FILE=\"a/b.xma\"><ITEM>x</ITEM></REQUEST>"));
		assertEquals(-5, new Request().setXML("<ITEM NAME=\"x\">y</ITEM>"));
		assertEquals(-5, new Request().setXML("<REQUEST REQUEST_"));
		Request noApplication = new Request();
		// The leading ".." is dropped and "Api.xma" is left with no folder in front of it, so
		// there is no application.
		assertEquals(0, noApplication.setXML("<REQUEST REQUEST_ID=\"1\" FILE=\"../Api.xma\"/>"));
		assertEquals("Api.xma", noApplication.getFullFileName());
		assertNull(noApplication.getApplication());
	}

	@Test
	public void canonicalizePathStaysBelowTheRoot() {
		assertEquals("/a/b", Request.canonicalizePath("/a/./b"));
		assertEquals("/a/b", Request.canonicalizePath("/a//b"));
		assertEquals("/a/c", Request.canonicalizePath("/a/b/../c"));
		assertEquals("/", Request.canonicalizePath("/a/.."));
		// A ".." at the root is dropped rather than climbing above "/", so the second ".." has
		// nothing left to remove.
		assertEquals("/etc/passwd", Request.canonicalizePath("/app/../../etc/passwd"));
		// Only whole "." and ".." segments are resolved; names that merely start with dots stay as
		// they are.
		assertEquals("/a/..b/.c", Request.canonicalizePath("/a/..b/.c"));
	}
}
