/*
 * Scopes group operations to one application. Every call prefixes the caller's group id with the
 * application name and forwards it to the listener, so application code can use short ids. For
 * example, app "chat" with id "7" reaches the listener as "chat7", and the same prefix is used for
 * membership, counts, properties, names and descriptions.
 */
package com.jalvirel.offbeat;

import com.jalvirel.io.tcp.TcpRequestListener;

import java.util.Enumeration;

public class UserGroup {

	private TcpRequestListener trl;
	private String app;

	public UserGroup(TcpRequestListener trl, String app) {
		this.trl = trl;
		this.app = app;
	}

	public boolean addUserToGroup(String id, String publicID, String userName) {
		return trl.addUserToGroup(app+id,publicID,userName);
	}

	public boolean isInGroup(String id, String publicID) {
		return trl.isInGroup(app+id,publicID);
	}

	public boolean removeUserFromGroup(String id, String publicID) {
		return trl.removeUserFromGroup(app+id,publicID);
	}

	public int getUserCount(String id) {
		return trl.getUserCount(app+id);
	}

	public Enumeration getUsers(String id) {
		return trl.getUsersInGroup(app+id);
	}

	public void setProperty(String id, String name, String value) {
		trl.setGroupProperty(app+id,name,value);
	}

	public String getProperty(String id, String name) {
		return trl.getGroupProperty(app+id,name);
	}

	public void unsetProperty(String id, String name) {
		trl.unsetGroupProperty(app+id,name);
	}

	public void lockProperty(String id) {
	}

	public void unlockProperty(String id) {
	}

	public String getGroupName(String id) {
		return trl.getGroupName(app+id);
	}

	public String getGroupDescription(String id) {
		return trl.getGroupDescription(app+id);
	}

}
