package com.jalvirel.offbeat.database;

/**
 * BaseHandler base class implementation of PoolHandler
 */

public abstract class BaseHandler implements PoolHandler {
	
	/**
	 * Is this a valid object
	 * @param	o		Object to test
	 */
	public boolean verify(Object o) {
		// Every object counts as valid by default, so FixedPooler.fetch never discards a pooled
		// object unless a subclass overrides this.
		return true;
	}
	
	/**
	 * Destroy the object
	 * @param	o		Object to destroy
	 */
	public void destroy(Object o) {
		/* Default is no-op */
	}
	
	/**
	 * Create a new object
	 * @return	Newly created object
	 * @exception	CreateException	If can't create an object
	 */
	public abstract Object create() throws CreateException;
}
