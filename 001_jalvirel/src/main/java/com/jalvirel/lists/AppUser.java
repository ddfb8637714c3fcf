/*
 * Keeps User objects under string names in a Hashtable. getProperty returns null for an absent
 * name, and a null name or user makes setProperty throw.
 */
package com.jalvirel.lists;

import java.util.Hashtable;

public class AppUser {

	private Hashtable properties;
	
	public AppUser() {
		properties = new Hashtable();
	}

	public void AppUser() {
	}
	
	public void setProperty(String name, User clientUser) {
		properties.put(name,clientUser);
	}

	public User getProperty(String name) {
		return (User)properties.get(name);
	}

	public void unsetProperty(String name) {
		properties.remove(name);
	}

	public boolean isSet(String name) {
		return properties.containsKey(name);
	}

}
