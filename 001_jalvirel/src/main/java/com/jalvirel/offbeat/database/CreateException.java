package com.jalvirel.offbeat.database;

/**
 * CreateException, thrown when there is a problem creating a pool object
 * @see		com.jalvirel.offbeat.database.PoolHandler
 * @see		com.jalvirel.offbeat.database.FetchException
 * @see		com.jalvirel.offbeat.database.FixedPooler
 */

public class CreateException extends Exception {

	/**
	 * Constructor without message
	 */
	public CreateException() {
		// Used when there is no detail to report; getMessage() then returns null.
		super();
	}


	/**
	 * Constructor with message
	 * @param	s	Message
	 */
	public CreateException(String s) {
		// The message carries the underlying cause as text, since no cause object is kept.
		super(s);
	}
}
