package com.jalvirel.io.request;

/**
 *	This class stores request variables as they are being parsed by MySAXParser.
 *	Request variables are stored differently according to wether they are binary or character data.
 *	@see com.jalvirel.io.request.Request
 *	@see com.jalvirel.io.request.Element
 *	@see com.jalvirel.io.request.MySAXParser
 */

public class RequestItem
{
	private String name;
	/**
	 * 0 means a character value in strVal and 1 means a binary value in binVal; the other field
	 * stays null.
	 */
	private int type;
	private String strVal;
	private byte[] binVal;

	/**
	 *	Constructor for character based items
	 */
	public RequestItem( String name, String value )
	{
		this.type = 0;
		this.name = name;
		// Strips literal CDATA markers when they appear in the value: "<![CDATA[x]]>" becomes "x".
		// The closing "]]>" is removed only if it is present.
		if( value.startsWith( "<![CDATA[" ))
		{
		    value = value.substring( 9, value.length() );
		    if( value.endsWith( "]]>" ))
			value = value.substring( 0, value.length() - 3 );
		}
		this.strVal = value;
	}
	
	/**
	 *	Constructor for binary based items
	 */
	public RequestItem( String name, byte[] value )
	{
		this.type = 1;
		this.name = name;
		this.binVal = value;
	}
	
	/**
	 *	Getters
	 */
	public String getName()
	{
		return( name );
	}
	
	public byte[] getBinaryValue()
	{
		return( binVal );
	}
	
	public String getStringValue()
	{
		return( strVal );
	}
}
