/*
 * Gives an application's code access to server features for one application and one user. Each
 * call forwards to the listener with the application name, and where needed the bound publicID,
 * filled in. Group IDs are prefixed with the application name, so "7" in app "chat" reaches the
 * listener as "chat7".
 */
package com.jalvirel.offbeat;

import com.jalvirel.io.tcp.TcpRequestListener;

import java.util.Hashtable;
import java.util.Vector;

public class UserApplication {

	private TcpRequestListener trl;
	private String app, publicID, path;
	
	public UserApplication(TcpRequestListener trl, String app, String publicID, String path) {
		this.trl = trl;
		this.app = app;
		this.publicID = publicID;
		this.path = path;
	}

	/**
	 * Unlike the other group calls, this one passes the application name separately instead of
	 * prefixing it.
	 */
	public String createGroup(String groupName, String description) {
		return trl.createGroup(app,groupName,description);
	}

	public boolean removeGroup(String id) {
		return trl.removeGroup(app+id);
	}

	public boolean groupExists(String id) {
		return trl.groupExists(app+id);
	}

	public Vector getGroups() {
		return trl.getGroups(app);
	}

	public void setProperty(String name, String value) {
		trl.setApplicationProperty(app,name,value);
	}

	public String getProperty(String name) {
		return trl.getApplicationProperty(app,name);
	}

	public void unsetProperty(String name) {
		trl.unsetApplicationProperty(app,name);
	}

	public Hashtable getUsers() {
		return trl.getRegisteredUsers(app,publicID);
	}

	public void lockProperty(String name) {
	}

	public void unlockProperty(String name) {
	}

	public void register(String value) {
		trl.registerUser(app,publicID,value);
	}

	public void unregister() {
		trl.unregisterUser(app,publicID);
	}

	public String getPath() {
		return path;
	}

	public void removeBan(String ip) {
		trl.removeBanIP(ip);
	}

	/**
	 * Bans the publicID passed in, not the one this object is bound to.
	 */
	public void ban(String publicID) {
		trl.banUser(publicID);
	}

	public void banIP(String ip) {
		trl.banIP(ip);
	}
}
