package com.jalvirel.offbeat.client;

import java.util.Collection;
import java.util.Iterator;

public class Response {

	private String type;
	private String metaFile;
	private String requestID;
	private String encoding;
	private int errors;

	private String clientID;
	private String clientName;
	private String logMessage;

	public Response() {
		type = new String();
		metaFile = new String();
		requestID = new String();
		encoding = new String();
		errors = 0;

		clientID = new String();
		clientName = new String();
		logMessage = new String();
	}
	
	/**Parses the response
	 * @param 	data	data that should be parsed
	 * @return 	 0	if OK
	 * 		 	-1	if the TYPE tag is missing from the response
	 * 		 	-2	if the parsing failed
	 */

	public int parse(String data) {
		// Returns -2 only when the parser throws. SAX errors are swallowed inside ResponseParser,
		// so malformed input can still yield 0 with only the elements read so far.
		ResponseParser par = new ResponseParser();

		Collection XMLElements;
		int MSGFound = 0;

		try {
			XMLElements = par.parse(data);
		} catch (Exception e) {
			return -2;

		}

		for (Iterator i = XMLElements.iterator(); i.hasNext();) {
			Element cur = (Element) i.next();

			// Only the first MSG element counts; later MSG elements are ignored.
			if (cur.getQName().equals("MSG") && (MSGFound == 0)) {
				MSGFound = 1;

				if (cur.getAttribute("TYPE") == null) {

					System.out.println("OFFBEAT: TYPE TAG MISSING FROM THE RESPONSE!");
					// Attributes read before this point keep their defaults, so getType() stays
					// empty.
					return -1;
				} else {
					type = cur.getAttribute("TYPE");

					if (type.equals("4"))
						logMessage = cur.getValue();

					if (cur.getAttribute("FILE") != null) {
						metaFile = cur.getAttribute("FILE");
					}
					
					if (cur.getAttribute("REQUEST_ID") != null) {
						requestID = cur.getAttribute("REQUEST_ID");
					}
					
					if (cur.getAttribute("ERRORS") != null) {
						// A non-numeric ERRORS value throws NumberFormatException out of parse,
						// since this is outside the try.
						errors = (new Integer(cur.getAttribute("ERRORS"))).intValue();
					}
					
					if (cur.getAttribute("USER_ID") != null) {
						clientID = cur.getAttribute("USER_ID");
					}	
					
					if (cur.getAttribute("NAME") != null) {
						clientName = cur.getAttribute("NAME");
					}

					// SENDER takes precedence over USER_ID, because it is assigned later.
					if (cur.getAttribute("SENDER") != null) {
						clientID = cur.getAttribute("SENDER");
					}	
					
				}
			}
		}

		return 0;
	}

	 /** Gets the metafile attribute of the message
	  * @return the metafile
	  */

	 public String getMetafile() {
		return metaFile;
	 }

	 /** Gets the Request ID of the message
	  * @return the Request ID
	  */

	 public String getRequestID() {
		return requestID;
	 }
	 
	 /** Gets the type of the message
	  * @return the type
	  */

	 public String getType() {
		return type;
	 }

	 /** Gets the errors attribute in the response
	  * @return number of errors
	 */

	 public int getErrors() {
		return errors;
	 }

	 /** Gets the ID of the sender
	  * @return client ID
	  */

	 public String getClientID() {
		 return clientID;
	 }

	 /** Gets the name of the sender
	  * @return client name
	  */

	 public String getClientName() {
		 return clientName;
	 }

	 /**Gets the log message
	 * 
	 * @return message
	 */
	 
	 public String getLogMessage() {
		 return logMessage;
	 }
}
