package com.jalvirel.io.request;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 *	One parsed XML element, as collected by MySAXParser: its name, its attributes and its text.
 *	@see com.jalvirel.io.request.MySAXParser
 */
public class Element
{
	private String qName;
	private String value;
	private Attributes attributes;

	/**
	 *	Constructor
	 *	The parser reuses its Attributes object, so a copy is kept.
	 */
	public Element( String uri, String localName, String qName, Attributes attrs )
	{
		this.qName = qName;
		// Until setValue is called, getValue returns an empty string rather than null.
		this.value = new String("");
		this.attributes = new AttributesImpl( attrs );
	}

	/**
	 *	Getters and setters
	 */
	public String getQName()
	{
		return( this.qName );
	}

	public String getValue()
	{
		return( this.value );
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	/**
	 *	Returns the attribute's value, or null when the element has no such attribute.
	 */
	public String getAttribute( String name )
	{
		// The lookup is by qualified name, as the attribute is written in the XML.
		return( this.attributes.getValue( name ));
	}
}
