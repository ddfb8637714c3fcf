package com.jalvirel.io.tcp;

/**
 *	This class is used to transfer content from the TcpRequestHandler to the Content object.
 *	Its only purpose is to simply create an object which can be parsed on the receiving end.
 */
public class TcpInputStream
{
	private StringBuffer request;
	private long requestLength;
	
	/**
	 *	Constructor
	 *	@param request: request string buffer from the request handler
	 */
	public TcpInputStream( StringBuffer request, long requestLength )
	{
		this.request = new StringBuffer();
		this.requestLength = 0;
		this.request = request;
		this.requestLength = requestLength;
	}
	
	/**
	 *	Getters
	 */
	public byte[] getRequest()
	{
		// Uses the platform default charset, so the byte count can differ from getRequestLength
		// for non-ASCII text.
		return( this.request.toString().getBytes() );
	}
	
	public String getRequestStr()
	{
		return( this.request.toString() );
	}
	
	public long getRequestLength()
	{
		return( this.requestLength );
	}
}
