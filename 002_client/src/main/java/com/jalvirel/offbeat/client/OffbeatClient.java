/*
 * Keeps one socket connection to a server, sends XML requests each ended by a NUL character, and
 * runs a listener thread that splits the incoming stream at NUL characters into messages. Each
 * message is parsed by Response and dispatched on its TYPE attribute. Responses and acks are
 * matched by request ID against the queue that send() fills, while push, client-disconnect and log
 * messages go to methods whose names sit in the public handler fields. Handlers are found by
 * reflection on a target object, and every helper except closeHandler returns at once when the
 * name is empty. connect() must run before send(), because send writes to the stream that connect
 * opens.
 */
package com.jalvirel.offbeat.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/** <p>This class handles connection to the Offbeat Server,
  * sending requests and executing the callbacks. 
  */

public class OffbeatClient extends Thread {
    
  private Socket            socket;
  private PrintWriter       out;
  private BufferedReader    in;
  /**
   * The one thread allowed to read the current connection; run() compares itself with this field
   * and returns if it no longer matches.
   */
  private Thread            listener;
  public String                host;
  public int                   port;

  /**
   * Incremented before use, so the first request gets ID 1, then 2, and so on; newRequest is
   * synchronized, so two callers never share an ID.
   */
  private int requestID;

  /**
   * Requests that were sent and still wait for a type 0 or type 2 message with their ID; send()
   * adds entries and the listener removes them. Vector's methods are synchronized one by one,
   * while the listener's scans hold no lock on this client.
   */
  private Vector requestQueue = new Vector();
  
  private Object baseObject;

  /**
   * 0 before connecting and after close, 2 while the socket is being opened, 1 when connected, 4
   * after a failed connect; only connect() reads it, to test for 1.
   */
  private int status = 0;

  /**
   * Each of these holds the name of a method on baseObject, and an empty string means no handler
   * is set.
   */
  public String onPushMessage = new String();
  public String onConnect = new String();
  public String onClose = new String();
  public String onClientDisconnect = new String();
  public String onLogMessage = new String();
  /**
   * 0 prints nothing, 1 prints short traces, 2 also prints hosts, IDs and message data; handler
   * exceptions are printed at every level.
   */
  public int debug = 0;
  /**
   * Put in front of every template file name in newRequest, so "tpl/" plus "a.xml" gives
   * "tpl/a.xml".
   */
  public String filePrepend = new String();

  /**
   * When true, response and push handlers receive an XML object built from the raw message text;
   * when false, they receive that text as a String.
   */
  public boolean mode = true; // If true, responseHandler uses new event method
  
  /** Constructor of the class.
   *  @param baseObject	the object that holds the callback handlers
	 *	@param host	name of the host running Offbeat Server
	 *	@param port	port where the Offbeat Server is listening
	*/

  public OffbeatClient(Object baseObject, String host, int port) {

		requestID = 0;
		this.host = new String(host);
		this.port = port;

		// Receives the connection, push, client-disconnect, log and close callbacks; response
		// callbacks go instead to the target stored in each request.
		this.baseObject = baseObject;
  }
    
  /** Connects to the server
	*/

	public synchronized boolean connect() {
		// When already connected, this reports success to onConnect again but opens no second
		// socket and starts no second listener.
		if (status == 1) {
			if (debug==1) System.out.println("OFFBEAT: already connected");
				else if (debug==2) System.out.println("OFFBEAT: already connected to host "+host+" on port "+port);
			
			connectionHandler(this.baseObject, onConnect, true);
			return true;
	 }

    try {
			// Marks the attempt as in progress; both failure paths below set 4, so a failed
			// connect never leaves the client looking connected.
			status = 2;
      // The socket is opened while this object's monitor is held, so send, close and newRequest
      // wait until the attempt finishes or fails.
      socket = new Socket(host, port);

	    out = new PrintWriter(socket.getOutputStream(), true);
	    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The status must be 1 and the streams must exist before the listener starts, because
			// run() reads from `in` at once.
			status = 1;
			// Each connection gets a new listener thread, since a Thread starts only once.
			listener = new Thread(this);
			listener.start();

			if (debug==1) System.out.println("OFFBEAT: connected");
				else if (debug==2) System.out.println("OFFBEAT: connected to host "+host+" on port "+port);

			// The listener is already running at this point, so a message can be handled before
			// the onConnect handler returns.
			connectionHandler(this.baseObject, onConnect, true);

    } catch (UnknownHostException e) {
			if (debug==1) System.out.println("OFFBEAT: UnknownHostException in connect: "+e.getMessage());
				else if (debug==2) System.out.println("OFFBEAT: UnknownHostException while connecting to "+host+" on port "+port+": "+e.getMessage());

			status = 4;

			connectionHandler(this.baseObject, onConnect, false);
			return false;
    } catch (IOException e) {
			if (debug==1) System.out.println("OFFBEAT: IOException in connect: "+e.getMessage());
				else if (debug==2) System.out.println("OFFBEAT: IOException while connecting to "+host+" on port "+port+": "+e.getMessage());

			status = 4;

			connectionHandler(this.baseObject, onConnect, false);
			return false;
    }

		return true;
  }

	/**<p>Gets connection status
	 * @return	<code>true</code>	if connected
	 */

	public synchronized boolean isConnected() {
		// Before the first connect there is no socket; after close() the socket reports closed, so
		// status is not consulted here.
		if (this.socket == null) return false;
		if (this.debug > 0) {
			if (!this.socket.isClosed()) {
				System.out.println("OFFBEAT: Client connected");
			
			} else {
				System.out.println("OFFBEAT: Client not connected");
			}
		}
		
		return !this.socket.isClosed();
	}

	/**
	 * The request is only built here; nothing is queued or sent until it is passed to send().
	 */
	public synchronized XmlRequest newRequest(Object target, String callback, String templateFile, String encoding) {
		if (this.debug==1) System.out.println("OFFBEAT: New request");
			else if (this.debug==2) System.out.println("OFFBEAT: New request\n\tcallback="+callback+"\n\tfile="+templateFile+"\n\tencoding="+encoding);

		return new XmlRequest(++requestID, target, callback, this.filePrepend+templateFile, encoding);
	}

	public synchronized XmlRequest newRequest(Object target, String callback, String templateFile) {
		if (this.debug==1) System.out.println("OFFBEAT: New request");
			else if (this.debug==2) System.out.println("OFFBEAT: New request\n\tcallback="+callback+"\n\tfile="+templateFile);

		return new XmlRequest(++requestID, target, callback, this.filePrepend+templateFile);
	}

	/**
	 * Looks up a public method named by callback that takes (String, int), or (XML, int) in mode,
	 * and calls it with the whole raw message and the ERRORS count. Any failure, whether the
	 * lookup, the invocation, or an exception thrown by the callback itself, is printed and
	 * swallowed, so the listener loop keeps running.
	 */
	private void responseHandler(Object target, String callback, String buffer, int error) {
		if (callback.equals("")) return;

		Class c = null;
		Method m = null;
		c = target.getClass();

		if (this.debug==1) System.out.println("OFFBEAT: Trying to invoke callback on a response");
			else if (this.debug==2) System.out.println("OFFBEAT: Trying to invoke callback on a response\n\thandler="+callback+"\n\tdata="+buffer+"\n\terrors="+error);

		try {

			if (!this.mode) {

				Class[] args = new Class[2];
				args[0] = Class.forName("java.lang.String");
				args[1] = Integer.TYPE;

				m = c.getMethod(callback, args);

				// The int is boxed because reflective invoke takes only objects; the int parameter
				// type set above still matches.
				Object[] callbackArgs = { buffer, new Integer(error) };

				m.invoke(target, callbackArgs);
				if (this.debug>0) System.out.println("OFFBEAT: Callback OK");

			} else {

				Class[] args = new Class[2];
				args[0] = Class.forName("com.jalvirel.offbeat.client.XML");
				args[1] = Integer.TYPE;

				m = c.getMethod(callback, args);

				Object[] callbackArgs = { new XML(buffer), new Integer(error) };

				m.invoke(target, callbackArgs);
				if (this.debug>0) System.out.println("OFFBEAT: Callback OK");

			}

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			pw.close();

			System.out.println("OFFBEAT: Exception while trying to invoke callback on response: "+sw);
		}
	}
	
	/**
	 * The handler gets the raw message or an XML object made from it, then the FILE attribute and
	 * the sender ID; Response takes that ID from USER_ID, and SENDER overrides it when both are
	 * present.
	 */
	private void pushMsgHandler(Object target, String callback, String buffer, String file, String sender) {
		if (callback.equals("")) return;

		Class c = null;
		Method m = null;
		c = target.getClass();

		if (this.debug==1) System.out.println("OFFBEAT: Trying to invoke the push message handler");
			else if (this.debug==2) System.out.println("OFFBEAT: Trying to invoke the push message handler\n\thandler="+callback+"\n\tdata="+buffer+"\n\tfile="+file+"\n\tclientID="+sender);

		try {

			if (!this.mode) {
				
				Class[] args = new Class[3];
				args[0] = Class.forName("java.lang.String");
				args[1] = Class.forName("java.lang.String");
				args[2] = Class.forName("java.lang.String");
				
				m = c.getMethod(callback, args);
				
				Object[] callbackArgs = { buffer, file, sender };
				
				m.invoke(target, callbackArgs);
				if (this.debug>0) System.out.println("OFFBEAT: Push message callback OK");
				
			} else {

				Class[] args = new Class[3];
				args[0] = Class.forName("com.jalvirel.offbeat.client.XML");
				args[1] = Class.forName("java.lang.String");
				args[2] = Class.forName("java.lang.String");
				
				m = c.getMethod(callback, args);
				
				Object[] callbackArgs = { new XML(buffer), file, sender };
				
				m.invoke(target, callbackArgs);
				if (this.debug>0) System.out.println("OFFBEAT: Push message callback OK");
				
			}
				
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			pw.close();

			System.out.println("OFFBEAT: Exception while trying to invoke callback on a push message: "+sw);
		}
	}

	/**
	 * The handler must take two Strings: the ID and the name of the client that disconnected.
	 */
	private void clientDisconnectHandler(Object target, String callback, String clientID, String clientName) {
		if (callback.equals("")) return;

		Class c = null;
		Method m = null;
		c = target.getClass();

		if (this.debug==1) System.out.println("OFFBEAT: Trying to invoke the client disconnect handler");
			else if (this.debug==2) System.out.println("OFFBEAT: Trying to invoke the client disconnect handler\n\thandler="+callback+"\n\tclientID="+clientID+"\n\tclientName="+clientName);

		try {

			Class[] args = new Class[2];
			args[0] = Class.forName("java.lang.String");
			args[1] = Class.forName("java.lang.String");

			m = c.getMethod(callback, args);

			Object[] callbackArgs = { clientID, clientName };

			m.invoke(target, callbackArgs);
			if (this.debug>0) System.out.println("OFFBEAT: Client disconnect handler OK");

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			pw.close();

			System.out.println("OFFBEAT: Exception while trying to invoke callback on a clientDisconnected handler: "+sw);
		}
	}

	/**
	 * The handler takes one String, the trimmed text of the MSG element.
	 */
	private void logMessageHandler(Object target, String callback, String message) {
		if (callback.equals("")) return;

		Class c = null;
		Method m = null;
		c = target.getClass();

		if (this.debug==1) System.out.println("OFFBEAT: Trying to invoke the log message handler");
			else if (this.debug==2) System.out.println("OFFBEAT: Trying to invoke the log message handler\n\thandler="+callback+"\n\tmessage="+message);

		try {

			Class[] args = new Class[1];
			args[0] = Class.forName("java.lang.String");

			m = c.getMethod(callback, args);

			Object[] callbackArgs = { message };

			m.invoke(target, callbackArgs);
			if (this.debug>0) System.out.println("OFFBEAT: Log message handler OK");

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			pw.close();

			System.out.println("OFFBEAT: Exception while trying to invoke callback on a logMessage handler: "+sw);
		}
	}

	private void connectionHandler(Object target, String callback, boolean status) {
		if (callback.equals("")) return;

		Class c = null;
		Method m = null;
		c = target.getClass();

		if (this.debug==1) System.out.println("OFFBEAT: Trying to invoke the connection handler");
			else if (this.debug==2) System.out.println("OFFBEAT: Trying to invoke the connection handler\n\thandler="+callback+"\n\tsuccess="+status);

		try {

			Class[] args = new Class[1];
			// Boolean.TYPE makes the lookup match only a method with a primitive boolean
			// parameter, not one taking Boolean.
			args[0] = Boolean.TYPE;

			m = c.getMethod(callback, args);

			Object[] callbackArgs = { new Boolean(status) };

			m.invoke(target, callbackArgs);
			if (this.debug>0) System.out.println("OFFBEAT: Connection handler callback OK");

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			pw.close();

			System.out.println("OFFBEAT: Exception while trying to invoke callback on the connectionHandler: "+sw);
		}
	}

	/**
	 * Unlike the other helpers, this one does not test for an empty name; getMethod with a null
	 * parameter array looks for a method without parameters.
	 */
	private void closeHandler(Object target, String callback) {
		Class c = null;
		Method m = null;
		c = target.getClass();

		if (this.debug==1) System.out.println("OFFBEAT: Trying to invoke the connection closed handler");
			else if (this.debug==2) System.out.println("OFFBEAT: Trying to invoke the connection closed handler\n\thandler="+callback);

		try {

			m = c.getMethod(callback, null);
			m.invoke(target, null);
			if (this.debug>0) System.out.println("OFFBEAT: Close handler callback OK");

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			pw.close();

			System.out.println("OFFBEAT: Exception while trying to invoke callback on the closeHandler: "+sw);
		}
	}

  public void run() {
  	// This connection's socket and reader, which a later connect() replaces in the fields. A
  	// listener that starts only after such a connect() leaves it to that connection's listener.
  	Socket socket;
  	BufferedReader in;
  	synchronized (this) {
  		if (Thread.currentThread() != listener) return;
  		socket = this.socket;
  		in = this.in;
  	}
  	// The local copy was taken under the lock, so this check concerns this connection's socket,
  	// not one opened later.
  	if (socket == null) {
			System.out.println("OFFBEAT: Null socket, not starting the message listener");
		} else {

	  	try {
				// Holds the last read() result; -1 marks end of stream and stops the outer loop
				// after the current message is handled.
				int ok = 0;
	      
		    // start listening
	
	      while ((this.interrupted() != true) && (ok != -1)) {
	      	// Reads one character at a time until a NUL or the end of stream, and the NUL is not
	      	// kept. At end of stream the collected text is still parsed once; an empty text yields
	      	// no elements and an empty type, so it falls into the unknown-type branch.
	      	char[] tmp = new char[1];
	      	StringBuffer msg = new StringBuffer();
	      	// Counts characters appended, which is what the debug line prints.
	      	int len = 0;
	
					if (this.debug>0) System.out.println("OFFBEAT: Listening to the socket");
	
		     	while (((ok = in.read(tmp, 0, 1)) != -1) && (tmp[0] != 0)) {
		        	msg.append(tmp[0]);
					len++;
				}
	
				if (this.debug==1) System.out.println("OFFBEAT: Read one message");
					else if (this.debug==2) System.out.println("OFFBEAT: Read one message of "+len+" bytes");
				
				Response r = new Response();
				// Only a 0 result dispatches; Response also returns 0 when no MSG element was
				// found, and then the type stays empty.
				if (r.parse(msg.toString()) == 0) {
					if (this.debug>0) System.out.println("OFFBEAT: Message parsing OK");
				
		       // response, exec callback
			        
			        if (r.getType().equals("0")) {
			        	boolean found=false;
			        	XmlRequest tmpReq;
			        	String tmpCallback;
			        	Object tmpBase;
			    		
			        	if (this.debug>0) System.out.println("OFFBEAT: Response message");
			        	
			        	// Stops at the first entry with the matching ID, so with duplicate IDs the
			        	// oldest request is answered first.
			        	for(int i=0; (i<requestQueue.size()) && (!found); i++) {
			        		tmpReq = (XmlRequest) requestQueue.get(i);
			        	
			        		if (tmpReq.getRequestID().equals(r.getRequestID())) {
			        			found = true;
			        			
			        			tmpCallback = tmpReq.getCallback();
				        		tmpBase = tmpReq.getTargetObject();
							
				        		// Removed before the callback runs, so a second response with the
				        		// same ID finds no entry; the loop ends right after, so the index
				        		// shift does no harm.
				        		requestQueue.remove(i);
				        		
				        		if (!tmpCallback.equals("")) 
				        			responseHandler(tmpBase, tmpCallback,msg.toString(),r.getErrors());
				        		
				        		else if (this.debug==1) System.out.println("OFFBEAT: Not calling response handler (callback not set)");
				        			else if (this.debug==2) System.out.println("OFFBEAT: Not calling response handler (callback not set)\n\trequest_id="+r.getRequestID()+"\n\tdata="+msg.toString()+"\n\terrors="+r.getErrors());
				        	
			        		}
			        	}
			        } else if (r.getType().equals("1")) {
			        	
			    		// push message, exec pushMsgHandler
			        	
			    		if (!this.onPushMessage.equals("")) {

			    			if (this.debug>0) System.out.println("OFFBEAT: A push message, calling handler");

			    			// Push messages always go to baseObject, never to a request's target.
			    			pushMsgHandler(this.baseObject, onPushMessage, msg.toString(), r.getMetafile(), r.getClientID());
			    			
			    		} else {
			    			if (this.debug>0) System.out.println("OFFBEAT: Not calling push message handler (pushMessageHandler not set)");
			    		}

			        } else if (r.getType().equals("2")) {
			        	
			        	// ack message, remove match from queue
			        	
			        	boolean found = false;
						for (int i=0; i<requestQueue.size() && !found; i++) {
							// An ack removes the request without calling anything: after request 3
							// is acked, a later type 0 message with REQUEST_ID 3 finds no entry
							// and invokes no callback.
							if (((XmlRequest) requestQueue.get(i)).getRequestID().equals(r.getRequestID())) {
								if (this.debug==1) System.out.println("OFFBEAT: Ack message, ignored");
									else if (this.debug==2) System.out.println("OFFBEAT: Ack message for request "+r.getRequestID()+", ignored");
								found = true;
								requestQueue.remove(i);
							}
						}

			        } else if (r.getType().equals("3")) {
			        	
			    		// client disconnect, call clientDisconnectHandler
			        	
			    		if ((this.onClientDisconnect != null) && (!this.onClientDisconnect.equals(""))) {
			    			if (this.debug==1) System.out.println("OFFBEAT: Client disconnected, calling the handler");
			    				else if (this.debug==2) System.out.println("OFFBEAT: Client "+r.getClientID()+"["+r.getClientName()+"] disconnected, calling handler "+this.onClientDisconnect);

			    			clientDisconnectHandler(this.baseObject, this.onClientDisconnect, r.getClientID(), r.getClientName());
			    		} else {
			    			if (this.debug>0) System.out.println("OFFBEAT: Client disconnected, not calling handler (onClientDisconnect not set");
			    		}
				        	
			        } else if (r.getType().equals("4")) {

	 			   	// log message, call logMessageHandler
				        	
				   	if ((this.onLogMessage != null) && (!this.onLogMessage.equals(""))) {
					   	if (this.debug>0) System.out.println("OFFBEAT: Log message, calling the handler");
				    		// For type 4, Response stored the trimmed text content of the MSG
				    		// element.
				    		logMessageHandler(this.baseObject, this.onLogMessage, r.getLogMessage());
				    	} else {
				    		if (this.debug>0) System.out.println("OFFBEAT: Log message, not calling handler (onLogMessage not set");
				    	}
				
			        } else {
			    		if (this.debug>0) System.out.println("OFFBEAT: Unknown message type, ignoring");
			    	}
				} else {
					if (this.debug>0) System.out.println("OFFBEAT: Message parsing failed");
				}
		    }
				
				// Runs after end of stream or interruption, which fires onClose. A read error closes
				// the connection too, unless close() already did.
				close();
	    } catch (IOException e) {
				// Compares against the local socket: if close() caused this read error, the socket
				// is already closed and onClose is not fired a second time.
				if (!socket.isClosed()) close();
	    };
		}
  }
  
  /** Sends a message to the server
   *  @param r	the message
   */

  public synchronized void send(XmlRequest r) {
  	if (this.debug==1) System.out.println("OFFBEAT: Sending message "+r.getRequestID());
  		else if (this.debug==2) System.out.println("OFFBEAT: Sending message\n\trequest id="+r.getRequestID() + "\n\tdata=" + r.getXML());

  	// Queued before writing, so a reply that arrives quickly already finds its entry in the queue.
  	requestQueue.add(r);
  	
  	// The NUL character is the message separator that the listener also uses to split incoming
  	// data.
  	out.print(r.getXML() + '\0');
  	out.flush();
  }
  
  /** Closes the connection
	*/

  public synchronized void close() {
  	if (this.debug>0) System.out.println("OFFBEAT: Closing socket");
  	try {
  		// Closing the socket makes a blocked read in the listener fail, which ends the listener
  		// through its IOException path.
  		socket.close();
   	} catch (IOException e) {
  		if (this.debug>0) System.out.println("OFFBEAT: IOException in close: "+e.getMessage());
  	} catch (NullPointerException e) {
  		// Reached when close() is called before any connect, when there is no socket yet.
  		if (this.debug>0) System.out.println("OFFBEAT: NullPointerException in close: "+e.getMessage());
    	}

		// Status goes back to 0 even if closing failed, so the next connect() opens a new socket.
		this.status = 0;
		// Runs on the caller's thread for an explicit close, or on the listener thread when the
		// stream ends.
		closeHandler(this.baseObject, this.onClose);
  }

  private void output(String output) {
		System.out.println(output);
   }
}
