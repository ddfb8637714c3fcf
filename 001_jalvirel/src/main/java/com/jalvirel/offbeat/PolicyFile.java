/*
 * Loads a text file into one string at construction, ending every line with "\n" whatever line
 * ending the file used. A missing or unreadable file leaves an empty or partial string, with no
 * error reported.
 */
package com.jalvirel.offbeat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PolicyFile {

	String policyFile;

	public PolicyFile(String fileName) {
		policyFile = new String();

		File theFile = new File(fileName);
		StringBuffer content = new StringBuffer();
		BufferedReader bufferedReader = null;
		try {

			bufferedReader = new BufferedReader(new FileReader(theFile));
			String line = null;
			while((line = bufferedReader.readLine()) != null){
				policyFile += line+"\n";
			}
			bufferedReader.close();
		} catch(FileNotFoundException e) {
		} catch(IOException e) {
		}
	}

	public String getPolicyFile() {
		return policyFile;
	}

}
