/*
 * Gives one application its own view of a shared object table by prefixing every name with the
 * application name. getObject returns null for unset names, and setting a null object throws.
 */
package com.jalvirel.offbeat;

import java.util.Hashtable;

public class UserObjectPool {

	private Hashtable objectPool;
	private String app;

	public UserObjectPool(Hashtable objectPool, String app) {
		this.objectPool = objectPool;
		this.app = app;
	}

	public Object getObject(String name) {
		if(objectPool.containsKey(app+name)) {
			return objectPool.get(app+name);
		} else {
			return null;
		}
	}

	public boolean isSet(String name) {
		return objectPool.containsKey(app+name);
	}

	public void setObject(String name, Object o) {
		objectPool.put(app+name,o);
	}

	public void unsetObject(String name) {
		if(objectPool.containsKey(app+name)) {
			objectPool.remove(app+name);
		}
	}
}
