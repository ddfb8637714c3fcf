package com.jalvirel.io.tcp;

import com.jalvirel.ban.BanList;
import com.jalvirel.lists.BaseObject;
import com.jalvirel.lists.Group;
import com.jalvirel.logger.AppLogger;
import com.jalvirel.logger.Logger;
import com.jalvirel.offbeat.GroupReader;
import com.jalvirel.offbeat.database.DBConnections;
import com.jalvirel.rethread.ReThread;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* A single threaded listener class that starts TcpRequestHandler instances in their own threads. 
* It also holds the database connection pools, the ban list, the users, the groups and the 
* application properties shared by the handlers.
*/

public class TcpRequestListener extends Thread {
	
	/** 
	* Port number the server socket listens on.
	*/
	private int port;
	 
	/** 
	* Socket timeout set on every accepted client socket.
	*/
	private int clientTimeout;
	 
	/** 
	* Maximum number of connections or threads available, fixed at 10.
	*/
	private int maxClients;

	/** 
	* The maximum number of characters a single request line may have.
	*/
	private long maxRequestLength;
	 
	/** 
	* The maximum number of characters a single response may have, if you execute a database query that 
	* returns a lot of records, this value may have to be quite large.
	*/
	private long maxResponseLength;

	// Loading mode passed on to each request handler
	private int loadingMode = 0;
	

	/**
	* Keeps the current thread count.
	*/
	public int threadCounter = 0;	

	/** 
	* Listening server socket, for client connections.
	*/
	private ServerSocket server;


	// The logger that shall be used by this class wide logging
	private Logger logger = new Logger("..".concat(File.separator).concat("logs").
									   concat(File.separator).concat("internal.log"));


	// Application logger that carries the application message log
	private AppLogger appLogger = new AppLogger(this);


	// Database connection pools
	private DBConnections dbcs;


	// Banned IP addresses
	private BanList banList;
	

	// All users (request handlers by ID) and all groups
	private Hashtable users = new Hashtable(), groups = new Hashtable(); 
	
	// Application properties, property by: "app"+"prop name"
	private Hashtable appProperties = new Hashtable();

	// Application users, users by application, basic objects 
	// with ID, name and app properties
	private Vector appUsers = new Vector();

	// Unique user ID counter
	private int uniqueCounter = 0;
		
	// Unique group ID counter
	private int uniqueGroupCounter = 0;

	// Random source for user, private and group IDs
	private final SecureRandom idRandom = new SecureRandom();

	/** 
	* Constructs a new TcpRequestListener instance.
	* 
	* @param _port The listener port.
	* @param _clientTimeout The client timeout.
	* @param _maxClients Unused; the client limit is fixed at 10.
	* @param _maxRequestLength The maximum request line length.
	* @param _maxResponseLength The maximum response line length, large query results need this.
	* @param _loadingMode The loading mode passed on to the request handlers.
	*/

	public TcpRequestListener(int _port, int _clientTimeout,
		int _maxClients, long _maxRequestLength, long _maxResponseLength, 
		int _loadingMode) {					
			
		this.port = _port;
		this.clientTimeout = _clientTimeout;
		this.maxClients = 10;
		this.maxRequestLength = _maxRequestLength;
		this.maxResponseLength = _maxResponseLength;
		this.loadingMode = _loadingMode;
												
		// Create the database connection pools
		System.out.print("Creating database connection pools... ");
		this.logger.log("Creating database connection pools");
		this.dbcs = new DBConnections(); 				



		// Read in the banned addresses
		System.out.print("done\nReading banned addresses... ");
		this.logger.log("Reading banned addresses");
		this.banList = new BanList("..".concat(File.separator).concat("conf").
								   concat(File.separator).concat("banlist.txt"));


		// Create the pre-defined groups
		System.out.print("done\nCreating pre-defined groups... ");
		this.logger.log("Creating pre-defined groups");					
		// GroupReader receives this listener only after dbcs and banList are set.
		new GroupReader(this); 
		System.out.println("done");
	}

	/** 
	* The main accept loop: opens the server socket and starts a request handler thread for 
	* each accepted client.
	*/

	public void run() {
		
		try {										
			// Application logger runs as a separate thread
			System.out.print("Starting application logger thread... ");
			this.logger.log("Starting application logger thread");
			// The application logger is started before the server socket exists. If the socket
			// cannot be opened, run returns and that logger thread keeps running.
			this.appLogger.start();

			this.logger.log("Starting socket listener on port: " + this.port);			
			System.out.print("done\nStarting the socket listener on port " + this.port + "... ");
			
			// Pending connection length = 1000
			this.server = new ServerSocket(this.port, 1000); 
			System.out.println("done\n\nServer ready to accept connections");

		} catch (IOException e) {

			this.logger.log("Exception while creating the tcp server socket: "+e.getMessage());						
			System.out.println("Exception while creating the tcp server socket: "+e.getMessage());
			return;
		}
				
		while(true) {

			try	{
				
				// Client socket accepted over server socket
				String userID = Long.toHexString(this.idRandom.nextLong()).concat(
								new Integer(this.uniqueCounter).toString());
				String privateID = Long.toHexString(this.idRandom.nextLong()).concat(
								   new Integer(this.uniqueCounter).toString());
				// Both IDs are built before accept blocks. A rejected connection discards them
				// without advancing uniqueCounter.
				Socket client = this.server.accept();

				// A new one, we also set the socket timeout for the newly created one
				client.setSoTimeout(this.clientTimeout);					
												
				int maxClients = 0;
				// maxClients is read under the same monitor as the thread counter.
				synchronized(this) { maxClients = this.maxClients; }

				// The limit is checked only after accept, so a client over the limit is connected
				// and then closed at once. This check runs before the ban check, so a full server
				// never consults the ban list.
				if (getThreadCount() >= maxClients) {

					synchronized(this.logger) {
						this.logger.log("Maximum number of clients connected. Not accepting connection from: " + 
						client.getInetAddress().getHostAddress());
					}
					System.out.println("Maximum number of clients connected. Not accepting connection from: " +
					client.getInetAddress().getHostAddress());
					client.close();																
					continue;
				}

				// Check if a banned IP address has tried to connect
				boolean isBanned = false;	
				synchronized(this.banList) { 
					// The concat yields the host address text that is compared against the ban
					// list.
					isBanned = 
					this.banList.isBannedAddress(new String("").concat(client.getInetAddress().getHostAddress())); 
				}

				if (isBanned) {
					synchronized(this.logger) {
						this.logger.log("IP address has been banned. Not accepting connection from: " +
						client.getInetAddress().getHostAddress());
					}
					System.out.println("IP address has been banned. Not accepting connection from: " +
					client.getInetAddress().getHostAddress());
					client.close();
					continue;
				}


				// We use this.dbcs as a monitor when creating and starting new threads.
				TcpRequestHandler handler = null;
				// Construction, registration and start share the dbcs monitor with every pool call
				// below. Starting a handler therefore waits for any query in progress, and a
				// handler cannot reach the pools before it is started.
				synchronized(this.dbcs) {
																					
					handler = new TcpRequestHandler(client, this, this.maxRequestLength, 
									  this.maxResponseLength, userID, privateID, this.loadingMode);
					// Add to our user table before the handler runs
					this.addUser(handler, userID);
					// The handler thread runs one priority step below this accept loop.
					new ReThread(handler, this.getPriority()-1).start();
				}

				// The count rises only after the handler has started. The thread count therefore
				// covers only clients that passed both checks.
				incThread();
				// Only this loop touches uniqueCounter, so it needs no lock.
				this.uniqueCounter++;

			} catch (IOException e) {

				// An IOException from accept or setSoTimeout is logged, and the loop keeps
				// accepting.
				synchronized(this.logger) { this.logger.log("IOException while accepting new client"); }
				System.out.println("IOException while accepting new client");				

			}
		}	
	}

	/** 
	* The finalize method, does nothing.
	*/

	protected void finalize() { }

	/**
	* Simple synchronized method that decreases the thread counter.
	*/

	public void decThread() { 

		synchronized(this) { this.threadCounter--; }
	}

	/**
	* Simple synchronized method that increases the thread counter.
	*/

	public void incThread() { 

		synchronized(this) { this.threadCounter++; }
	}


	/**
	* Getter method for the number of currently running threads.
	* 
	* @return int, with the number of threads currently running.
	*/

	public int getThreadCount() { 
	
		int ret = 0;
		synchronized(this) { ret = this.threadCounter; }
		return ret;			
	}

	/**
	* Method used to log onto the application logging channel. Uses the application logger thread 
	* instance of TcpRequestListener.
	* 
	* @param application The application whose log the message goes to.
	* @param message The message itself.
	*/
			
	public void doLog(String application, String message) {


		synchronized(this.appLogger) {
			
			this.appLogger.log(application, message);
		}
	}
	
	/**
	* Method used to register a TcpRequestHandler instance as log receiver, using the ID of that 
	* instance.
	* 
	* @param application The application whose log messages are received.
	* @param publicID The receiver ID.
	* @param forward True to start receiving them, false to stop.
	*/

	public void receiveLogMessages(String application, String publicID, boolean forward) {
			
		synchronized(this.appLogger) {
			
			this.appLogger.receiveLogMessages(application, publicID, forward);
			
		}
	}
	
	/**
	* Method used to unregister a TcpRequestHandler/application logger.
	* 
	* @param ID The TcpRequestHandler/logger to be unregistered.
	*/
	public void removeLogReceiver(String ID) {

		synchronized(this.appLogger) {

			this.appLogger.removeLogReceiver(ID);
		}

	}

	/**
	* Method used to return a database connection to the pool.
	* 
	* @param PoolName The pool to return the connection to.
	* @param conn The Connection (java.sql) to be returned.
	*/

	public void retConnection(String PoolName, Connection conn) {

		// All pool operations run under the dbcs monitor, one at a time across all handlers.
		synchronized(this.dbcs) {

			this.dbcs.retConnection(PoolName, conn);
		}
	}

	/**
	* Method used to get a database connection from the pool.
	* 
	* @param PoolName The pool to get the connection from.
	* @return The connection from the pool.
	*/

	public Connection getConnection(String PoolName) {

		Connection conn = null;
		synchronized(this.dbcs) {
						
			conn = this.dbcs.getConnection(PoolName);
		
		} 
		
		return conn;
	}

	/**
	* Method used to run a query on a connection from the pool.
	* 
	* @param PoolName The connection pool to be accessed.
	* @param query The query to be executed.
	* @return The ResultSet of the query.
	*/

	public ResultSet runQuery(String PoolName, String query) {

		ResultSet set = null;
		synchronized(this.dbcs) {
		
			// The ResultSet is returned after the lock is released, so the caller reads it outside
			// the dbcs monitor.
			set = this.dbcs.runQuery(PoolName, query);
		
		} 
		
		return set;
	}

	/**
	* Method used to run an update on a connection from the pool.
	* 
	* @param PoolName The connection pool to be accessed.
	* @param update The update to be executed.
	* @return int with the result of the update.
	*/


	public int runUpdate(String PoolName, String update) {

		int ret = 0;
		synchronized(this.dbcs) { ret = this.dbcs.runUpdate(PoolName, update); } 		
		return ret;
	}
	
	/**
	* Method used to set a property used by the application that is currently running.
	* 
	* @param app The application that the set property should apply to.
	* @param prop The property or attribute to be set.
	* @param val The value that the property should get.
	*/

	public void setApplicationProperty(String app, String prop, String val) {

		synchronized(this.appProperties) {

			// The key is app and prop joined with no separator, so "ab"+"c" and "a"+"bc" refer to
			// the same property. Hashtable rejects a null value with a NullPointerException.
			this.appProperties.put(app + prop, val);
		}
	}

	/**
	* Method used to get a property used by the application that is currently running.
	* 
	* @param app The application that the property requested should apply to.
	* @param prop The property or attribute to be returned.
	*
	* @return String with value belonging to the property called 'prop'.
	*/
	
	public String getApplicationProperty(String app, String prop) {

		String ret = null;
		synchronized(this.appProperties) {

			// Returns null when the property was never set or has been unset.
			ret = (String) this.appProperties.get(app + prop);
		}
		return ret;
	}

	/**
	* Method used to unset a property that is currently used by an application.
	* 
	* @param app The application name to be used.
	* @param prop The application property to be unset or removed.
	*/

	public void unsetApplicationProperty(String app, String prop) {

		synchronized(this.appProperties) {

			this.appProperties.remove(app + prop);
		}
	}

	/**
	* Method used to register the entrance of a new user into an application.
	* 
	* @param app The application name to be used.
	* @param ID The ID of the thread that is entering the application.
	* @param user The actual user name to be used.
	*/

	public void registerUser(String app, String ID, String user) {

		BaseObject entry = new BaseObject(); 
		entry.setProperty("app", app);		
		entry.setProperty("ID", ID);			
		entry.setProperty("name", user);			
		synchronized(this.appUsers) { this.appUsers.add(entry); }
	}
	
	/**
	* Method used to unregister the exit (or close) of an existing user in an application.
	* 
	* @param app The application name to be used.
	* @param ID The ID of the thread that is exiting or closing the application.
	*/

	public void unregisterUser(String app, String ID) {
		
		// Collect user names, and remove their application entries
		int count = 0;
		// If no entry matches, name stays empty and the leave message is still sent. If several
		// entries match, the last name found is used.
		String name = new String("");
		synchronized(this.appUsers) {
		
			Enumeration en = this.appUsers.elements();
			while(en.hasMoreElements()) {
		
				BaseObject obj = (BaseObject) en.nextElement();
				if (obj.getProperty("ID").equals(ID) && obj.getProperty("app").equals(app)) {
	
					name = obj.getProperty("name");
					this.appUsers.remove(count);
				}	
				
				count++;
			}
		}

		// Now send a message to all others that we are gone
		// <MSG TYPE="3" USER_ID="" NAME="" />	
		String msg2send = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
		"<MSG TYPE=\"3\" USER_ID=\"" + ID + "\" NAME=\"" + name + "\" />";
	
		// The message is sent after the appUsers lock is released. sendAll then takes that lock
		// again.
		sendAll(app, ID, msg2send);
	} 

	/**
	* Method used to unregister the exit (or close) of an existing user from an application that 
	* he/she was part of.
	* 
	* @param ID The ID of the thread that is exiting or closing the application.
	*/

	public void unregisterUser(String ID) {
		
		// Collect user names, and remove their application entries; a copy is walked, so every
		// entry is seen while they are removed
		String msg2send = new String("");
		synchronized(this.appUsers) {
		
			// sendAll runs while appUsers is still held. This works because Java monitors are
			// reentrant. One leave message goes out for each application the ID was registered in.
			Enumeration en = ((Vector) this.appUsers.clone()).elements();
			while(en.hasMoreElements()) {
		
				BaseObject obj = (BaseObject) en.nextElement();
				if (obj.getProperty("ID").equals(ID)) {

					String name = obj.getProperty("name");
					this.appUsers.remove(obj);

					String app = obj.getProperty("app");
					msg2send = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
					"<MSG TYPE=\"3\" USER_ID=\"" + ID + "\" NAME=\"" + name + "\" />";
	
					sendAll(app, ID, msg2send);
				}	
			}
		}		
	}
	
	/**
	* Method used to get hold of a hashtable (java.util.Hashtable) with all the existing users 
	* (their IDs) and their names in an application.  
	*
	* @param app The application used.
	* @param ID The ID not to be added to the resulting hashtable (myself for example).
	* @return The hashtable loaded (ID, name) of users in an application.
	*/

	public Hashtable getRegisteredUsers(String app, String ID) {

		Hashtable ret = new Hashtable();
		
		synchronized(this.appUsers) {

			Enumeration en = this.appUsers.elements();			
			while(en.hasMoreElements()) {
			 
				BaseObject be = (BaseObject) en.nextElement();
				if (be.getProperty("app").equals(app)) {

					if (!be.getProperty("ID").equals(ID)) {

						// A new table is built on every call, so later registrations do not change
						// the returned one.
						ret.put(be.getProperty("ID"), be.getProperty("name"));
					}
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	* Method used to send a message (xml) to all users in an application except user ID.
	* 
	* @param app The application name to be used.
	* @param ID The ID of the user to exclude when delivering the message (mine, for example).
	* @param msg The message/xml to be delivered.
	*/

	public void sendAll(String app, String ID, String msg) {

		synchronized(this.appUsers) {
 
			Enumeration en = this.appUsers.elements();
			while(en.hasMoreElements()) {
      		  
				BaseObject obj = (BaseObject) en.nextElement(); 
				// The sender is skipped. Locks are taken in the order appUsers then users.
				if (obj.getProperty("app").equals(app) && !obj.getProperty("ID").equals(ID)) {
																			
					TcpRequestHandler target = null;
					synchronized(this.users) {
												
						target = (TcpRequestHandler) this.users.get(obj.getProperty("ID"));										
			
					} 

					// Each ID in appUsers is expected to still be present in users when a message
					// is sent.
					target.send(msg);
				}							
			} 
		} 
	}

	/**
	* Method used to send a message (xml) to all users in an IO group.
	* 
	* @param ID The ID of the user to send the message from (myself, for example).
	* @param group_ID The ID of the group to send the message to.
	* @param msg The message (or xml) to send.
	* @return boolean with information on whether or not the specified group existed.
	*/

	public boolean sendGroup(String ID, String group_ID, String msg) {

		if (this.groupExists(group_ID)) {

			// Locks are taken in the order groups then users. The order must match sendAll's
			// appUsers-then-users so that neither method blocks the other in reverse.
			synchronized(this.groups) {

				Group grp = ((Group) this.groups.get(group_ID));
				Enumeration en = grp.getUsers();
				while(en.hasMoreElements()) {

					String id = (String) en.nextElement();
					if (!id.equals(ID)) {

						TcpRequestHandler target;
						synchronized(this.users) {												
							target = (TcpRequestHandler) this.users.get(id);
						} 			
						target.send(msg);
					}
				}
			}

			return true;

		} else {

			return false;
		}
	}

	/**
	* Method used to create a new IO group.
	* 
	* @param app The application name (we have app spaces).
	* @param name The name of the group.
	* @param description The description of the group.
	* @return String with the newly created group ID.
	*/

	public String createGroup(String app, String name, String description) {

		String ret = new String("");

		Group gr = null;
		synchronized(this) {  

			this.uniqueGroupCounter++;
			// The counter is incremented first, so the first group's ID ends in "1". This block
			// holds the same monitor as the thread counter.
			ret = Long.toHexString(this.idRandom.nextLong()).concat(new Integer(uniqueGroupCounter).toString());

			gr = new Group(ret, app, name, description);
		}

		// The group is stored under the application name followed by the group ID
		synchronized(this.groups) { this.groups.put(app + ret, gr); }
		// The caller gets the ID alone, but the map key is app followed by that ID. Lookups such
		// as groupExists, removeGroup and sendGroup must be given the combined key.
		return ret;
	}

	/**
	* Method used to remove an IO group.
	* 
	* @param group The group to remove.
	* @return boolean with information on whether or not the group was found.
	*/

	public boolean removeGroup(String group) {

		synchronized(this.groups) { 

			if (this.groups.containsKey(group)) {
				
				this.groups.remove(group);
				return true;	

			} else {

				return false;			
			}
		}
	}

	/**
	* Method used to check whether or not a certain group exists.
	* 
	* @param group The group ID to check for the existence of.
	* @return boolean with information on whether or not the group was found.
	*/

	public boolean groupExists(String group) {

		boolean ret;
		synchronized(this.groups) { ret = this.groups.containsKey(group); } 
		return ret;
	}

	/**
	* Method used to retrieve all groups of an application.
	* 
	* @param app The application to search installed groups for.
	* @return Vector with the ID's of the groups.
	*/

	public Vector getGroups(String app) {

		int count = 0;
		
		Vector ret = new Vector();
		synchronized(this.groups) {
		 	
			Enumeration en = this.groups.elements();
			while(en.hasMoreElements()) {
      		  
				Group gr = (Group) en.nextElement(); 
				// app must not be null.
				if (app.equals(gr.getApp())) {
		
					// This adds the group's own ID, not the map key it is stored under.
					ret.add(gr.getID());
				}
			} 
		} 

		return ret;			
	}

	/**
	* Method used to retrieve all groups of an application.
	* This method returns a list of Objects instead of only ID's.
	* 
	* @param app The application to search installed groups for.
	* @return Vector with the Group objects.
	*/
	public Vector getGroupsVector(String app) {

		int count = 0;
		
		Vector ret = new Vector();
		synchronized(this.groups) {
		 	
			Enumeration en = this.groups.elements();
			while(en.hasMoreElements()) {
      		  
				Group gr = (Group) en.nextElement(); 
				if (app.equals(gr.getApp())) {
		
					ret.add(gr);
				}
			} 
		} 

		return ret;			
	}


	/**
	* Method used to add a user to an existing group.
	* 
	* @param group_ID The group to add the user to.
	* @param ID The user to add to the group.
	* @param userName The name of the user in the group.
	* @return boolean with information on whether or not the group and user could be found.
	*/
	
	public boolean addUserToGroup(String group_ID, String ID, String userName) {
		
		boolean userExcists = false, groupExcists = false;
		// The user must be in the user table, but it does not need to be registered in any
		// application.
		synchronized(this.users) { userExcists = this.users.containsKey(ID); } 
		synchronized(this.groups) { groupExcists = this.groups.containsKey(group_ID); }
		
		if (userExcists && groupExcists) {

			synchronized(this.groups) { 

				((Group) this.groups.get(group_ID)).addUserToGroup(ID, userName);

			}

			return true;
		}
				
		return false;
	}

	/**
	* Method used to check up if a user is a member of a certain group.
	* 
	* @param group The group to be checked.	
	* @param ID The user to search the group for.
	* @return boolean with information on whether or not the user is a member of the group.
	*/

	public boolean isInGroup(String group, String ID) {

		
		synchronized(this.groups) {
		
			if (this.groups.containsKey(group)) {
			
				return ((Group) this.groups.get(group)).isInGroup(ID); 

			} else {

				return false;
			}
		} 
	}
	
	/**
	* Method used to remove a user from a group.
	* 
	* @param group The group to remove the user from.
	* @param ID The user to be removed.
	* @return boolean with the result of the removal, false if the group does not exist.
	*/
	
	public boolean removeUserFromGroup(String group, String ID) {
	
		synchronized(this.groups) { 

			if (groups.containsKey(group)) {

				return ((Group) this.groups.get(group)).removeUserFromGroup(ID); 

			} else {

				return false;
			}
		}
	}


	/**
	* Method used to retrieve the number of users/members of a group.
	* 
	* @param group The requested group.
	* @return int with the number of users/elements in the group, or -1 if the group does not exist.
	*/

	public int getUserCount(String group) {

		synchronized(this.groups) {

			if (groups.containsKey(group)) {

				return ((Group) this.groups.get(group)).getUserCount(); 

			} else {

				// -1 distinguishes a missing group from an empty one, which returns 0.
				return -1;
			}
		} 
	}

	/**
	* Method used to retrieve an enumeration with all the users/members of a group.
	* 
	* @param group The requested group.
	* @return Enumeration with ID's of all the users/elements in the group, or null if the group 
	* does not exist.
	*/
	
	public Enumeration getUsersInGroup(String group) {

		synchronized(this.groups) {

			if (groups.containsKey(group)) {

				return ((Group) this.groups.get(group)).getUsers(); 

			} else {

				return null;
			}
		}
	}
	
	/**
	* Method used to retrieve the name of a group.
	* 
	* @param group The group to search for.
	* @return String with the name of the group, or null if it could not be found.
	*/
	
	public String getGroupName(String group) {

		synchronized(this.groups) {

			// groupExists re-enters the groups monitor already held here.
			if (this.groupExists(group)) { 
	
				return ((Group) this.groups.get(group)).getName();
		
			} else {

				return null;
			}
		}		
	}

	/**
	* Method used to retrieve the description of a group.
	* 
	* @param group The group to search for.
	* @return String with the description of the group, or null if it could not be found.
	*/

	public String getGroupDescription(String group) {

		synchronized(this.groups) {

			if (this.groupExists(group)) { 
	
				return ((Group) this.groups.get(group)).getDescription();
		
			} else {

				return null;
			}
		}		
	}

	/**
	* Method used to set a property in a group.
	* 
	* @param group The group to set the property for.
	* @param prop The property to set.
	* @param val The value of the property.
	*/

	public void setGroupProperty(String group, String prop, String val) {

		// The group must exist; there is no existence check here.
		synchronized(this.groups) {

			((Group) this.groups.get(group)).setProperty(prop, val); 
		}		
	}

	/**
	* Method used to read out a property of a group.
	* 
	* @param group The group to search for.
	* @param prop The property that is searched for.
	* @return String with the value of the property.
	*/

	public String getGroupProperty(String group, String prop) {

		String ret;
		synchronized(this.groups) {

			// The group must exist; there is no existence check here.
			ret = ((Group) this.groups.get(group)).getProperty(prop); 
		}

		return ret;		
	}

	/**
	* Method used to remove a property from a group.
	* 
	* @param group The group to search for.
	* @param prop The property that is unset/removed.
	* @return Always true.
	*/

	public boolean unsetGroupProperty(String group, String prop) {

		synchronized(this.groups) { 

			((Group) this.groups.get(group)).unsetProperty(prop); 
		}

		return true;			
	}
	
	/**
	* Method used to drop a user from the application.
	* 
	* @param ID The user to drop.	
	*/ 

	public void dropUser(String ID) {

		// ID must be present in the user table.
		synchronized(this.users) {

			((TcpRequestHandler) this.users.get(ID)).drop(); 

		}
	}

	/**
	* Method used to remove an IP address from the banlist.
	* 
	* @param IP The IP to unban.	
	*/ 

	public void removeBanIP(String IP) {

		synchronized(this.banList) {
  
			this.banList.removeBannedAddress(IP);

		} 
	}

	/**
	* Method used to ban a specific user (find his IP and ban it).
	* 
	* @param ID The user selected to be banned.	
	*/

	public void banUser(String ID) {

		TcpRequestHandler trh;
		synchronized(this.users) {

			// ID must be present in the user table.
			trh = (TcpRequestHandler) users.get(ID);
		}
		
		synchronized(this.banList) {

			// The check and the add share one banList lock, so an address is never added twice by
			// this method. The handler is banned after the lock is released.
			if (!this.banList.isBannedAddress(trh.getIP())) {

				this.banList.addBannedAddress(trh.getIP());

			}
		} 
		
		trh.ban();
	}

	/**
	* Method used to ban an IP address.
	* 
	* @param IP The IP address to be added to the banlist.	
	*/

	public void banIP(String IP) {		

		synchronized(this.banList) {

			this.banList.addBannedAddress(IP);
		} 
	}
	
	/**
	* Method used to send a message to a single, selected user.
	* 
	* @param to The user to send the message to.	
	* @param msg The message for our selected user.
	*/

	public void sendUser(String to, String msg) {

		// The recipient must be present in the user table.
		synchronized(this.users) {

			((TcpRequestHandler) this.users.get(to)).send(msg); 
		}
	}

	/**
	* Method used to add a user to the system, administered by the TcpRequestListener.
	* 
	* @param th The user (request handler) to add.
	* @param ID The unique ID identifying the new user.
	*/
	public void addUser(TcpRequestHandler th, String ID) {
	
		synchronized(this.users) { this.users.put(ID, th); }

	}

	/**
	* Method used to remove a user from the system (when the socket has been closed).
	* 
	* @param ID The users/threads ID to be used.
	*/
	public synchronized void deleteUser(String ID) {  

		// All logins are removed also		
		unregisterUser(ID); 
		
		// And also from the groups that he/she was member of
		removeUserFromGroups(ID);

		// Hashtable methods synchronize on the table itself, which is the same monitor as the
		// synchronized(this.users) blocks.
		this.users.remove(ID);
		removeLogReceiver(ID);
	}

	/**
	* Method used to remove the user from any affiliated groups.
	* 
	* @param ID The user to be removed.
	*/
	private void removeUserFromGroups(String ID) {

		synchronized(this.groups) {

			Enumeration en = this.groups.keys();
			while(en.hasMoreElements()) {

				String gid = (String) en.nextElement();				
				// Only members are removed, not groups, so the key enumeration is not disturbed.
				// removeUserFromGroup re-enters the groups monitor, which Java allows.
				removeUserFromGroup(gid, ID);
			}
		}	
	}
}
