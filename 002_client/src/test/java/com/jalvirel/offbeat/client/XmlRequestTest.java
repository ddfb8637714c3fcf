/*
 * Builds a request with the client and reads it with the server's Request class, checking that
 * escaped names and values arrive as they were added.
 */
package com.jalvirel.offbeat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvirel.io.request.Request;

import org.junit.jupiter.api.Test;

public class XmlRequestTest {

	@Test
	public void theServerReadsTheRequest() {
		XmlRequest request = new XmlRequest(12, this, "onReply", "app/Name.xma", "ISO-8859-1");
		request.addVar("a", "x < y & \"z\" > w");
		request.addVar("b&c", "");
		assertTrue(request.getXML().startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><REQUEST "));
		Request read = new Request();
		assertEquals(0, read.setXML(request.getXML()));
		assertEquals("12", read.getRequestID());
		assertEquals("app/Name.xma", read.getFullFileName());
		assertEquals("x < y & \"z\" > w", read.getVar("a"));
		// The name with & is escaped and read back, and an empty value stays an empty string.
		assertEquals("", read.getVar("b&c"));
		// The four-argument constructor declares UTF-8.
		assertTrue(new XmlRequest(1, this, "onReply", "a/b.xma").getXML().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
	}
}
