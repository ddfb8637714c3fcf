/*
 * Serves one client socket on its own thread, reading UTF-8 requests that each end with a null
 * character until the client disconnects, times out or the thread is interrupted. Each request is
 * parsed by Request.setXML, then mapped to a MetaContent object either from the preloaded class
 * tree or from OffbeatServer, checked for an application and a .xma ending, and run. Replies and
 * errors go through send, which writes through the per-request tcpOut, and push messages are
 * handed to the parent listener. The user map and object pool live for the whole connection, so
 * later requests see what earlier ones stored.
 */
package com.jalvirel.io.tcp;

import com.jalvirel.btree.BTree;
import com.jalvirel.btree.BTreeStringKey;
import com.jalvirel.content.CustomException;
import com.jalvirel.content.MetaContent;
import com.jalvirel.io.ErrorResponse;
import com.jalvirel.io.request.Request;
import com.jalvirel.lists.AppUser;
import com.jalvirel.lists.User;
import com.jalvirel.logger.Logger;
import com.jalvirel.offbeat.OffbeatServer;
import com.jalvirel.offbeat.PolicyFile;
import com.jalvirel.offbeat.database.DBConnections;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/** TcpRequestHandler: This handles either a single request form the client,
 *  or a series of requests. For this purpose, it implements an event loop 
 *  that reads null-terminated requests until the client disconnects or
 *  the socket times out.
 */

public class TcpRequestHandler extends Thread
{
	private Logger logger;
	private AppUser appUsers;
	/**
	 * Created once per connection and passed to every content object together with its application
	 * name, so values put here survive between requests.
	 */
	private Hashtable objectPool;
	private Socket client;
	private TcpRequestListener parent;
	private BufferedReader in;
	private PrintWriter out;
	private String ip;
	private long maxRequestLength;
	private long maxResponseLength;
	/**
	 * Replaced at the start of every request, and send writes through it.
	 */
	private TcpOutputStream tcpOut;
	private String publicID;
	private String privateID;
	private DBConnections conns;
	private String serverPath;
    private int loadingMode;
    /**
     * Filled only when loadingMode is 0. Otherwise it stays null, and content is looked up by
     * OffbeatServer on each request.
     */
    private BTree classList;	
	/**
	 *	Constructor
	 */
	public TcpRequestHandler( Socket client, TcpRequestListener parent, long maxRequestLength,
		long maxResponseLength, String publicID, String privateID, int loadingMode )
	{
		this.logger = new Logger( ".." + File.separator + "logs" + File.separator + "internal.log" );
		this.appUsers = new AppUser();
		this.objectPool = new Hashtable();
		this.parent = parent;
		this.client = client;
		// Read once here, so the address stays available for logging after the socket is closed.
		this.ip = client.getInetAddress().getHostAddress();
		this.maxRequestLength = maxRequestLength;
		this.maxResponseLength = maxResponseLength;
		this.publicID = publicID;
		this.privateID = privateID;
        this.loadingMode = loadingMode;
        if( this.loadingMode == 0 )
            classList = OffbeatServer.getAllClasses();
        else
            classList = null;
		try
		{			
			// The parent of the working directory; content is later given
			// serverPath/apps/<application> as its folder.
			this.serverPath = new File( ".." + File.separator ).getCanonicalPath();
		}
		catch( java.io.IOException ioe )
		{
		}
	}
	
	/**
	 *	Thread run method.
	 *	Receives data from client and possibly returns content.
	 *	Depending on the requested file, the content engine is started.
	 */
	public void run()
	{
		char[] charBuf;
		boolean connected = true;
		StringBuffer requestBuffer;
		ErrorResponse exRes;
		Request request;
		long requestLength;
		long responseLength;
		long requestNr = 0;
		MetaContent content;
		
		double oldTime = 0;
		long totalRequestLength = 0;
		long totalResponseLength = 0;
		int requestCount = 0;
		long totalThreadRunTime = 0;
		long threadStartTime = 0;

		this.logger.log( this.ip, "New client connected" );
		
		try
		{
			this.in = new BufferedReader( new InputStreamReader( this.client.getInputStream(), "UTF-8" ));
			this.out = new PrintWriter( new BufferedWriter( new OutputStreamWriter( this.client.getOutputStream(), "UTF-8" )));			
			
			/** main loop for the socket **/
			while( connected && !Thread.interrupted() )
			{
				try // try the read
				{
					// One character is read at a time. Because the test allows requestLength to
					// equal the maximum, one extra character can be stored, and that is how an
					// oversize request is detected. With a maximum of 3 and input "abcde\0", the
					// buffer holds "abcd" with length 4. The 'e' stops the loop, and the skip loop
					// then reads on to the null.
					charBuf = new char[1];
					requestBuffer = new StringBuffer();
					requestLength = 0;
					// a request ends with a null character
					while( connected && ( connected = ( this.in.read( charBuf, 0, 1 ) != -1 ))
					       && charBuf[0] != 0 && requestLength <= this.maxRequestLength )
					{
						requestBuffer.append( charBuf[0] );
						requestLength++;
					}						
					// the rest of a request that is too long is skipped up to its null character
					while( connected && charBuf[0] != 0 && ( connected = ( this.in.read( charBuf, 0, 1 ) != -1 )))
						;
					
					// At end of stream, a partial request is dropped without a reply.
					if( !connected )
					    break;
					
					// When the request starts with this fixed HTTP-style POST header, the header
					// is cut off and the length is recounted. The size check below then uses the
					// shorter XML body.
					if( requestBuffer.toString().startsWith( "POST /foo.html HTTP/1.0\r\nContent-type: application/octet-stream\r\nContent-length: 100\r\n\n" ))
                    {
						requestBuffer = new StringBuffer( requestBuffer.toString().substring( "POST /foo.html HTTP/1.0\r\nContent-type: application/octet-stream\r\nContent-length: 100\r\n\n".length(), requestBuffer.toString().length() ));
						requestLength = requestBuffer.toString().length();
                    }												
					
					requestNr++;
					totalRequestLength += requestLength;
					TcpInputStream tcpIn = new TcpInputStream( requestBuffer, requestLength );
					this.tcpOut = new TcpOutputStream( this.out );
					request = new Request();
					// A policy request is answered with crossdomain.xml and then ends the loop, so
					// the connection is closed in the finally block.
					if( requestBuffer.toString().equals( "<cross-domain-request/>" ) ||
							requestBuffer.toString().equals( "<policy-file-request/>" ) )
					{
							send( new PolicyFile( ".." + File.separator + "conf" + File.separator + "crossdomain.xml" ).getPolicyFile());
							break;
					}	
					// A malformed or too long request gets this reply alone and is not processed.
					if( request.setXML( tcpIn.getRequestStr() ) < 0 || requestLength > this.maxRequestLength )
					{
						// The file and request ID are empty, because a failed parse may not have
						// set them.
						exRes = new ErrorResponse( "", "", "UTF-8" );
						exRes.addError( "Malformed request", 0 );
						if( requestLength > this.maxRequestLength )
						{
							exRes.addError( "Request size exceeded the maximum size", 1 );
							this.logger.log( this.ip, "Request size exceeded the maximum size" );
						}
						this.send( exRes.getErrorMessage());
						this.logger.log( this.ip, "Malformed request" );
						// The connection stays open, and the next request is read.
						continue;
					}
					
					content = null;
					boolean fineUnwind = true;
					//// Start content class searching process
					if( !request.getFileName().equals( "" ))
					{
                        if( this.loadingMode == 0 )
                        {
                            // The key is the file name without its extension, for example "app/x"
                            // for "app/x.xma".
                            BTreeStringKey key = new BTreeStringKey();
                            key.key = request.getFileName();
                            Class cl = ( Class )classList.seek( key );
                            if( cl != null )
                            {
                                try
                                {
                                    // Each request gets a new instance, so fields of the content
                                    // object do not carry over between requests.
                                    content = ( MetaContent )cl.newInstance();
                                }
                                catch( InstantiationException e )
                                {
                                    content = null;
                                }
                                catch( IllegalAccessException e )
                                {
                                    content = null;
                                }
                            }
                            else
                                content = null;
                        }
                        else
                            content = OffbeatServer.getMetaContent( request.getFileName());                                
					}
					// getApplication returns null when the path has no '/', so "x.xma" is rejected
					// here even if a class is found.
					if( content == null || request.getApplication() == null )
					{
						this.logger.log( this.ip, "File not found: " + request.getFullFileName() );
						exRes = new ErrorResponse( request.getFullFileName(), request.getRequestID(), "UTF-8" );
						exRes.addError( "File not found: " + request.getFullFileName(), 4 );
						this.send( exRes.getErrorMessage());

						this.out.flush();
						fineUnwind = false;
					}
					/// end class search
					
					/// enforce .xma content only
					if( fineUnwind )
					{
						// The lookup ignores the extension, so "app/x.txt" finds the same class as
						// "app/x.xma". This check is what rejects it.
						if( !request.getFullFileName().endsWith( ".xma" ))
						{
							exRes = new ErrorResponse( request.getFullFileName(), request.getRequestID(), "UTF-8" );
							exRes.addError( "Wrong type of file ending in TcpRequestHandler: .xma required", 3 );
							this.send( exRes.getErrorMessage());
							this.logger.log( this.ip, "Wrong type of file ending in TcpRequestHandler: .xma required" );
							fineUnwind = false;
						}
					}
					/// end ending check
					
					/// try to process content
					if( fineUnwind )
					{
						try
						{
							// initXML receives the request before init receives the listener, IDs
							// and the application folder. User data and the pool are set before
							// processContent runs.
							content.initXML( request );
							content.init( this.parent, request.getApplication(), this.publicID,
								this.serverPath + File.separator + "apps" + File.separator +
								request.getApplication() );
							
							// A User is created the first time an application is used on this
							// connection and reused for its later requests.
							if( !this.appUsers.isSet( request.getApplication()))
								this.appUsers.setProperty( request.getApplication(),
									new User( request.getApplication(), this.publicID,
										this.privateID, this.parent, new String("" + this.client.getInetAddress().getHostAddress()),
										new String("" + this.client.getInetAddress().getHostName())));
							content.setUserData( this.appUsers.getProperty( request.getApplication()));
							content.setObjectPool( this.objectPool, request.getApplication());
							
							content.processContent();
							
							// When sending is disabled, the client still gets an acknowledgement
							// in place of the content.
							if( !content.sendEnabled())
							{
								responseLength = this.send( content.getAckMessage( request.getFullFileName(),
											request.getRequestID(), "UTF-8" ));
							}
							else
							{
								responseLength = this.send( content.getContent( request.getFullFileName(),
											request.getRequestID(), "UTF-8" ));
							}
							totalResponseLength += responseLength;
							
							/// check for push messages
							Vector sendUser = content.getSendUser();
							Vector sendGroup = content.getSendGroup();
							String pushContent = new String();
							// The push body is built only when at least one kind of target is
							// present.
							if( content.getSendAll() || sendUser.size() > 0 || sendGroup.size() > 0 )
								pushContent = content.getPushContent( request.getFullFileName(),
									request.getRequestID(), "UTF-8", this.publicID );
							
							// Sending to all users of the application takes precedence, and then
							// the user and group lists are ignored.
							if( content.getSendAll())
								this.parent.sendAll( request.getApplication(), this.publicID, pushContent );
							else
							{
								if( sendUser.size() > 0 )
								{
									for( int i = 0; i < sendUser.size(); ++i )
										this.parent.sendUser((String)sendUser.get( i ), pushContent );
								}
								if( sendGroup.size() > 0 )
								{
									for( int i = 0; i < sendGroup.size(); ++i )
										this.parent.sendGroup( this.publicID, (String)sendGroup.get( i ), pushContent );
								}
							}
							
							yield();
						}
						catch( CustomException ce )
						{
							// The content's own detail text and code go to the client unchanged.
							exRes = new ErrorResponse( request.getFullFileName(), request.getRequestID(), "UTF-8" );
							exRes.addError( ce.detail, ce.code );
							this.send( exRes.getErrorMessage());
							this.logger.log( this.ip, "CustomException while processing the content: " + ce.detail +
								" [code: " + ce.code + "]");
						}
						catch( Exception e )
						{
							// The full stack trace is placed in the error sent to the client with
							// code 2, while the log gets only the message.
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter( sw );
							e.printStackTrace( pw );
							pw.close();
							exRes = new ErrorResponse( request.getFullFileName(), request.getRequestID(), "UTF-8" );								
							exRes.addError( "Exception while processing the content: " + sw.toString(), 2 );
							this.send( exRes.getErrorMessage());
							this.logger.log( this.ip, "Exception while processing the content: " + e.getMessage());
						}
						catch( Error e )
						{
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter( sw );
							e.printStackTrace( pw );
							pw.close();
							exRes = new ErrorResponse( request.getFullFileName(), request.getRequestID(), "UTF-8" );								
							exRes.addError( "Error while processing the content: " + sw.toString(), 2 );
							this.send( exRes.getErrorMessage());
							this.logger.log( this.ip, "Error while processing the content: " + e.getMessage());
						}
						finally
						{
							// returns the request's database connections, whether or not it failed
							content.finalize();
						}
					}
					
					yield(); // let other threads run before the next request is read.
				}
				catch( InterruptedIOException io )
				{
					// Socket read timeouts arrive as InterruptedIOException. It must be caught
					// before IOException, its superclass, for this branch to be reached.
					connected = false;
					this.logger.log( this.ip, "Socket timeout, closing connection" );
				}
				catch( IOException io )
				{
					connected = false;
					this.logger.log( this.ip, "IOException in request handler: " + io.getMessage());
				}
			}
		}
		catch( IOException io )
		{
			this.logger.log( this.ip, "IOE in request handler: " + io.getMessage());
		}
		finally
		{
			try
			{
				this.logger.log( this.ip, "Client disconnects" );
				// The parent's thread count and user entry are updated before the streams close.
				// If closing in throws, the later closes are skipped.
				this.parent.decThread();
				this.parent.deleteUser( this.publicID );
				this.in.close();
				this.in = null;
				this.out.close();
				this.out = null;
				this.client.close();
				this.client = null;
			}
			catch( IOException e )
			{
			}
		}
	}
	
	/**
	 *	Method called by the content object to return its various responses.
	 *	@param output: message to return.
	 *	@return length of the message including the terminating null character.
	 */
	public synchronized long send( String output )
	{
		// The limit compares the character count, not the encoded byte size.
		if( output.length() <= this.maxResponseLength )
        {
			// The null character marks the end of the message, matching how requests are split in
			// run.
			tcpOut.write( output + (char)0 );
			tcpOut.flush();
        }
		else
			this.logger.log( this.ip, "Response max size exceeded, message will not be sent" );
		// The length is returned even when nothing was sent. For example, with a maximum of 10, an
		// 11-character message is dropped and 12 is still returned and added to the totals.
		return( output.length() + 1 );
	}
	
	/**
	 *	This method drops a socket between the client and the server.
	 */
	public synchronized void drop()
	{
		this.logger.log( this.ip, "Dropping user" );
		try
		{
			// Closing the socket from another thread makes a read blocked in run fail with an
			// IOException. That ends the loop and runs the cleanup in its finally block.
			this.client.close();
		}
		catch( IOException e )
		{
		}
	}
	
	/**
	 *	Logs the ban and drops the user.
	 */
	public synchronized void ban()
	{
		// Only the log text differs from drop; nothing is recorded to stop the address from
		// reconnecting.
		this.logger.log( this.ip, "Banning user" );
		this.drop();
	}
	
	/** Getters **/
	public synchronized String getPublicID()
	{
		return( this.publicID );
	}
	
	public synchronized String getIP()
	{
		return( this.ip );
	}
	
	protected void finalize()
	{
	}
}
