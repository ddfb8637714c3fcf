package com.jalvirel.offbeat.database;

/**
 * NoArgHandler is a base implementation of database pool handling
 */

public class NoArgHandler extends BaseHandler {
	
	private Class classtype;
	
	/**
	 * Constructor for no argument object
	 * @param		classname		Class for object to return
	 */
	public NoArgHandler(Class classname) {
		classtype = classname;
	}
	
	/**
	 * Creates a new object from the handler
	 * @return		Newly created object
	 */
	public Object create() throws CreateException {
		try {
			// Needs an accessible no-argument constructor. Any reflective failure is turned into a
			// CreateException.
			return classtype.newInstance();
		} catch (Exception e) {
			throw new CreateException(e.toString());
		}
	}
}
