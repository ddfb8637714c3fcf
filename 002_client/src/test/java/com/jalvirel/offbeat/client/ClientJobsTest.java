/*
 * Runs the client against a real TestServer and a bare socket, with this test as the object behind
 * every callback. Each callback turns its arguments into a one-line string on a queue, and next
 * takes these strings in order, so each assertion checks both that a callback ran and what it got.
 * The tests drive connect, send and close and then read the events those calls caused.
 */
package com.jalvirel.offbeat.client;

import static com.jalvirel.offbeat.TestServer.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvirel.offbeat.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs C1 to C3 of ../shared/JOBS.md: the client against the real server, this test holding the
 * callbacks.
 */
public class ClientJobsTest {

	private static final String API = "app/Api.xma";

	@TempDir
	File root;

	/**
	 * Callbacks may run on another thread, so the queue is the handoff between it and the test
	 * thread.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	public void onConnect(boolean success) {
		events.add("connect " + success);
	}

	public void onClose() {
		events.add("close");
	}

	/**
	 * Records the error count, the number of top-level nodes, the MSG TYPE and REQUEST_ID, its
	 * child count and, if it has children, the first and last child values.
	 */
	public void onReply(XML reply, int errors) {
		Node msg = reply.firstChild;
		events.add("reply " + errors + " " + reply.length + " " + msg.getAttribute("TYPE") + " " + msg.getAttribute("REQUEST_ID")
			+ " " + msg.length + (msg.length > 0 ? " " + msg.firstChild.getValue() + " " + msg.childNodes[msg.length - 1].getValue() : ""));
	}

	public void onText(String reply, int errors) {
		events.add("text " + errors + " " + reply);
	}

	public void onPush(XML message, String file, String sender) {
		events.add("push " + file + " " + sender + " " + message.firstChild.getAttribute("TYPE") + " " + message.firstChild.firstChild.getValue());
	}

	public void onDisconnect(String id, String name) {
		events.add("disconnect " + id + " " + name);
	}

	public void onLog(String message) {
		events.add("log " + message);
	}

	/**
	 * Waits up to ten seconds and fails the test if no event came, rather than hanging.
	 */
	private String next() throws InterruptedException {
		String event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(event);
		return event;
	}

	/**
	 * The callback names must match the public methods above, since the client is given names, not
	 * references.
	 */
	private OffbeatClient client(int port) {
		OffbeatClient client = new OffbeatClient(this, "localhost", port);
		client.onConnect = "onConnect";
		client.onClose = "onClose";
		client.onPushMessage = "onPush";
		client.onClientDisconnect = "onDisconnect";
		client.onLogMessage = "onLog";
		return client;
	}

	/** C1: connect and close call their callbacks; a failed connect calls onConnect(false). */
	@Test
	public void c1ConnectAndClose() throws Exception {
		int port;
		try (TestServer server = new TestServer(root, 0).start()) {
			port = server.port;
			OffbeatClient client = client(port);
			assertFalse(client.isConnected());
			assertTrue(client.connect());
			assertEquals("connect true", next());
			assertTrue(client.isConnected());
			client.close();
			assertEquals("close", next());
			assertFalse(client.isConnected());
			// a closed client connects again, with a listener for its replies
			assertTrue(client.connect());
			assertEquals("connect true", next());
			// With mode false, replies go to the callback as raw text; the missing file gives an
			// error count of 1.
			client.mode = false;
			client.send(client.newRequest(this, "onText", "none/X.xma"));
			assertTrue(next().startsWith("text 1 "));
			client.close();
			assertEquals("close", next());
		}
		// The server is closed by now, so connecting to its old port fails and onConnect gets
		// false.
		assertFalse(client(port).connect());
		assertEquals("connect false", next());
	}

	/** C1: a connection reset by the server closes the client. */
	@Test
	public void c1ConnectionReset() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			OffbeatClient client = client(server.getLocalPort());
			client.connect();
			assertEquals("connect true", next());
			Socket accepted = server.accept();
			// Linger with zero timeout makes close reset the connection instead of ending it
			// normally.
			accepted.setSoLinger(true, 0);
			accepted.close();
			assertEquals("close", next());
			assertFalse(client.isConnected());
		}
	}

	/** C2: requests carry variables and their replies reach the callback; an acknowledgement calls nothing. */
	@Test
	public void c2Requests() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app").start()) {
			OffbeatClient client = client(server.port);
			client.connect();
			next();
			XmlRequest request = client.newRequest(this, "onReply", API);
			request.addVar("c0", "request.getVar|x");
			request.addVar("x", "a & <b>");
			request.addVar("c1", "request.getRequestID");
			client.send(request);
			// Errors 0, one MSG, TYPE 0, request ID 1 and two results: the variable x, unescaped,
			// and the request ID.
			assertEquals("reply 0 1 0 1 2 a & <b> 1", next());

			XmlRequest ack = client.newRequest(this, "onReply", API);
			ack.addVar("ack", "");
			client.send(ack);
			client.send(client.newRequest(this, "onReply", "app/None.xma"));
			// The acknowledged request (ID 2) calls nothing, so the next event is the reply to
			// request 3, which carries one error.
			assertEquals("reply 1 1 0 3 1 File not found: app/None.xma File not found: app/None.xma", next());

			client.mode = false;
			client.send(client.newRequest(this, "onText", API, "ISO-8859-1"));
			// The declaration still names UTF-8 although the request asked for ISO-8859-1.
			assertEquals("text 0 <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
				+ "<MSG TYPE=\"0\" FILE=\"app/Api.xma\" REQUEST_ID=\"4\" ERRORS=\"0\"></MSG>", next());
			client.close();
		}
	}

	/** C3: push, client disconnect and log messages reach their callbacks. */
	@Test
	public void c3PushDisconnectAndLog() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app").start();
			 TestServer.Client other = server.connect()) {
			OffbeatClient client = client(server.port);
			client.connect();
			next();
			XmlRequest join = client.newRequest(this, "onReply", API);
			join.addVar("c0", "application.register|me");
			join.addVar("c1", "user.receiveLogMessages|true");
			client.send(join);
			next();
			// The second result of the call is the other user's public ID, used to check the
			// sender of the push and the disconnect.
			String otherID = result(other.call(API, "c0", "application.register|other", "c1", "user.getPublicID"), 1);

			other.call(API, "c0", "request.getVar|x", "x", "hi", "c1", "response.sendAll", "ack", "");
			// The push carries the file, the sender's ID, TYPE 1 and the variable x as its first
			// child.
			assertEquals("push app/Api.xma " + otherID + " 1 hi", next());
			other.call(API, "c0", "logger.log|noted");
			String log = next();
			// The log line starts with a date and a time, so only its form is matched.
			assertTrue(log.matches("log \\d+\\.\\d+\\.\\d+ \\d+:\\d+:\\d+ noted"), log);
			other.close();
			assertEquals("disconnect " + otherID + " other", next());
			client.close();
		}
	}
}
