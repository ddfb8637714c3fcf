/*
 * Checks the XML that ErrorResponse builds. ERRORS counts the errors added, and each error becomes
 * an ERROR node carrying its code. REQUEST_ID and FILE come from the constructor, and the third
 * argument names the declared encoding, as ISO-8859-1 does in the second case.
 */
package com.jalvirel.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ErrorResponseTest {

	@Test
	public void errorsAreCountedAndWrapped() {
		ErrorResponse response = new ErrorResponse("app/x.xma", "7", "");
		response.addError("first", 0);
		response.addError("second", 4);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><MSG TYPE=\"0\" ERRORS=\"2\" REQUEST_ID=\"7\" "
			+ "FILE=\"app/x.xma\"><ERROR CODE=\"0\">first</ERROR><ERROR CODE=\"4\">second</ERROR></MSG>", response.getErrorMessage());
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?><MSG TYPE=\"0\" ERRORS=\"0\" REQUEST_ID=\"\" "
			+ "FILE=\"\"></MSG>", new ErrorResponse("", "", "ISO-8859-1").getErrorMessage());
	}
}
