package com.jalvirel.io.tcp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 *	Content's return values are redirected to the client via this object.
 *	This class is used to ensure that any class developed by the user can return values in the native format
 *	of the client's choice.
 *
 *	@see com.jalvirel.io.request.Request
 */
public class TcpOutputStream extends PrintWriter
{
    public TcpOutputStream( PrintWriter in )
    {
        super( in );
    }
    
    /**
     *	Puts a string into the stream, before that makes sure the client's native encoding is taken into account.
     *	@param str: string to write into the stream
     *	@param enc: client's encoding setting
     */
    public void write( String str, String enc ) throws IOException
    {
        try
        {
	    str = new String( str.getBytes( enc ), enc );
            write( str, 0, str.length());
        }
        catch( UnsupportedEncodingException ex )
        {
            System.out.println( "EXCEPTION IN TcpOutputStream write" );
            write( str );
        }
    }
}
