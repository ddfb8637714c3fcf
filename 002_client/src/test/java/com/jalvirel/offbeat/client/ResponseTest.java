/*
 * Checks Response.parse on a message with no TYPE, on null and on each message type, reading the
 * parsed fields back as one string.
 */
package com.jalvirel.offbeat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ResponseTest {

	/**
	 * Joins the fields with single spaces, so blank fields show as runs of spaces.
	 */
	private static String read(Response r) {
		return r.getType() + " " + r.getMetafile() + " " + r.getRequestID() + " " + r.getErrors() + " " + r.getClientID() + " " + r.getClientName();
	}

	@Test
	public void parseBranches() {
		Response missingType = new Response();
		assertEquals(-1, missingType.parse("<MSG FILE=\"a/b.xma\"/>"));
		// Parsing stops at the missing TYPE: every text field stays empty and errors stays 0.
		assertEquals("   0  ", read(missingType));
		assertEquals(-2, new Response().parse(null));

		Response push = new Response();
		assertEquals(0, push.parse("<?xml version=\"1.0\"?><MSG TYPE=\"1\" FILE=\"a/b.xma\" REQUEST_ID=\"3\" ERRORS=\"2\" "
			+ "USER_ID=\"u\" NAME=\"ann\" SENDER=\"s\"><MSG TYPE=\"0\"/></MSG>"));
		// For TYPE 1 the client ID is taken from SENDER rather than USER_ID, and the nested MSG
		// overwrites nothing.
		assertEquals("1 a/b.xma 3 2 s ann", read(push));

		Response left = new Response();
		assertEquals(0, left.parse("<MSG TYPE=\"3\" USER_ID=\"u\" NAME=\"ann\" />"));
		assertEquals("3   0 u ann", read(left));

		Response log = new Response();
		assertEquals(0, log.parse("<MSG TYPE=\"4\"><![CDATA[ a <line> ]]></MSG>"));
		// The CDATA text comes back without its outer spaces.
		assertEquals("a <line>", log.getLogMessage());
	}
}
