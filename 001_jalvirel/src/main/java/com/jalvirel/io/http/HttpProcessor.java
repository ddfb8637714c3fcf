/*
 * Contract for writing a request's response to the given output stream.
 */
package com.jalvirel.io.http;

import java.io.IOException;

public interface HttpProcessor {
	public void processRequest(HttpOutputStream out) throws IOException;
}
