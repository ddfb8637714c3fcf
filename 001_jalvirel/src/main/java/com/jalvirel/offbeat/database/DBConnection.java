/*
 * Holds the settings for one named database connection (driver class, JDBC URL, user, password,
 * pool size) and opens a single JDBC connection from them only when it is needed. getConnection
 * and runQuery both check isConnected and call connect when there is no open connection; runQuery
 * keeps its statement in stmt so closeStatement can close it later.
 */
package com.jalvirel.offbeat.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DBConnection a database connection class
 */
public class DBConnection {

	public String app;
	public String name;
	public String driver;
	public String url;
	public String username;
	public String passwd;
	public int pooltype;
	public int poolsize;
	public Connection conn;

	/**
	 * Only the statement from the latest runQuery is kept; each call replaces it.
	 */
	private Statement stmt;

	public DBConnection() {
		app = new String("");
		name = new String("");
		driver = new String("");
		url = new String("");
		username = new String("");
		passwd = new String("");
		conn = null;
		stmt = null;
	}

	public Connection getConnection() {
		if (isConnected())
			return conn;
		else {
			// connect returns 0 on success and -1 on any exception, so a failed connect gives null
			// here instead of throwing.
			if (connect() == 0)
				return conn;
			else 
				return null;
		}
	}

	public void closeStatement() {
		try {
			if (stmt != null)
				stmt.close();
		} catch (java.lang.Exception ex) {
		}
	}

	public int connect() {
		try {
			// Loading the driver class by name lets it register with DriverManager before the URL
			// is resolved.
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(url, username, passwd);
			conn.setAutoCommit(true);
			return 0;
		} catch (java.lang.Exception ex) {
			return -1;
		}
	}

	public void close() {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException ex) {
		}
	}

	public boolean isConnected() {
		try {
			if (conn != null)
				if (!conn.isClosed())
					return true;
		} catch (SQLException ex) {
			return false;
		}
		return false;
	}

	public boolean test() {
		return true;
	}

	public ResultSet runQuery(String sql) {
		ResultSet results = null;

		// The empty branch continues when connect succeeds; only a failed connect ends the call
		// with null.
		if (!isConnected())
			if (connect() == 0)
				;
			else
				return null;
	
		try {
			stmt = conn.createStatement();
			results = stmt.executeQuery(sql);
			return results;
		} catch (Exception ex) {
			return null;
		}
	}
}
