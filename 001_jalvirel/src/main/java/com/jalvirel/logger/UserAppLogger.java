/*
 * Binds an application name so that application code can log plain text through the listener's
 * doLog.
 */
package com.jalvirel.logger;

import com.jalvirel.io.tcp.TcpRequestListener;

public class UserAppLogger {

	private String application;
	private TcpRequestListener trl;

	public UserAppLogger(TcpRequestListener trl,String application) {
		this.trl = trl;
		this.application = application;
	}

	public void log(String msg) {
		trl.doLog(application,msg);
	}
}
