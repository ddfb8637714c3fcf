package com.jalvirel.lists;

/** This class is used to hold data about a session.
 *
 *
 */

public class Session extends BaseObject {

	private String sessionID;

	/** Creates a new Session object.
	 *
	 *	@param key	The SessionID to be used.
	 */

	public Session(String key) {
		// Throws NullPointerException when key is null.
		this.sessionID = new String(key);
	}

	/** Returns the SessionID which is used by the current session.
	 *
	 *	@return	The used SessionID.
	 */

	public String getSessionID() {
		return sessionID;
	}
}
