/*
 * Appends bytes to a file, opening and closing it on every call. Because the method is static
 * synchronized, only one write runs at a time across all callers.
 */
package com.jalvirel.logger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SynchronizedLogger {

	public static synchronized void doLog(String file, byte[] msg) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(file,true);
		BufferedOutputStream bufferedFOS = new BufferedOutputStream(fileOutputStream);
		try {
			bufferedFOS.write(msg);
			bufferedFOS.flush();
		} finally {
			bufferedFOS.close();
		}
	}

}
