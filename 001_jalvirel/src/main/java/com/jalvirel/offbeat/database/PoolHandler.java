package com.jalvirel.offbeat.database;

/**
 * Pool handling class used to add validity, destructing, and creating methods
 * @see		com.jalvirel.offbeat.database.BaseHandler
 * @see		com.jalvirel.offbeat.database.JDBCHandler
 */

public interface PoolHandler {

	/**
	 * Is this item valid
	 */
	boolean verify(Object o);
	
	/**
	 * Destroy this item
	 */
	void destroy(Object o);
	
	/**
	 * Create a new item based on the handler
	 * @return		Created object
	 * @exception		CreateException		When can't create
	 */
	Object create() throws CreateException;
}
