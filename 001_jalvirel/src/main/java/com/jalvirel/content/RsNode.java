/*
 * Renders a JDBC result set once, when setValue is called, into a stored XML string that getXML
 * returns later.
 */
package com.jalvirel.content;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RsNode extends NodeBase implements NodeBaseInt{

	private String nodeValue;

	public RsNode(String nodeName){

		super(nodeName, NodeTypes.NODE_TYPE_RS);

	}

	/**
	 * Rewinds with beforeFirst, so a forward-only set raises SQLException. Each row is written as
	 * ROW with one COL per column, named by the escaped column name. A null set or any
	 * SQLException leaves an empty element such as <ITEMS />.
	 */
	public void setValue(ResultSet rs){

		int i = 0;
		StringBuffer sb = new StringBuffer();

		if(rs == null)
		{
			nodeValue = "<" + getName() + " />";
			return;
		}

		try{
			ResultSetMetaData rsmd = rs.getMetaData();
			rs.beforeFirst();
			sb.append("<" + getName() + ">");
	
			while(rs.next())
			{
				sb.append("<ROW>");
				for(i=1;i<=rsmd.getColumnCount();i++){
					// A ]]> inside a value is split across two CDATA sections so it cannot end the
					// section early; SQL NULL becomes the text null through String.valueOf.
					sb.append("<COL NAME=\"" + escapeAttribute(rsmd.getColumnName(i)) + "\">" + "<![CDATA[" + String.valueOf(rs.getString(i)).replace("]]>", "]]]]><![CDATA[>") + "]]>" + "</COL>");
				}
				sb.append("</ROW>");
			}
			sb.append("</" + getName() + ">" );
			nodeValue = sb.toString();
		} catch(SQLException se){
			// After an SQL error the node is written empty, as for a missing result set.
			nodeValue = "<" + getName() + " />";
			System.out.println(se.getMessage());
		}
	}

	private static String escapeAttribute(String s){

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
	 * Returns null until setValue has run.
	 */
	public String getXML(){

		return nodeValue;

	}

}
