package com.jalvirel.io.request;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *	The Request class parses the XML document submitted by the client and stores it for the server to use.
 *	@see com.jalvirel.io.request.Element
 *	@see com.jalvirel.io.request.MySAXParser
 */

public class Request
{
	private LinkedList varList;
	private String metaFile;
	private String requestID;
	private String encoding;

	/**
	 *	Constructor
	 */
	public Request()
	{
		this.varList = new LinkedList();
		this.metaFile = new String("");
		this.requestID = new String("");
		this.encoding = new String("");
	}

	/**
	 *	Breaks the request string into a SAX document and sets all variables parsed.
	 *	@param String: XML string containing the request.
	 */
	public int setXML( String str )
	{
		MySAXParser parser = new MySAXParser();
		
		Collection c; 
		try
		{
			c = parser.parse( str );
		}
		catch( Exception e )
		{
			return( -1 );
		}	
		this.encoding = parser.getEncoding();	
		RequestItem item = null;
		boolean reqSet = false;
		boolean fileSet = false;
		Iterator e = c.iterator();
		while( e.hasNext() )
		{
			Element elem = (Element)e.next();
			if( elem.getQName().equals( "REQUEST" ))
			{
				if( elem.getAttribute( "REQUEST_ID" ) != null )
				{
					reqSet = true;
					this.requestID = elem.getAttribute( "REQUEST_ID" );
				}
				else
				{
				    return( -2 );
				}
				if( elem.getAttribute( "FILE" ) != null )
				{
					fileSet = true;
					// The leading "/" gives "../" nothing above the root to climb to, and
					// substring(1) removes it again. Example: FILE "app/../x.xma" becomes
					// "/app/../x.xma", then "/x.xma", then "x.xma".
					this.metaFile = Request.canonicalizePath( "/" + elem.getAttribute( "FILE" ) ).substring( 1 );
				}
				else
				{
				    return( -3 );
				}
			}
			else if( elem.getQName().equals( "ITEM" ))
			{
				if( elem.getAttribute( "NAME" ) != null )
				{
					// ITEM elements are stored in document order. Duplicate names are all kept,
					// and getVar returns the first one.
					item = new RequestItem( elem.getAttribute( "NAME" ), elem.getValue() );
					this.varList.add( item );
				}
				else
				{
				    return( -4 );
				}
			}
		}
		if( !fileSet || !reqSet )
		{
		    return( -5 );
		}
		return( 0 );
	}

	/**
	 *	Get the file name.
	 */ 
	public String getFileName()
	{
	    // Drops the extension after the last '.', so "app/x.xma" gives "app/x", and a name with no
	    // '.' stays whole. A bare ".xma" gives "", which is the same result as when no file was set.
	    if( this.metaFile.lastIndexOf( "." ) == -1 )
		return( this.metaFile );
	    else if( this.metaFile.length() > 0 && !this.metaFile.equals( ".xma" ))
		return( this.metaFile.substring( 0, this.metaFile.lastIndexOf( "." )));
	    else
		return( "" );
	}
	
	/**
	 *	Get the full path + name
	 */
	public String getFullFileName()
	{
		return( this.metaFile );
	}

	/**
	 *	Gets the application name.
	 */
	public String getApplication()
	{
		// The application is the first path segment, so "app/x.xma" gives "app". A path with no
		// '/' gives null.
		if( this.metaFile.indexOf( '/' ) != -1 )
			return( this.metaFile.substring( 0, this.metaFile.indexOf( '/' )));
		else
			return( null );
	}

	/**
	 *	Get the request ID
	 */
	public String getRequestID()
	{
	    return( this.requestID );
	}

	/**
	 *	Get the request encoding
	 */
	public String getEncoding()
	{
		return( this.encoding );
	}
	
	/**
	 *	Retrieves the string containt of a variable set in the request.
	 */
	public String getVar( String name )
	{
		RequestItem item = null;
		// This is a linear search in insertion order. With duplicate names, the earliest item
		// wins.
		for( int i=0; i < this.varList.size(); ++i )
		{
			item = (RequestItem)this.varList.get( i );
			if( name.equals( item.getName() ))
				return( item.getStringValue() );
		}
		return( null );
	}
	
	/**
	 *	Checks if a certain variable was set or not.
	 */
	public boolean isSet( String name )
	{
		RequestItem item = null;
		for( int i = 0; i < this.varList.size(); ++i )
		{
			item = (RequestItem)this.varList.get( i );
			if( name.equals( item.getName() ))
				return( true );
		}
		return( false );
	}

    /**
     * Decodes a url format string. <br>
     * @return decoded url format string.
     */
	public static String decodeString( String str )
    {
        int percent;
        int ix = 0;
        String rval = str.replace( '+', ' ' );
        StringBuffer buf = new StringBuffer();
        while(( percent = str.indexOf( '%', ix )) != -1 )
        {
            buf.append( rval.substring( ix, percent ));
            try
            {
                buf.append(( char )Integer.parseInt(
                    str.substring(percent+1, percent+3),16 ));
            }
            catch( NumberFormatException e )
            {
            }
            catch( StringIndexOutOfBoundsException e )
            {
            }
            ix = Math.min( percent + 3, str.length());
        }
        buf.append( rval.substring( ix ));
        return( buf.toString());
    }

    /**
     * Canonicalizes a given path to make sure that access to directories
     * upwards of the web root isn't possible.
     * @param key The given path to canonicalize.
     * @return The canonicalized form of this string.
     */
    public static String canonicalizePath( String key )
    {
        char[] chars = key.toCharArray();
        int ia, lg = chars.length;

        ia = 0;
        while(( ia = indexOf( chars, lg, '/', ia )) < lg - 1 )
        {
            /* ia = index of the current '/' character.
             * ic = index of the next '/' character.
             */
            int ic = indexOf( chars, lg, '/', ia + 1 ),
                id = ic;

            int change = -1;
            if( ic == ia + 1 )
            {
                // .//
                change = 1;
            }
            else if( ic < ia + 2 )
            {
                // .
                // ..
            }
            else if( chars[ia + 1] != '.' )
            {
                // .a
            }
            else if( ic == ia + 2 )
            {
                // ./
                change = 2;
            }
            else if( ic == ia + 3 && chars[ia + 2] == '.' )
            {
                // ../
                change = 3;
                // step back to the previous '/' so the parent path part is removed too
                while( ia > 0 )
                {
                    if( chars[--ia] == '/' )
                        break;

                    ++change;
                }
            }

            if( change == -1 )
            {
                ia = id;
                continue;
            }

            // The removal would reach the end of the array, so the string is cut just after the
            // current '/' instead of shifting.
            if( ia + change >= lg )
            {
                lg = ia + 1;
                ia = lg;
                continue;
            }

            lg -= change;

            // Copy the rest of the char array to accomplish the change
            System.arraycopy( chars, ia + 1 + change, chars, ia + 1, lg - ia - 1 );
        }
        return( new String( chars, 0, lg ));
    }

    /**
     * Finds the index of character ch, starting at character start, in chars.
     * @param chars The character array to look into.
     * @param lg The length of chars.
     * @param ch The character to look for.
     * @param start The character to start from.
     * @return The position of the first found instance of `ch`, or lg if there is none.
     */
    protected static int indexOf( char[] chars, int lg, char ch, int start )
    {
        for( ; start < lg && chars[start] != ch; ++start )
            ;

        return( start );
    }
}
