/*
 * Creates, checks and closes JDBC connections for FixedPooler. The constructor loads the driver
 * class once, and create opens a new autocommit connection from the stored URL and credentials.
 * verify reports closed connections as invalid, so fetch discards them, and destroy closes a
 * connection.
 */
package com.jalvirel.offbeat.database;

import com.jalvirel.logger.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This is a basic implementation of PoolHandler for JDBC connections
 * @see		com.jalvirel.offbeat.database.FixedPooler
 */

public class JDBCHandler implements PoolHandler {

	protected String url;
	protected String user;
	protected String pwd;
	private Logger logger;

	public JDBCHandler(String driver, String url, String user,
		String password) throws ClassNotFoundException {
		logger = new Logger(".." + File.separator + "logs" +
			File.separator + "internal.log");
		try {
			// A driver load failure is only logged, so construction still succeeds and any later
			// error comes from create.
			Class.forName(driver).newInstance();
		} catch (Exception ex) {
			System.out.println("Error while loading JDBC driver " + ex.getMessage());
			logger.log("Error while loading JDBC driver " + ex.getMessage());
		}
        this.url = url;
        this.user = user;
        this.pwd = password;
	}

	public Object create() throws CreateException {
		try {
			Connection conn = DriverManager.getConnection(url, user, pwd);
			conn.setAutoCommit(true);
			return conn;
		} catch (SQLException e) {
			logger.log("Error creating database connection: " + e.toString());
			System.out.println("Error creating database connection: " + e.toString());
			// The SQLException text becomes the CreateException message, which FixedPooler.fetch
			// wraps again in a FetchException.
			throw new CreateException(e.toString());
		}
	}
	
	public void destroy(Object o) {
		try {
			((Connection)o).close();
		} catch (SQLException e) {
		}
	}
	
	public boolean verify(Object o) {
		try {
			// If isClosed itself throws, the connection also counts as invalid.
			return !((Connection)o).isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
}
