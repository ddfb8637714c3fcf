/*
 * Builds an XML response body as a flat list of start, end, text and result-set nodes, then
 * renders that list in order through toXML. A caller opens an element with startNode and may add
 * attributes with setAttribute only while that start node is still the last entry. It then adds
 * text or further nodes and closes the element with endNode, so nesting follows call order alone.
 * The class also records where the response goes: a send flag, a send-all flag, and lists of user
 * IDs and app-prefixed group IDs.
 */
package com.jalvirel.content;

import com.jalvirel.io.tcp.TcpRequestListener;
import com.jalvirel.lists.Group;
import com.jalvirel.timer.BasicTimer;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class Content {

	/**
	 * toXML writes the nodes in this order, so start and end tags pair up only through the order
	 * of the calls.
	 */
	private LinkedList document = new LinkedList();
	private BasicTimer t = new BasicTimer();
	private boolean sendResponse = false;
	private Vector sendUser = new Vector();
	private Vector sendGroup = new Vector();
	private boolean sendResponseAll = false;
	private String contentEnd = new String("</MSG>");
	private String app = new String("");
	private String publicID = new String("");
	private TcpRequestListener trl;

	public Content(String app, TcpRequestListener trl, String publicID){

		this.app = app;
		this.trl = trl;
		this.publicID = publicID;

	}

	public void startNode(String nodeName){

		Node n = new Node(nodeName);
		document.add(n);

	}

	/**
	 * Applies only to the last node and only if it is a start or result-set node; after text or an
	 * end node the call does nothing. On an empty document getLast throws NoSuchElementException.
	 */
	public void setAttribute(String name, String val) {

		int size = document.size() -1;
		Node tn = (Node)document.getLast();
		if(tn.getType() == NodeTypes.NODE_TYPE_RS || tn.getType() == NodeTypes.NODE_TYPE_BASE ) {
			tn.setAttribute(name, val);
			document.set(size, tn);
		}
	}

	public void endNode(String nodeName){

		EndNode n = new EndNode(nodeName);
		document.add(n);

	}

	/**
	 * The text is stored as given and written raw by toXML, so markup must be escaped beforehand,
	 * as addUserList and addUsersInGroup do with escapeXml.
	 */
	public void addData(String data){

		TextNode n = new TextNode();
		n.appendText(data);
		document.add(n);

	}

	/**
	 * The CDATA wrapper goes in through addData like any other text, with no escaping.
	 */
	public void addCData(String data){
		addData( "<![CDATA[" + data + "]]>" );
	}

	public void addRsNode(String nodeName, ResultSet rs){

		RsNode n = new RsNode(nodeName);
		n.setValue(rs);
		document.add(n);

	}

	/**
	 * Emits one GROUP element for each group of this app. The user count is looked up under the
	 * app name joined to the group ID; for app chat and group 7 the key is chat7.
	 */
	public void addGroupList(){

		Enumeration xEnum = trl.getGroupsVector(this.app).elements();
		Group tg;
	
		while(xEnum.hasMoreElements()){
	
			tg = (Group) xEnum.nextElement();
			startNode("GROUP");
			// These attributes land on the GROUP node just started, since it is the last entry.
			this.setAttribute("ID", tg.getID());
			this.setAttribute("NAME", tg.getName());
			this.setAttribute("USERS", "" + trl.getUserCount(this.app + tg.getID()));
			this.addData(tg.getDescription());
			endNode("GROUP");
	
		}
	}

	/**
	 * Lists every registered user of the app except the caller, as USER elements whose ID is the
	 * table key and whose text is the escaped value. Hashtable key order is not defined, so the
	 * user order can vary.
	 */
	public void addUserList(){

		Hashtable tv = trl.getRegisteredUsers(this.app, publicID);
		Enumeration xEnum = tv.keys();
		String tid = new String();
	
		while(xEnum.hasMoreElements())
		{
			tid = (String)xEnum.nextElement();
			if(!tid.equals(publicID)) {
				this.startNode("USER");
				this.setAttribute("ID", tid);
				this.addData(escapeXml((String)tv.get(tid)));
				this.endNode("USER");
			}
		}
	}

	/**
	 * Only the group whose ID equals groupID contributes, so an unknown ID adds nothing. The
	 * caller is left out, and each member's text is the group's property for that user ID,
	 * escaped.
	 */
	public void addUsersInGroup(String groupID){

		Group tg;
		String tu = new String();
		Enumeration xEnumGroups = trl.getGroupsVector(this.app).elements();
		Enumeration urs;

		while(xEnumGroups.hasMoreElements()) {

			tg = (Group)xEnumGroups.nextElement();
			if(!tg.getID().equals(groupID)) continue;
			urs = tg.getUsers();

			while(urs.hasMoreElements()){

				tu = (String) urs.nextElement();

				if(!tu.equals(publicID)) {
					this.startNode("USER");
					this.setAttribute("ID", tu);
					this.addData(escapeXml(tg.getProperty(tu)));
					this.endNode("USER");
				}

			}
		}

	}

	public void send(){

		this.sendResponse = true;

	}

	public void sendUser(String publicId){

		sendUser.add(publicId);

	}

	public Vector getSendUser(){

		return sendUser;

	}

	/**
	 * The app name is prefixed to the ID, the same key form addGroupList uses for user counts.
	 */
	public void sendGroup(String groupID){

		sendGroup.add(this.app + groupID);

	}

	public Vector getSendGroup(){

		return sendGroup;

	}

	public void sendAll(){

		this.sendResponseAll = true;

	}

	public boolean getSendAll(){

		return sendResponseAll;

	}

	public boolean sendEnabled(){

		return sendResponse;

	}

	/**
	 * Opens the MSG root with the type, the escaped file and request ID, and an ERRORS value fixed
	 * at 0. The element stays open until the closing tag from getXmlFooter.
	 */
	public String getXmlHeader(String file, String request_id, String encoding, int type){

		String tstr = new String("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\"?>");
		tstr = tstr.concat("<MSG TYPE=\"" + type + "\" FILE=\"" + escapeXml(file) + "\" REQUEST_ID=\"" + escapeXml(request_id) + "\"");

		tstr += " ERRORS=\"0\">";
		return tstr;
	}

	/**
	 * Like getXmlHeader, but it names the sender instead of a request ID and has no ERRORS
	 * attribute.
	 */
	public String getPushXmlHeader(String file, String request_id, String encoding, int type, String publicId){

		String tstr = new String("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\"?>");
		tstr = tstr.concat("<MSG TYPE=\"" + type + "\" FILE=\"" + escapeXml(file) + "\" SENDER=\"" + escapeXml(publicId) + "\">");

		return tstr;
	}

	public String getXmlFooter(){

		return contentEnd;

	}

	/**
	 * Start nodes are written with their attributes in single quotes, values escaped, read as two
	 * parallel enumerations of one table. Text and result-set nodes are written as stored, and end
	 * nodes close with their own name. Entries of any other type produce nothing.
	 */
	public String toXML(){

		int z=0;
		Node n;
		StringBuffer sb = new StringBuffer();
		NodeBase nn;

		for(int t=0; t<document.size(); t++)
		{
			nn = (NodeBase)document.get(t);
			switch(nn.getType()) {
				case NodeTypes.NODE_TYPE_BASE: {
					n = (Node)nn;
					sb.append("<" + nn.getName());
					Enumeration k = nn.getKeys();
					Enumeration v = nn.getElements();
					while(k.hasMoreElements()) {
						String K = (String)k.nextElement();
						String V = (String)v.nextElement();
						sb.append(" " + K + "='" + escapeXml(V) + "'");
					}
					sb.append(">");
					z++;
					break;
				}
	
				case NodeTypes.NODE_TYPE_TEXT: {
					TextNode tn = (TextNode)nn;
					z++;
					sb.append(tn.getValue());
					break;
				}
	
				case NodeTypes.NODE_TYPE_RS: {
					RsNode rn = (RsNode)nn;
					sb.append(rn.getXML());
					break;
				}
	
				case NodeTypes.NODE_TYPE_END: {
					z--;
					sb.append("</" + nn.getName() + ">");
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entities; null becomes the text null through
	 * String.valueOf. For example, a<b&'c' becomes a&lt;b&amp;&apos;c&apos;.
	 */
	private static String escapeXml(String s)
	{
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

	/**
	 * Returns ind tab characters; zero or a negative count gives an empty string.
	 */
	private String getIndent(int ind)
	{
		String tt = new String("");
		for(int t=0; t<ind; t++)
			tt = tt.concat("\t");
		return tt;
	}

}
