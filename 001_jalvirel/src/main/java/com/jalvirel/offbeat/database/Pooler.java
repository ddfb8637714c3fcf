package com.jalvirel.offbeat.database;

/**
 * Base interface for the pooling subsystem
 * @see		com.jalvirel.offbeat.database.PoolHandler
 */

public interface Pooler {

	/**
	 * Fetch an object from the pool
	 * @return		Object
	 */
	Object fetch() throws FetchException;
	
	/**
	 * Release an object back to the pool
	 */
	void release(Object obj);
}
