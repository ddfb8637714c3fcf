/*
 * Start-tag node, the only type whose attributes toXML writes.
 */
package com.jalvirel.content;

public class Node extends NodeBase implements NodeBaseInt{
				   
	public Node(String nodeName){

		super(nodeName, NodeTypes.NODE_TYPE_BASE);

	}

}
