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
	 * Closes every result set from runQuery and returns each fetched connection, but this runs
	 * only if the garbage collector finalizes the object.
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
		
		String key;
		Connection conn;
		e = conns.keys();
		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			conn = (Connection)conns.get(key);
			listener.retConnection(key, conn);
		}
	}
	
	public Connection getConnection(String key) {
		Connection conn = listener.getConnection(app + key);
		// A second fetch with the same key overwrites the first, so only the last connection is
		// returned in finalize.
		conns.put(app + key, conn);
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
