/*
 * Holds a node's name, its fixed type code and a table of string attributes. The type set at
 * construction decides how Content renders the node. The constructor without a name gives an empty
 * name, which text nodes use.
 */
package com.jalvirel.content;

import java.util.Enumeration;
import java.util.Hashtable;

public class NodeBase{

	private String nodeName;
	private int nodeType;
	private Hashtable attributes = new Hashtable();

	public NodeBase(String name, int nodeType){

		this.nodeName = name;
		this.nodeType = nodeType;

	}

	public NodeBase(int nodeType){

		this.nodeName = "";
		this.nodeType = nodeType;

	}

	public String getName(){

		return nodeName;

	}

	public int getType(){

		return nodeType;

	}

	/**
	 * Always returns 1. Hashtable rejects a null key or value with NullPointerException.
	 */
	public final int setAttribute(String key, String val){

		attributes.put(key, val);
		return 1;

	}

	public final String getAttribute(String name){

		if(attributes.containsKey(name))return (String)attributes.get(name);
		return null;

	}

	public Enumeration getElements(){

		return attributes.elements();

	}
															  
	public Enumeration getKeys(){

		return attributes.keys();

	}

	public int getAttributeCount(){

		return attributes.size();

	}

}
