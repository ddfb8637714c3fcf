/*
 * Text node whose content builds up through appendText and is written raw by Content.
 */
package com.jalvirel.content;

public class TextNode extends NodeBase{

	private StringBuffer nodeValue = new StringBuffer("");

	public TextNode(){

		super(NodeTypes.NODE_TYPE_TEXT);

	}

	public int appendText(String text)
	{
		nodeValue.append(text);
		return nodeValue.length();
	}

	public String getValue()
	{
		return nodeValue.toString();
	}

}
