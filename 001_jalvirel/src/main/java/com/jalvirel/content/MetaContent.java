/*
 * Holds the per-request objects a handler works with and turns its Content into a complete
 * message. init must run first, since it creates the response, application, group, logger and
 * database objects. initHTTP or initXML then sets the request, and setUserData and setObjectPool
 * add the user and the pool. After processContent, getContent or getPushContent wraps the rendered
 * nodes, and the send getters pass on Content's delivery choices.
 */
package com.jalvirel.content;

import com.jalvirel.io.http.HttpOutputStream;
import com.jalvirel.io.request.Request;
import com.jalvirel.io.tcp.TcpOutputStream;
import com.jalvirel.io.tcp.TcpRequestListener;
import com.jalvirel.lists.User;
import com.jalvirel.logger.UserAppLogger;
import com.jalvirel.offbeat.UserApplication;
import com.jalvirel.offbeat.UserGroup;
import com.jalvirel.offbeat.UserObjectPool;
import com.jalvirel.offbeat.database.UserDatabase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for application content handlers.  The response is built through
 * a Content instance and wrapped in the XML message header and footer.
 *
 * @see Content
 */
public class MetaContent{

	public Request request;
	public Content response;
	private String responseString = new String("");
	public User user;
	public UserApplication application;
	public UserGroup group;
	public UserDatabase database;
	public UserObjectPool pool;
	public UserAppLogger logger;

	public MetaContent(){

	}

	/**
	 * Every helper gets the same listener and app name, so they all work on the listener's state
	 * for that app; publicId goes only to the response and application objects, and path only to
	 * the application.
	 */
	public void init(TcpRequestListener trl, String app, String publicId, String path){

		response = new Content(app, trl, publicId);
		application = new UserApplication(trl, app, publicId, path);
		group = new UserGroup(trl, app);
		logger = new UserAppLogger(trl, app);
		database = new UserDatabase(trl, app);

	}

	public void initHTTP(Request http_request)throws java.io.IOException{

		request = http_request;

	}

	public void initXML(Request xmlPacket) throws java.io.IOException{

		request = xmlPacket;

	}

	public void setUserData(User user)
	{
		this.user = user;
	}

	public void setObjectPool(Hashtable objectPool, String app)
	{
		pool = new UserObjectPool(objectPool, app);
	}

	/**
	 * Empty by default, so a handler that does not override it sends an MSG element with no body.
	 */
	public void processContent()throws Exception, CustomException{}

	/**
	 * Depends on init having run; before that database is null and this call throws
	 * NullPointerException.
	 */
	public void finalize() {
		database.finalize();
	}

	public int validateContent(){

		return 0;

	}

	/**
	 * Type 0 reply made of the header, the rendered nodes and </MSG>. For example, file a.xml,
	 * request r1 and no nodes give the declaration followed by <MSG TYPE="0" FILE="a.xml"
	 * REQUEST_ID="r1" ERRORS="0"></MSG>.
	 */
	public String getContent(String file, String request_id, String encoding) {

		return response.getXmlHeader(file, request_id, encoding, 0) + response.toXML() + response.getXmlFooter();

	}

	/**
	 * Type 1 message that names the sender rather than a request ID.
	 */
	public String getPushContent(String file, String request_id, String encoding, String publicId) {

		return response.getPushXmlHeader(file, request_id, encoding, 1, publicId) + response.toXML() + response.getXmlFooter();

	}

	/**
	 * Type 2 acknowledgement with an empty MSG body, built here without Content; its declaration
	 * has no standalone attribute.
	 */
	public String getAckMessage(String file, String request_id, String encoding) {

		String tstr = new String("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		tstr = tstr.concat("<MSG TYPE=\"2\" FILE=\"" + escapeXml(file) + "\" REQUEST_ID=\"" + escapeXml(request_id) + "\"></MSG>");

		try{
			// Encodes and decodes with the requested encoding; an unknown encoding falls back to
			// the platform charset.
			tstr = new String( tstr.getBytes(encoding), encoding);
		} catch (UnsupportedEncodingException e){
			tstr = new String( tstr.getBytes());
		}
		return tstr;
	}

	private static String escapeXml(String s){

		String str = String.valueOf(s);
		StringBuffer out = new StringBuffer(str.length());
		for(int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();

	}

	public boolean sendEnabled(){

		return response.sendEnabled();

	}

	public Vector getSendUser(){

		return response.getSendUser();

	}

	public Vector getSendGroup(){

		return response.getSendGroup();

	}

	public boolean getSendAll(){

		return response.getSendAll();

	}

	/**
	 * Empty and final, so HTTP output cannot be supplied through this method.
	 */
	public final void outputContent(HttpOutputStream hos, int CONTENT_LENGTH_FLAG, String encoding) throws MalformedContentException, IOException{

	}

	/**
	 * With flag 0 it returns the length of responseString plus one. responseString stays empty in
	 * this class, so the result is 1. Any other flag returns 0, and nothing is written to the
	 * stream.
	 */
	public int outputContent(TcpOutputStream tcpos, int CONTENT_LENGTH_FLAG, String encoding) throws MalformedContentException, IOException{

		if(CONTENT_LENGTH_FLAG == 0)
		{

			return responseString.length() + 1;

		}

		return 0;

	}

}
