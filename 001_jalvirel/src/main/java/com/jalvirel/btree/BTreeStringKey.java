/*
 * Orders by String.compareTo; the other key must hold a String.
 */
package com.jalvirel.btree;

public class BTreeStringKey implements BTreeKey {

	public String key;

	public int compare(BTreeKey key) {
		return this.key.compareTo((String)key.getKey());
	}
	
	public Object getKey() {
		return key;
	}
	
}
