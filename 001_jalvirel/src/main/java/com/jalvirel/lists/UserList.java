/*
 * Indexes User objects in a BTree named "users", keyed by publicID wrapped in a BTreeStringKey.
 * Each method builds a fresh key, and getUser returns null when no user matches.
 */
package com.jalvirel.lists;

import com.jalvirel.btree.BTree;
import com.jalvirel.btree.BTreeStringKey;

/** This class is used to hold a list of all clients using the system.
 *
 *
 */

public class UserList {

	private BTree userList;

	public UserList() {
		userList = new BTree("users");
	}

	public int addUser(String publicID, User user) {
		BTreeStringKey key = new BTreeStringKey();
		key.key = publicID;
		return userList.add(key,user);
	}

	public int updateUser(String publicID, User user) {
		BTreeStringKey key = new BTreeStringKey();
		key.key = publicID;
		// Replaces by deleting before adding. The delete result is ignored, so an absent publicID
		// just gets added, and the caller sees only the result of add.
		userList.delete(key);
		return userList.add(key,user);
	}

	public User getUser(String publicID) {
		BTreeStringKey key = new BTreeStringKey();
		key.key = publicID;
		User user = (User)userList.seek(key);
		if(user != null) {
			return user;
		} else {
			return null;
		}
	}

	public int removeUser(String publicID) {
		BTreeStringKey key = new BTreeStringKey();
		key.key = publicID;
		return userList.delete(key);
	}

}
