package com.jalvirel.offbeat.database;

/**
 * FetchException, thrown when there are problems fetching a pool object
 * @see		com.jalvirel.offbeat.database.Pooler
 * @see		com.jalvirel.offbeat.database.CreateException
 * @see		com.jalvirel.offbeat.database.FixedPooler
 */

public class FetchException extends Exception {

	/**
	 * Constructor with no message
	 */
	public FetchException() {
		// Used when there is no detail to report.
		super();
	}

	/**
	 * Constructor with message
	 * @param	s	Message
	 */	
	public FetchException(String s) {
		// Usually wraps the text of a CreateException raised while growing the pool.
		super(s);
	}
}
