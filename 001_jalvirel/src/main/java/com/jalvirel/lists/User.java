/*
 * Holds one client's application name, public and private IDs, address and host, plus the listener
 * it arrived on. ban, drop and receiveLogMessages each pass this user's publicID to that listener.
 */
package com.jalvirel.lists;

import com.jalvirel.io.tcp.TcpRequestListener;

/** This class contains information about a user in the system.
 *
 *
 */

public class User extends BaseObject {

	private String publicID, privateID;
	private TcpRequestListener trl;
	private String app, ip, host;

	public User(String app, String publicID, String privateID, TcpRequestListener trl, String ip, String host) {
		this.app = app;
		// Copies both IDs, so a null publicID or privateID throws a NullPointerException here.
		this.publicID = new String(publicID);
		this.privateID = new String(privateID);
		this.trl = trl;
		this.ip = ip;
		this.host = host;
	}

	public String getPublicID() {
		return publicID;
	}

	public String getPrivateID() {
		return privateID;
	}

	public void receiveLogMessages(boolean enable) {
		trl.receiveLogMessages(app,publicID,enable);
	}

	public String getIP() {
		return ip;
	}

	public String getHost() {
		return host;
	}

	public void ban() {
		trl.banUser(publicID);
	}

	public void drop() {
		trl.dropUser(publicID);
	}
}
