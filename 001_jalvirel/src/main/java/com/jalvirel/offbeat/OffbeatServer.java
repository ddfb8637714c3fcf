/*
 * Starts the server. The constructor opens the internal log, loads application classes from
 * ../apps and reads the main configuration, and start then launches the TCP listener from that
 * configuration. classList is static so that getMetaContent and getAllClasses can serve lookups
 * after a server has been constructed, and both lock on it. userList and sessionList are created
 * only when the configuration read returns 0.
 */
package com.jalvirel.offbeat;

import com.jalvirel.btree.BTree;
import com.jalvirel.classloader.ClassList;
import com.jalvirel.conf.Conf;
import com.jalvirel.content.MetaContent;
import com.jalvirel.io.tcp.TcpRequestListener;
import com.jalvirel.lists.SessionList;
import com.jalvirel.lists.UserList;
import com.jalvirel.logger.Logger;
import com.jalvirel.timer.BasicTimer;

import java.io.File;

public class OffbeatServer {

	static ClassList classList;
	private UserList userList;
	private SessionList sessionList;
	private BasicTimer t;
	private Logger logger;
	private Conf conf;

	public OffbeatServer() {
		t = new BasicTimer();
		conf = new Conf();

		logger = new Logger(".."+File.separator+"logs"+File.separator+"internal.log");
		logger.log("\n\nStarting "+Conf.SERVER_NAME);
		System.out.println("\n\nStarting "+Conf.SERVER_NAME+"\n");

		logger.log("Loading applications...");
		System.out.println("Loading applications");
		classList = new ClassList(".."+File.separator+"apps");

		logger.log("Reading the configuration... ");
		System.out.print("Reading the configuration... ");
		// Only a result of 0 creates the user and session lists. Any other result leaves them null
		// and logs the failure.
		if(conf.readMainConf() == 0) {
			System.out.println("done");
			userList = new UserList();
			sessionList = new SessionList();
		} else {
			logger.log("Could not read the conf file: server.xml");
			System.out.println("Could not read the conf file: server.xml");
		}
	}

	public void start() {
		
		try {
			// All six settings are parsed as numbers. A missing or non-numeric value makes
			// parseInt or parseLong throw, and the catch below logs it instead of starting the
			// listener.
			new TcpRequestListener(Integer.parseInt(conf.getProperty("xml_port")),Integer.parseInt(conf.getProperty("client_timeout")),Integer.parseInt(conf.getProperty("max_clients")),Long.parseLong(conf.getProperty("max_request_length")),Long.parseLong(conf.getProperty("max_response_length")),Integer.parseInt(conf.getProperty("class_loading_mode"))).start();
		} catch(Exception e) {
			logger.log("Exception while creating the listener: "+e.getMessage());
			System.out.println("Exception while creating the listener: "+e.getMessage());
		}
	}


	public static MetaContent getMetaContent(String name) {
		synchronized(classList) {
			try {
				if(classList == null) {
					System.out.println("");
				}
				// Callers get null when loading fails with any of the caught exceptions, including
				// a loaded class that is not a MetaContent.
				return (MetaContent)classList.getClass(name);
			} catch(IllegalAccessException e) {
				return null;
			} catch(InstantiationException e) {
				return null;
			} catch(ClassCastException e) {
				return null;
			} catch(NullPointerException e) {
				return null;
			}
		}
	}

	public static BTree getAllClasses() {
		synchronized(classList) {
			return classList.getAllClasses();
		}
	}
}
