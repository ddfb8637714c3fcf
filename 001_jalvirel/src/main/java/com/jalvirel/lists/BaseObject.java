/*
 * Holds string properties by name in a Hashtable, and Group, Session and User extend it. Lookups
 * return null for unknown names, null names or values make setProperty throw, and getPropertyKeys
 * enumerates keys in no fixed order.
 */
package com.jalvirel.lists;

import java.util.Enumeration;
import java.util.Hashtable;

/** A class to hold X number of properties.
 *
 *
 */

public class BaseObject {

	private Hashtable properties;
	
	public BaseObject() {
		properties = new Hashtable();
	}

	public void BaseObject() {
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public void setProperty(String name, String property) {
		properties.put(name,property);
	}

	public String getProperty(String name) {
		return (String)properties.get(name);
	}

	public void unsetProperty(String name) {
		properties.remove(name);
	}

	public Enumeration getPropertyKeys() {
		return properties.keys();
	}

	public boolean isSet(String name) {
		return properties.containsKey(name);
	}
}
