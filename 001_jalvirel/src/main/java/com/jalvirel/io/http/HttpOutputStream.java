package com.jalvirel.io.http;

import java.io.PrintWriter;

/**
 *	The stream an HttpProcessor writes its response to.
 */
public class HttpOutputStream extends PrintWriter
{
    public HttpOutputStream( PrintWriter out )
    {
        // Closing this stream also closes out, as PrintWriter closes the writer it wraps.
        super( out );
    }
}
