package com.jalvirel.offbeat.database;

import com.jalvirel.io.tcp.TcpRequestListener;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The UserDatabase class gives applications access to the static pools
 * of connections they've defined
 */

public class UserDatabase {
	
	private TcpRequestListener listener;
	
	private String app;
	private Hashtable conns;
	private Vector results;
		
	public UserDatabase(TcpRequestListener listener, String app) {
		conns = new Hashtable();
		results = new Vector();
		this.listener = listener;
		this.app = app;
	}
	
	/**
	 * Closes every result set from runQuery and returns each fetched connection. The request
	 * handler calls this after each request, and both lists are emptied, so a later call by the
	 * garbage collector returns nothing twice.
	 */
	public void finalize() {
		ResultSet rs;
		Enumeration e = results.elements();
		while (e.hasMoreElements()) {
			rs = (ResultSet)e.nextElement();
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException ex) {
				}
		}
		results.removeAllElements();
		
		String key;
		Connection conn;
		e = conns.keys();
		while (e.hasMoreElements()) {
			conn = (Connection)e.nextElement();
			key = (String)conns.get(conn);
			listener.retConnection(key, conn);
		}
		conns.clear();
	}
	
	public Connection getConnection(String key) {
		Connection conn = listener.getConnection(app + key);
		// Kept by connection, so each one fetched is returned in finalize.
		conns.put(conn, app + key);
		return conn;
	}
	
	public ResultSet runQuery(String key, String q) {
	    ResultSet rs = listener.runQuery(app + key, q);
		// Kept so finalize can close it. Failed queries add null, which finalize skips.
		results.add(rs);
		return rs;
	}
	public int runUpdate(String key, String q) {
		return listener.runUpdate(app + key, q);
	}
}
