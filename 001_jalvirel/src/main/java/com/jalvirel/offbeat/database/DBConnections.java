/*
 * Builds one fixed-size pool of JDBC connections for each connection entry found in the apps'
 * conf/db_connections.xml files, and lends those connections out or runs SQL by key. The
 * constructor calls readAll, which fills connections with settings keyed by app directory name
 * plus connection name. It then builds a JDBCHandler and a FixedPooler for each entry and stores
 * the pool in appConnPools under the same key. getConnection, runQuery and runUpdate fetch from
 * that pool, open a fresh connection from the stored settings when the fetched one is closed, and
 * report failure with null or negative codes. All public methods synchronize on the instance.
 */
package com.jalvirel.offbeat.database;

import com.jalvirel.io.request.Element;
import com.jalvirel.io.request.MySAXParser;
import com.jalvirel.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Database class used by applications to access static fixed size database
 * connection pools, makes connections available to applications
 * @see		com.jalvirel.offbeat.database.FixedPooler
 * @see		com.jalvirel.offbeat.database.DBConnection
 * @see		com.jalvirel.offbeat.database.JDBCHandler
 * @see		com.jalvirel.offbeat.database.UserDatabase
 */

public class DBConnections {

	/**
	 * The key is the app name joined to the NAME attribute; for example, app "shop" with NAME
	 * "main" gives "shopmain", and the same key finds the pool in appConnPools.
	 */
	private Hashtable connections;
	private Hashtable appConnPools;
	private Logger logger;

	public DBConnections() {
		connections = new Hashtable();
		appConnPools = new Hashtable();
		logger = new Logger(".." + File.separator + "logs" +
			File.separator + "internal.log");
		readAll();
		Enumeration e = connections.keys();
		String key;
		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			DBConnection con = (DBConnection)connections.get(key);
			JDBCHandler jdbch;
			try {
				jdbch = new JDBCHandler(con.driver, con.url, 
					con.username, con.passwd);
				// FixedPooler opens poolsize connections up front; if any of them fails, the catch
				// below skips this entry, so no pool is stored and later lookups by its key fail.
				FixedPooler pooler = new FixedPooler(jdbch, con.poolsize);
				appConnPools.put(con.app + con.name, pooler);
			} catch (CreateException ex) {
				logger.log("Error while creating database connection pool " + con.app + "/" + con.name + ": " + ex.getMessage());
			} catch (ClassNotFoundException ex) {
				logger.log("Error while creating database connection pool " + con.app + "/" + con.name + ": " + ex.getMessage());
			}
		}
	}

	/**
	 * Returns null when the key has no pool, when the fetch throws, or when reconnecting fails; a
	 * non-null result is meant to come back through retConnection.
	 */
	public synchronized Connection getConnection(String key) {
		Connection conn;

		if (appConnPools.containsKey(key)) {
			try {
				conn = (Connection)((FixedPooler)appConnPools.get(key)).fetch();
				if (conn.isClosed()) {
					// try to reconnect
					DBConnection con = (DBConnection)connections.get(key);
					try {
						Class.forName(con.driver).newInstance();
						conn = DriverManager.getConnection(con.url, con.username, con.passwd);
						conn.setAutoCommit(true);
						return conn;
					} catch (java.lang.Exception ex) {
						logger.log("Exception in getConnection, can't connect to database " + key + ": " + ex.getMessage());
						System.out.println("Exception in getConnection, can't connect to database " + key + ": " + ex.getMessage());
						return null;
					}
				}
				else
					return conn;
			} catch (java.lang.Exception ex) {
				logger.log("Can't connect to database [" + key + "]");
				return null;
			}
		} else {
			logger.log("Can't connect to database [" + key + "]");
			return null;
		}
	}

	public synchronized void retConnection(String key, Connection conn) {
		if (appConnPools.containsKey(key)) {
			((FixedPooler)appConnPools.get(key)).release(conn);
		}
	}

	public synchronized ResultSet runQuery(String key, String query) {
		Connection conn;

		if (appConnPools.containsKey(key)) {
			try {
				conn = (Connection)((FixedPooler)appConnPools.get(key)).fetch();
				if (conn.isClosed()) {
					// try to reconnect
					DBConnection con = (DBConnection)connections.get(key);
					try {
						Class.forName(con.driver).newInstance();
						conn = DriverManager.getConnection(con.url, con.username, con.passwd);
						conn.setAutoCommit(true);
					} catch (java.lang.Exception ex) {
						logger.log("Exception in runQuery, can't connect to database " + key + ": " + ex.getMessage());
						System.out.println("Exception in runQuery, can't connect to database " + key + ": " + ex.getMessage());
						return null;
					}
				}
				// The connection goes back to the pool before the query runs, so another caller
				// may share it while the result set is open; closing the result set closes the
				// statement.
				retConnection(key, conn);
				Statement stmt = conn.createStatement();
				stmt.closeOnCompletion();
				return stmt.executeQuery(query);
			} catch (Exception ex) {
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * Returns the affected row count (0 or more) on success, -1 if fetching or executing throws,
	 * -2 if the key has no pool, and -3 if reconnecting fails.
	 */
	public synchronized int runUpdate(String key, String query) {
		Connection conn;

		if (appConnPools.containsKey(key)) {
			try {
				conn = (Connection)((FixedPooler)appConnPools.get(key)).fetch();
				if (conn.isClosed()) {
					// try to reconnect
					DBConnection con = (DBConnection)connections.get(key);
					try {
						Class.forName(con.driver).newInstance();
						conn = DriverManager.getConnection(con.url, con.username, con.passwd);
						conn.setAutoCommit(true);
					} catch (java.lang.Exception ex) {
						logger.log("Exception in runUpdate, can't connect to database " + key + ": " + ex.getMessage());
						System.out.println("Exception in runQuery, can't connect to database " + key + ": " + ex.getMessage());
						return -3;
					}
				}
				// As in runQuery, the connection is back in the pool before the update runs; the
				// finally block closes the statement whether or not executeUpdate throws.
				retConnection(key, conn);
				Statement stmt = conn.createStatement();
				try {
					return stmt.executeUpdate(query);
				} finally {
					stmt.close();
				}
			} catch (Exception ex) {
				return -1;
			}
		}
		else
			return -2;
	}

	/**
	 * Scans ../apps for subdirectories whose names do not start with "Inactive" and that contain
	 * conf/db_connections.xml; if the apps directory cannot be listed, connections stays empty.
	 */
	private synchronized void readAll() {
		Hashtable dbfiles = new Hashtable();
		File path = new File(".." + File.separator + "apps");
		String files[] = path.list();
		if (files == null)
			return;
		for(int i=0; i<files.length; i++) {
			File f = new File(path, files[i]);
			if (f.isDirectory() && !f.getName().startsWith("Inactive")) {
				File f2 = new File(f.getPath() + File.separator + "conf" + 
					File.separator + "db_connections.xml");
				if (f2.exists()) {
					dbfiles.put(f.getName(), f2);
				}
			}
		}
		Enumeration e = dbfiles.keys();
		while (e.hasMoreElements()) {
			String app = (String)e.nextElement();
			try {
				MySAXParser parser = new MySAXParser();
				Collection result = parser.parse(getFile(((File)dbfiles.get(app)).getPath()));
				Iterator it = result.iterator();
				Element elem;
				DBConnection con = new DBConnection();
				int i=0;
				while (it.hasNext()) {
					elem = (Element)it.next();
					// Each CONNECTION element starts a new DBConnection, and DRIVER, DB_URL and
					// USERNAME fill it in. The entry is stored only when PASSWORD is reached, so
					// an entry with no PASSWORD element is never registered.
					if (elem.getQName().equals("CONNECTION")) {
						con = new DBConnection();
						con.app = app;
						con.name = elem.getAttribute("NAME");
						// A non-numeric POOLSIZE throws NumberFormatException, which is caught
						// below and stops reading the rest of this app's file; entries stored
						// before it remain.
						con.poolsize = Integer.parseInt(elem.getAttribute("POOLSIZE"));
					} else if (elem.getQName().equals("DRIVER")) {
						con.driver = elem.getValue();
					} else if (elem.getQName().equals("DB_URL")) {
						con.url = elem.getValue();
					} else if (elem.getQName().equals("USERNAME")) {
						con.username = elem.getValue();
					} else if (elem.getQName().equals("PASSWORD")) {
						con.passwd = elem.getValue();
						connections.put(app + con.name, con);
					}
				}
			} catch (java.lang.Exception ex) {
				System.out.println("EX: " + ex.getMessage());
			}
		}
	}
	
	private synchronized String getFile(String filename) throws IOException {
		FileReader fr;
		BufferedReader br;
		String a;
		File f = new File(filename);
		// File.length returns 0 for a missing file as well, so a missing file and an empty one
		// both raise this IOException.
		int len = (int)f.length();
		if (len == 0)
			throw new IOException("File length is zero: " + filename);
		StringBuffer strbuff = new StringBuffer();
		a = new String();
		fr = new FileReader(f);
		br = new BufferedReader(fr);
		// readLine drops line terminators, so lines are joined with no separator between them.
		while ((a = br.readLine()) != null) 
			strbuff.append(a);
		br.close();
		return strbuff.toString();
	}
}
