package com.jalvirel.lists;

import java.util.Enumeration;

public class Group extends BaseObject {

	private String id,app,name,description;
	private BaseObject userList;

	public Group(String id, String app, String name, String description) {
		userList = new BaseObject();
		this.id = id;
		this.app = app;
		this.name = name;
		this.description = description;
	}

	public String getID() {
		return id;
	}
	
	public String getApp() {
		return app;
	}

	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	/** This method adds an User to a group.
	 *
	 *	@param userID		The User.ID.
	 * @param userName	The name of the User in the group.
	 */

	public boolean addUserToGroup(String userID, String userName) {
		// Keyed by userID, so adding the same ID again replaces the stored name and leaves the
		// count unchanged.
		userList.setProperty(userID,userName);
		return true;
	}

	/** This method return if an user is in the group or not.
	 *
	 * @param publicID	The publicID of the user.
	 *	@return					true, if the user is in the group.
	 *								<br />				false, if the user is not in the group.
	 */

	public boolean isInGroup(String publicID) {
		// True only if a non-null name was stored under this key.
		if(userList.getProperty(publicID) != null) {
			return true;
		}
		return false;
	}

	/** This method removes an User from a group.
	 *
	 *	@param userID		The userID of the user.
	 */

	public boolean removeUserFromGroup(String userID) {
		// Removing an ID that is not in the group changes nothing, yet the method still returns
		// true.
		userList.unsetProperty(userID);
		return true;
	}

	/** This method returns the number of user in the group.
	 *
	 *	@return		The number of users in the group.
	 */

	public int getUserCount() {
		return userList.getPropertyCount();
	}

	/** This method returns all the keys, e.g. the userID's of the users in the group.
	 *
	 *	@return		An enumerator of userID's.
	 */

	public Enumeration getUsers() {
		// The enumeration yields the IDs passed as userID to addUserToGroup, in no defined order.
		return userList.getPropertyKeys();
	}
}
