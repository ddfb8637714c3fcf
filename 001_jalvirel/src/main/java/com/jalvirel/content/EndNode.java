/*
 * Closing-tag node for the named element in Content's node list.
 */
package com.jalvirel.content;

public class EndNode extends NodeBase{

    public EndNode(String nodeName){

		super(nodeName, NodeTypes.NODE_TYPE_END);

    }

}
