package com.jalvirel.lists;

import com.jalvirel.btree.BTree;
import com.jalvirel.btree.BTreeStringKey;

import java.security.SecureRandom;

/** This class is used to hold a list of sessions in the system.
 *
 *
 */

public class SessionList {

	private BTree sessionList;

	// Random source for session IDs
	private final SecureRandom idRandom = new SecureRandom();

	/** Constructs a new SessionList.
	 *
	 */

	public SessionList() {
		sessionList = new BTree("sessions");
	}

	/** This method starts a new session in the system.
	 *
	 *	@return	The new SessionID.
	 */

	public String startSession() {
		// Each session gets its own random ID.
		Session sessionObject = new Session(Long.toHexString(idRandom.nextLong()));
		BTreeStringKey key = new BTreeStringKey();
		key.key = sessionObject.getSessionID();
		// Only a return of 0 from BTree.add counts as success; any other value yields null.
		if(sessionList.add(key,sessionObject) == 0) {
			return sessionObject.getSessionID();
		} else {
			return null;
		}
	}

	/** This method updates the previously committed Session state.
	 *
	 *	@param	sessionID		The SessionID to be updated.
	 *	@param	sessionObject The Session object to be updated.
	 *	@return								The return value of the BTree.add() function.
	 */

	public int updateSession(String sessionID, Session sessionObject) {
		BTreeStringKey key = new BTreeStringKey();
		key.key = sessionID;
		// The delete result is ignored, so an update also inserts a session that was never
		// started.
		sessionList.delete(key);
		return sessionList.add(key,sessionObject);
	}

	/** This method is used to get a Session from the BTree.
	 *
	 *	@param sessionID	The sessionID to be searched for the BTree.
	 *	@return						The Session object requested.<br />
	 *										NULL if the session was not found from the BTree.
	 */

	public Session getSession(String sessionID) {
		BTreeStringKey key = new BTreeStringKey();
		key.key = sessionID;
		// Returns null when no entry matches the key.
		Session sessionObject = (Session)sessionList.seek(key);
		if(sessionObject != null) {
			return sessionObject;
		} else {
			return null;
		}
	}

	/** This method removes the session from the BTree.
	 *
	 *	@param	sessionID	The sessionID to be removed.
	 *	@return						The return value of the BTree.delete() method.
	 */

	public int removeSession(String sessionID) {
		BTreeStringKey key = new BTreeStringKey();
		key.key = sessionID;
		return sessionList.delete(key);
	}

}
