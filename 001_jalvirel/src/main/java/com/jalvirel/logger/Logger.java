/*
 * Writes timestamped lines to one file named at construction. Each log call builds "time
 * message\r\n" and hands the bytes to SynchronizedLogger, which appends them. A write failure is
 * printed, and log still returns 0.
 */
package com.jalvirel.logger;

import java.io.IOException;
import java.util.Calendar;

public class Logger {

	private String file;

	public Logger(String f) {
		file = new String(f);
	}

	public int log(String msg) {
		msg = getTime()+" "+msg+"\r\n";
		put(msg);
		return 0;
	}

	public int log(String part1, String part2) {
		// Joins the two parts with a single space.
		String msg = getTime()+" "+part1+" "+part2+"\r\n";
		put(msg);
		return 0;
	}

	private synchronized void put(String msg) {
		try {
			SynchronizedLogger.doLog(file,msg.getBytes());
		} catch(IOException e) {
			System.out.println("Unable to write to file: "+file);
		}
	}

	private String getTime() {
		Calendar myCalendar = Calendar.getInstance();

		return (myCalendar.get(Calendar.DATE)+"."+(myCalendar.get(Calendar.MONTH)+1)+"."+myCalendar.get(Calendar.YEAR)+" "+myCalendar.get(Calendar.HOUR_OF_DAY)+":"+myCalendar.get(Calendar.MINUTE)+":"+myCalendar.get(Calendar.SECOND));
	}

}
