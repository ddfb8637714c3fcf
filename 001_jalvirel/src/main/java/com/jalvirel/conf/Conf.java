/*
 * Reads the server's XML configuration through readMainConf, then answers lookups for named
 * properties, the provider and the admin email. The file is read whole into one string and parsed
 * into elements. Each PROPERTY element's NAME attribute and value go into the property store,
 * while a SERVER element sets the provider and email.
 */
package com.jalvirel.conf;

import com.jalvirel.io.request.Element;
import com.jalvirel.io.request.MySAXParser;
import com.jalvirel.lists.BaseObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class Conf{

    private BaseObject data;
    private String admin_email = new String();
    private String provider = new String();
    public static String SERVER_NAME = new String("Offbeat Server v1.0.0p DEV");

	public Conf(){

	    data = new BaseObject();

	}

    /**
     * Returns 0 after parsing, or -1 if reading or parsing throws; in that case provider and email
     * keep their earlier values, empty at first.
     */
    public int readMainConf(){

		MySAXParser db = new MySAXParser();

		Collection elements = null;
	
		try{
			// The path is relative to the working directory: ../conf/server.xml.
			elements = db.parse(getFile("..".concat(File.separator).concat("conf").concat(File.separator).concat("server.xml")));
		} catch (Exception e){
			return -1;
		}

	Iterator i = elements.iterator();
	Element elem = null;

	while(i.hasNext()){

	    elem = (Element) i.next();

	    if(elem.getQName().equals("PROPERTY")){

		data.setProperty(elem.getAttribute("NAME"), elem.getValue());

	    }else if(elem.getQName().equals("SERVER")){

		provider = elem.getAttribute("PROVIDER");
		admin_email = elem.getAttribute("ADMIN_EMAIL");

	    }
	}
	return 0;
    }

    public String getProperty(String key){

	return data.getProperty(key);

    }

    public String getProvider(){

	return provider;

    }

	public String getAdminEmail(){

	    return admin_email;

	}

    private String getFile(String fName) throws IOException{

	File f = new File(fName);

	// File.length gives 0 for a missing file as well as an empty one, so both end up as this
	// IOException.
	if(f.length() == 0){
	    throw new IOException("File length is zero: " + fName);
	}

	StringBuffer xmlText = new StringBuffer();
	String temp = new String();
	BufferedReader in = new BufferedReader(new FileReader(f));
	// readLine drops line breaks, so the lines are joined with nothing between them.
	while((temp = in.readLine()) != null){
	    xmlText.append(temp);
	}
	in.close();
	return xmlText.toString();
	
    }
}
