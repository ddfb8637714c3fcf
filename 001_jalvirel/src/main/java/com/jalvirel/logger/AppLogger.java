/*
 * Queues per-application log messages from any thread and writes them, timestamped, on this
 * thread. log appends an application/text pair to msgHolder and wakes run. run takes pairs in
 * arrival order, appends each to that application's log file and forwards it to the users
 * registered through receiveLogMessages. receiverList maps an application name to a Vector of
 * publicIDs and has its own lock, and removeLogReceiver drops one publicID from every application.
 * Nothing is written until the thread has been started.
 */
package com.jalvirel.logger;

import com.jalvirel.io.tcp.TcpRequestListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AppLogger extends Thread {

	/**
	 * Holds pending String[2] pairs, with element 0 the application and element 1 the text. It is
	 * also the lock and monitor shared by log and run.
	 */
	private Vector msgHolder;
	private TcpRequestListener trl;
	private Hashtable receiverList ;

	public AppLogger(TcpRequestListener trl) {
		msgHolder = new Vector();
		receiverList = new Hashtable();
		this.trl = trl;
	}

	public void log(String forApp, String msg) {
		synchronized(msgHolder) {
			String tmp[] = new String[2];
			tmp[0] = forApp;
			tmp[1] = msg;
			msgHolder.addElement(tmp);
			// Notifies inside the lock so that a run loop blocked in wait() wakes and takes the
			// new pair.
			msgHolder.notify();
		}
	}

	public void run() {
		// One open log stream per application, kept for the lifetime of the thread
		Hashtable outputs = new Hashtable();
		String separator = File.separator;

		while(true) {
			String tmp[] = null;
			synchronized(msgHolder) {
				// Uses a loop rather than an if, so a wakeup or interrupt with nothing queued goes
				// back to waiting.
				while(msgHolder.isEmpty()) {
					try {
						msgHolder.wait();
					} catch(InterruptedException e) {}
				}
				
				tmp = (String[])msgHolder.firstElement();
				msgHolder.removeElementAt(0);

				// Drops empty messages here, so they are neither written nor forwarded.
				if(tmp[1].equals("")) {
					continue;
				}

				BufferedOutputStream bOS = null;
				FileOutputStream fOS = null;
				try {

					// Opens each application's file once, in append mode, and later messages reuse
					// the cached stream. For example, app "chat" logs to
					// ../apps/chat/logs/application.log. If the open fails, nothing is cached and
					// the next message tries again.
					if(!outputs.containsKey(tmp[0])) {
						String logFile = ".."+separator+"apps"+separator+""+tmp[0]+separator+"logs"+separator+"application.log";
						fOS = new FileOutputStream(logFile,true);
						bOS = new BufferedOutputStream(fOS);
						outputs.put(tmp[0],bOS);
					}

					// Receivers get the timestamped text without the line ending, which is added
					// only for the file.
					tmp[1] = getTime()+" "+tmp[1];
					sendLogMessage(tmp[0],tmp[1]);
	
					tmp[1] += "\r\n";

					bOS = (BufferedOutputStream)outputs.get(tmp[0]);
					// The write happens while msgHolder is held, so log callers wait until this
					// message is flushed. getBytes uses the platform default charset.
					bOS.write(tmp[1].getBytes());
					bOS.flush();

				} catch(IOException e) {
					System.out.println("Unable to write application log file: "+e.getMessage());
				}
			}
		}
	}


	/**
	 * A true forward adds publicID to the application's list once, creating the list on first use.
	 * A false forward removes it, and an emptied list stays in the map.
	 */
	public void receiveLogMessages(String application, String publicID, boolean forward) {
		if(forward) {
			synchronized(receiverList) {
				if(receiverList.containsKey(application)) {
					Vector receiver = (Vector)receiverList.get(application);
					if(!receiver.contains(publicID)) {
						receiver.add(publicID);
						receiverList.put(application,receiver);
					}
				} else {
					Vector receiver = new Vector();
					receiver.add(publicID);
					receiverList.put(application,receiver);
				}
			}
		} else {
			synchronized(receiverList) {
				if(receiverList.containsKey(application)) {
					Vector receiver = (Vector)receiverList.get(application);
					receiver.remove(publicID);
				}
			}
		}
	}

	public void removeLogReceiver(String publicID) {
		synchronized(receiverList) {
			Enumeration e = receiverList.elements();
			while(e.hasMoreElements()) {
				Vector receiver = (Vector)e.nextElement();
				receiver.remove(publicID);
			}
		}
	}

	private void sendLogMessage(String application, String message) {
		synchronized(receiverList) {
			if(receiverList.containsKey(application)) {
				// Each receiver gets the same MSG element with TYPE 4, carrying the message in a
				// CDATA section.
				String msg = new String("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><MSG TYPE=\"4\"><![CDATA["+message+"]]></MSG>");
				Vector v = (Vector)receiverList.get(application);
				for(int i=0;i<v.size();i++) {
					String userID = (String)v.get(i);
					trl.sendUser(userID,msg);
				}
			}
		}
	}

	private String getTime() {
		Calendar myCalendar = Calendar.getInstance();

		// Builds day.month.year hour:minute:second without zero padding. MONTH is zero-based,
		// hence the +1.
		return (myCalendar.get(Calendar.DATE)+"."+(myCalendar.get(Calendar.MONTH)+1)+"."+myCalendar.get(Calendar.YEAR)+" "+myCalendar.get(Calendar.HOUR_OF_DAY)+":"+myCalendar.get(Calendar.MINUTE)+":"+myCalendar.get(Calendar.SECOND));
	}

}
