/*
 * Creates groups from each application's conf/groups.xml as soon as the reader is constructed.
 * readAll lists the directories under ../apps and collects those holding that file. It parses each
 * file into a flat sequence of elements and turns every NAME followed by a DESCRIPTION into a
 * createGroup call on the listener. A failure in one application's file is printed, and the
 * remaining files are still read.
 */
package com.jalvirel.offbeat;

import com.jalvirel.io.request.Element;
import com.jalvirel.io.request.MySAXParser;
import com.jalvirel.io.tcp.TcpRequestListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class GroupReader {
	
	private TcpRequestListener parent;

	public GroupReader(TcpRequestListener parent) {
		this.parent = parent;
		readAll();
	}

	private void readAll() {

		Hashtable allConfFiles = new Hashtable();
		File applications = new File(".."+File.separator+"apps");
		// list returns null when ../apps is missing or not a directory, and then no groups are
		// created.
		String subdirs[] = applications.list();
		if(subdirs == null) {
			return;
		}

		for(int i=0;i<subdirs.length;i++) {
			File currentApp = new File(applications,subdirs[i]);
			if(currentApp.isDirectory()) {
				File groupsFile = new File(currentApp.getPath()+File.separator+"conf"+File.separator+"groups.xml");
				if(groupsFile.exists()) {
					allConfFiles.put(currentApp.getName(),groupsFile);
				}
			}
		}

		// Applications are read in Hashtable enumeration order, which is unspecified.
		for(Enumeration e = allConfFiles.keys();e.hasMoreElements();) {
			String app = (String)e.nextElement();

			try {
				MySAXParser mySAX = new MySAXParser();
				Collection groupConf = mySAX.parse(getFile(((File)allConfFiles.get(app)).getPath()));
				boolean readName = false;
				Iterator iter = groupConf.iterator();
				String groupName = new String("");
				while(iter.hasNext()) {
					Element element = (Element)iter.next();
					// A NAME is held until the next DESCRIPTION. A second NAME before it replaces
					// the first, and a DESCRIPTION with no pending NAME is ignored. For example,
					// NAME "lobby" then DESCRIPTION "Main room" gives createGroup(app, "lobby",
					// "Main room").
					if(element.getQName().equals("NAME")) {
						readName = true;
						groupName = element.getValue();
					} else if(element.getQName().equals("DESCRIPTION")) {
						if(readName) {
							parent.createGroup(app,groupName,element.getValue());
						}
						readName = false;
					}
				}
			} catch(Exception e2) {
				System.out.println("EX: "+e2.getMessage());
			}
		}

		applications = null;
		allConfFiles = null;
	}

	private String getFile(String fileName) throws IOException {

    String line = new String();
    StringBuffer content = new StringBuffer();

    File theFile = new File(fileName);

    // An empty file throws here, and readAll catches the exception and skips that application.
    if( theFile.length() == 0){
      throw new IOException("File length is zero: "+fileName);
    }
    BufferedReader bufferedReader = new BufferedReader(new FileReader(theFile));

    try {
      while((line = bufferedReader.readLine()) != null){
        // readLine strips line breaks, so the parser receives the whole file as one line.
        content.append(line);
      }
    } finally {
      bufferedReader.close();
    }

    return content.toString();
		
	}
}
