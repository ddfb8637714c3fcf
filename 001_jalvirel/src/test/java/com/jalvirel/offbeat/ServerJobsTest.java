/*
 * Each test starts its own Offbeat process through TestServer, with Api deployed as one or more
 * applications. It drives the server with Client calls whose ITEM pairs name Api calls c0, c1, and
 * so on, and reads the answers with TestServer.result. A client numbers its requests from 1, so
 * REQUEST_ID in a reply counts the calls made on that client. The limits the tests rely on, 10
 * clients and 1000 request characters, come from the server.xml that TestServer writes.
 */
package com.jalvirel.offbeat;

import static com.jalvirel.offbeat.TestServer.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs S1 to S9 of ../shared/JOBS.md, each through a server started from a root laid out here.
 */
public class ServerJobsTest {

	private static final String API = "app/Api.xma";

	@TempDir
	File root;

	/**
	 * Runs user.getPublicID as call c0 and returns the text of result 0.
	 */
	private static String id(TestServer.Client client) throws Exception {
		return result(client.call(API, "c0", "user.getPublicID"), 0);
	}

	/** Reads until the file holds text or five seconds have passed. */
	private static String eventually(TestServer server, String path, String text) throws Exception {
		for (int i = 0; i < 100 && !server.read(path).contains(text); i++)
			Thread.sleep(50);
		return server.read(path);
	}

	/** S1: the server starts from its root, loads the apps and listens on xml_port. */
	@Test
	public void s1Start() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app").start();
			 TestServer.Client client = server.connect()) {
			assertTrue(server.output().contains("-Loading application app ... done"), server.output());
			assertNotNull(id(client));
			// The port is the free one that TestServer picked and wrote into server.xml.
			assertTrue(server.read("logs/internal.log").contains("Starting socket listener on port: " + server.port));
		}
	}

	/** S1: without server.xml the server says so and starts no listener. */
	@Test
	public void s1StartWithoutServerXml() throws Exception {
		try (TestServer server = new TestServer(root, 0)) {
			// The constructor has already written server.xml, so it is deleted between
			// construction and start.
			new File(root, "conf/server.xml").delete();
			server.start();
			// The process must exit by itself, since nothing here stops it.
			assertTrue(server.stopsWithin(10000));
			assertTrue(server.output().contains("Could not read the conf file: server.xml"));
			assertFalse(server.output().contains("Starting the socket listener"));
		}
	}

	/** S2: a request runs the app's class in both loading modes; a reply is TYPE 0, no reply TYPE 2. */
	@Test
	public void s2ContentRequest() throws Exception {
		// Class loading modes 0 and 1 each get their own root folder and their own server.
		for (int mode = 0; mode <= 1; mode++) {
			try (TestServer server = new TestServer(new File(root, "mode" + mode), mode).app("app")
					.copy("/com/jalvirel/offbeat/Packaged.class", "apps/app/meta_classes/com/jalvirel/offbeat/Packaged.class").start();
				 TestServer.Client client = server.connect()) {
				// Client.call escapes "<" as "&lt;", so the exact text "a<b" coming back shows the
				// server unescaped it.
				String reply = client.call(API, "c0", "request.getVar|x", "x", "a<b");
				assertTrue(reply.contains("<MSG TYPE=\"0\" FILE=\"app/Api.xma\" REQUEST_ID=\"1\" ERRORS=\"0\">"), reply);
				assertEquals("a<b", result(reply, 0));
				// With "ack" set, Api sends nothing, and the server answers with an empty TYPE 2
				// message; REQUEST_ID is 2 because this is the client's second call.
				assertTrue(client.call(API, "ack", "").endsWith("<MSG TYPE=\"2\" FILE=\"app/Api.xma\" REQUEST_ID=\"2\"></MSG>"));
				// An HTTP POST header in front of the REQUEST is accepted, and the reply carries
				// the request's own ID, 3.
				client.send("POST /foo.html HTTP/1.0\r\nContent-type: application/octet-stream\r\nContent-length: 100\r\n\n"
					+ "<REQUEST REQUEST_ID=\"3\" FILE=\"app/Api.xma\"><ITEM NAME=\"c0\">request.getRequestID</ITEM></REQUEST>");
				assertEquals("3", result(client.read(), 0));
				// The path below the application folder follows the class's package folders; the
				// empty class answers TYPE 2.
				assertTrue(client.call("app/com/jalvirel/offbeat/Packaged.xma").contains("<MSG TYPE=\"2\""));
			}
		}
	}

	/** S2: the error replies and their codes. */
	@Test
	public void s2ErrorReplies() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app").start();
			 TestServer.Client client = server.connect()) {
			client.send("<REQUEST FILE=\"app/Api.xma\"/>");
			// With no REQUEST_ID the request is malformed (code 0), and the reply leaves
			// REQUEST_ID and FILE empty.
			assertTrue(client.read().contains("ERRORS=\"1\" REQUEST_ID=\"\" FILE=\"\"><ERROR CODE=\"0\">Malformed request</ERROR>"));
			// a malformed request is not run, even when its file was read
			client.send("<REQUEST REQUEST_ID=\"9\" FILE=\"app/Api.xma\"><ITEM NAME=\"c0\">request.getRequestID</ITEM><ITEM>x</ITEM></REQUEST>");
			assertTrue(client.read().contains("<ERROR CODE=\"0\">Malformed request</ERROR>"));
			// 1000 sevens push the request past max_request_length 1000, so two errors come back:
			// code 0 and code 1.
			client.send("<REQUEST REQUEST_ID=\"" + new String(new char[1000]).replace('\0', '7') + "\" FILE=\"app/Api.xma\"/>");
			assertTrue(client.read().contains("ERRORS=\"2\" REQUEST_ID=\"\" FILE=\"\"><ERROR CODE=\"0\">Malformed request</ERROR>"
				+ "<ERROR CODE=\"1\">Request size exceeded the maximum size</ERROR>"));
			// An exception from the content becomes code 2, with the exception's class and
			// message.
			assertTrue(client.call(API, "fail", "broken").contains("<ERROR CODE=\"2\">Exception while processing the content: "
				+ "java.lang.IllegalStateException: broken"));
			// An ending other than .xma, or no ending at all, gives code 3.
			assertTrue(client.call("app/Api.xml").contains("<ERROR CODE=\"3\">Wrong type of file ending"));
			assertTrue(client.call("app/Api").contains("<ERROR CODE=\"3\">Wrong type of file ending"));
			assertTrue(client.call("app/None.xma").contains("<ERROR CODE=\"4\">File not found: app/None.xma</ERROR>"));
			// A file outside any application folder is not found, code 4.
			assertTrue(client.call("Api.xma").contains("<ERROR CODE=\"4\">File not found: Api.xma</ERROR>"));
			// The CustomException's own code 42 and message become the ERROR. This is the client's
			// sixth call, so REQUEST_ID is 6.
			assertTrue(client.call(API, "custom", "own failure").contains("REQUEST_ID=\"6\" FILE=\"app/Api.xma\"><ERROR CODE=\"42\">own failure</ERROR>"));
		}
	}

	/** S3: a policy file request is answered with crossdomain.xml, then the connection closes. */
	@Test
	public void s3PolicyFile() throws Exception {
		// No application is needed here; the policy text is the conf/crossdomain.xml that
		// TestServer wrote.
		try (TestServer server = new TestServer(root, 0).start()) {
			for (String ask : new String[] {"<policy-file-request/>", "<cross-domain-request/>"}) {
				try (TestServer.Client client = server.connect()) {
					client.send(ask);
					assertEquals("<cross-domain-policy/>\n", client.read());
					// A null read means the server closed the connection after the policy.
					assertNull(client.read());
				}
			}
		}
	}

	/** S4: registered users, pushes to all, to one user and to a group, and TYPE 3 on leaving. */
	@Test
	public void s4UsersAndPush() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app").app("other").start();
			 TestServer.Client ann = server.connect(); TestServer.Client bob = server.connect();
			 TestServer.Client cid = server.connect()) {
			// c0 registers under a name and c1 reads the ID, so the ID is result 1.
			String idAnn = result(ann.call(API, "c0", "application.register|ann", "c1", "user.getPublicID"), 1);
			String idBob = result(bob.call(API, "c0", "application.register|bob", "c1", "user.getPublicID"), 1);
			String idCid = result(cid.call(API, "c0", "application.register|cid", "c1", "user.getPublicID"), 1);
			// cid and ann also register in the second application, as cid2 and ann2.
			cid.call("other/Api.xma", "c0", "application.register|cid2");
			ann.call("other/Api.xma", "c0", "application.register|ann2");

			String users = ann.call(API, "c0", "response.addUserList", "c1", "application.getUsers");
			assertTrue(users.contains("<USER ID='" + idBob + "'>bob</USER>") && users.contains("<USER ID='" + idCid + "'>cid</USER>"), users);
			// The getUsers result does not hold the caller's own ID.
			assertFalse(result(users, 1).contains(idAnn));

			// ann's own reply is TYPE 2 because of "ack"; sendAll pushes the built response to the
			// others as TYPE 1, with ann's ID as SENDER.
			assertTrue(ann.call(API, "c0", "request.getVar|to", "to", "all", "c1", "response.sendAll", "ack", "").contains("TYPE=\"2\""));
			String push = "<MSG TYPE=\"1\" FILE=\"app/Api.xma\" SENDER=\"" + idAnn + "\">";
			String toAll = bob.read();
			assertTrue(toAll.contains(push) && "all".equals(result(toAll, 0)), toAll);
			assertEquals("all", result(cid.read(), 0));

			// sendUser reaches only the user with the given ID.
			ann.call(API, "c0", "request.getVar|to", "to", "cid", "c1", "response.sendUser|" + idCid, "ack", "");
			assertEquals("cid", result(cid.read(), 0));
			// The group gets an empty description, and "$0" passes the new group's ID from c0 to
			// c1.
			String gid = result(ann.call(API, "c0", "application.createGroup|g|", "c1", "group.addUserToGroup|$0|" + idBob + "|bob"), 0);
			ann.call(API, "c0", "request.getVar|to", "to", "group", "c1", "response.sendGroup|" + gid, "ack", "");
			assertEquals("group", result(bob.read(), 0));

			bob.call(API, "c0", "application.unregister");
			// Unregistering sends every other user a TYPE 3 message with the leaver's ID and name.
			assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><MSG TYPE=\"3\" USER_ID=\"" + idBob + "\" NAME=\"bob\" />", ann.read());
			assertTrue(cid.read().contains("USER_ID=\"" + idBob + "\""));
			// Closing the socket makes cid leave each application it joined; ann gets one TYPE 3
			// message per application, first as cid and then as cid2.
			cid.close();
			assertTrue(ann.read().contains("<MSG TYPE=\"3\" USER_ID=\"" + idCid + "\" NAME=\"cid\" />"));
			// leaving each application it was registered in
			assertTrue(ann.read().contains("<MSG TYPE=\"3\" USER_ID=\"" + idCid + "\" NAME=\"cid2\" />"));
			// ann is still registered in "other", yet the list is empty, which matches the caller
			// being left out of getUsers.
			assertEquals("{}", result(ann.call("other/Api.xma", "c0", "application.getUsers"), 0));
		}
	}

	/** S5: predefined and created groups, their members and properties. */
	@Test
	public void s5Groups() throws Exception {
		// groups.xml predefines the group lobby before start.
		String groups = "<GROUPS><GROUP><NAME>lobby</NAME><DESCRIPTION>Hall</DESCRIPTION></GROUP></GROUPS>";
		try (TestServer server = new TestServer(root, 0).app("app", "groups.xml", groups).start();
			 TestServer.Client ann = server.connect(); TestServer.Client bob = server.connect();
			 TestServer.Client cid = server.connect()) {
			String idAnn = id(ann), idBob = id(bob);
			String list = cid.call(API, "c0", "response.addGroupList");
			// The predefined group starts with no users and shows its description as text.
			assertTrue(list.contains("NAME='lobby'") && list.contains("USERS='0'") && list.contains(">Hall</GROUP>"), list);

			// c0 creates chess, whose ID is kept, c1 creates go, and c2 adds bob to go using go's
			// ID from result 1.
			String gid = result(cid.call(API, "c0", "application.createGroup|chess|Players", "c1", "application.createGroup|go|",
				"c2", "group.addUserToGroup|$1|" + idBob + "|bob"), 0);
			String in = "group.addUserToGroup|" + gid + "|";
			// c2 adds cid through "$me" and c3 tries an unknown ID; c4 gives ann the property
			// "first".
			String reply = cid.call(API, "c0", in + idAnn + "|ann", "c1", in + idBob + "|bob", "c2", in + "$me|cid",
				"c3", in + "nobody|x", "c4", "group.setProperty|" + gid + "|" + idAnn + "|first",
				"c5", "response.addUsersInGroup|" + gid, "c6", "group.getUserCount|" + gid,
				"c7", "group.getGroupName|" + gid, "c8", "group.getGroupDescription|" + gid, "c9", "application.getGroups");
			assertEquals("false", result(reply, 3));
			// ann is listed with her property and bob with "null" because he has none; only two
			// USER nodes appear, while getUserCount gives 3.
			assertTrue(reply.contains("<USER ID='" + idAnn + "'>first</USER>") && reply.contains("<USER ID='" + idBob + "'>null</USER>"), reply);
			assertEquals(2, reply.split("<USER ").length - 1);
			assertEquals("3", result(reply, 6));
			assertEquals("chess", result(reply, 7));
			assertEquals("Players", result(reply, 8));
			// getGroups holds three comma-separated entries: lobby, chess and go.
			assertTrue(result(reply, 9).contains(gid) && result(reply, 9).split(",").length == 3);

			reply = cid.call(API, "c0", "group.removeUserFromGroup|" + gid + "|" + idBob, "c1", "group.isInGroup|" + gid + "|" + idBob,
				"c2", "group.isInGroup|" + gid + "|" + idAnn, "c3", "group.getUsers|" + gid, "c4", "group.getProperty|" + gid + "|" + idAnn,
				"c5", "group.unsetProperty|" + gid + "|" + idAnn, "c6", "group.getProperty|" + gid + "|" + idAnn,
				"c7", "application.groupExists|" + gid, "c8", "application.removeGroup|" + gid, "c9", "application.groupExists|" + gid);
			// Read in order: bob has left, ann stays, the property was "first" and is then unset,
			// and the group existed and is removed.
			assertEquals("false true first null true true false", result(reply, 1) + " " + result(reply, 2) + " " + result(reply, 4)
				+ " " + result(reply, 6) + " " + result(reply, 7) + " " + result(reply, 8) + " " + result(reply, 9));
			assertFalse(result(reply, 3).contains(idBob));
		}
	}

	/** S6: application properties are seen by every connection of the app, the pool by its own. */
	@Test
	public void s6SharedState() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app").app("other").start();
			 TestServer.Client ann = server.connect(); TestServer.Client bob = server.connect()) {
			// The application property is shared with bob in the same application but not with
			// "other"; the pool object set by ann is not visible to bob.
			ann.call(API, "c0", "application.setProperty|color|red", "c1", "pool.setObject|seen|yes");
			String reply = bob.call(API, "c0", "application.getProperty|color", "c1", "pool.isSet|seen");
			assertEquals("red false", result(reply, 0) + " " + result(reply, 1));
			assertEquals("null", result(bob.call("other/Api.xma", "c0", "application.getProperty|color"), 0));
			// c1 removes the pool object, so c2 finds it unset.
			reply = ann.call(API, "c0", "pool.getObject|seen", "c1", "pool.unsetObject|seen", "c2", "pool.isSet|seen",
				"c3", "application.unsetProperty|color");
			assertEquals("yes false", result(reply, 0) + " " + result(reply, 2));
			// After unsetProperty, bob gets null too.
			assertEquals("null", result(bob.call(API, "c0", "application.getProperty|color"), 0));
		}
	}

	/** S7: the pools of db_connections.xml; connections go back to the pool after the request. */
	@Test
	public void s7Database() throws Exception {
		// A named in-memory H2 database with DB_CLOSE_DELAY=-1 keeps its table between
		// connections; POOLSIZE 2 limits the pool to two connections.
		String pools = "<CONNECTIONS><CONNECTION NAME=\"main\" POOLSIZE=\"2\"><DRIVER>org.h2.Driver</DRIVER>"
			+ "<DB_URL>jdbc:h2:mem:s7;DB_CLOSE_DELAY=-1</DB_URL><USERNAME>sa</USERNAME><PASSWORD></PASSWORD></CONNECTION></CONNECTIONS>";
		try (TestServer server = new TestServer(root, 0).app("app", "db_connections.xml", pools).start();
			 TestServer.Client client = server.connect()) {
			String reply = client.call(API, "c0", "database.runUpdate|main|CREATE TABLE T(ID INT, NAME VARCHAR(9))",
				"c1", "database.runUpdate|main|INSERT INTO T VALUES (1, 'one'), (2, 'two')",
				"c2", "database.runQuery|main|SELECT * FROM T ORDER BY ID", "c3", "response.addRsNode|ROWS|$2",
				"c4", "database.runUpdate|none|DELETE FROM T");
			// CREATE gives 0 and INSERT the 2 rows it added; an unknown pool name gives -2.
			assertEquals("0 2 -2", result(reply, 0) + " " + result(reply, 1) + " " + result(reply, 4));
			// addRsNode writes one ROW per row and one COL per column, named by its label and
			// holding its value as CDATA.
			assertTrue(reply.contains("<ROWS><ROW><COL NAME=\"ID\"><![CDATA[1]]></COL><COL NAME=\"NAME\"><![CDATA[one]]></COL></ROW>"
				+ "<ROW><COL NAME=\"ID\"><![CDATA[2]]></COL><COL NAME=\"NAME\"><![CDATA[two]]></COL></ROW></ROWS>"), reply);
			String connection = result(client.call(API, "c0", "database.getConnection|main"), 0);
			assertTrue(connection.contains("jdbc:h2:mem:s7"));
			// The same connection comes back on the next request, so it was returned to the pool
			// after the previous one.
			assertEquals(connection, result(client.call(API, "c0", "database.getConnection|main"), 0));
			// every connection taken goes back, also when one is taken twice or the request fails
			reply = client.call(API, "c0", "database.getConnection|main", "c1", "database.getConnection|main");
			String both = result(reply, 0) + result(reply, 1);
			assertTrue(client.call(API, "c0", "database.getConnection|main", "c1", "request.getVar|$5").contains("<ERROR CODE=\"2\">"));
			reply = client.call(API, "c0", "database.getConnection|main", "c1", "database.getConnection|main");
			// After a request that took two connections and one that failed with code 2, two takes
			// still give the same two connections, so none went missing.
			assertTrue(both.contains(result(reply, 0)) && both.contains(result(reply, 1)), both + " " + reply);
			// a result set that can't be read gives an empty node
			client.call(API, "c0", "database.runQuery|main|SELECT * FROM T", "c1", "pool.setObject|rs|$0");
			reply = client.call(API, "c0", "pool.getObject|rs", "c1", "response.addRsNode|ROWS|$0");
			assertTrue(reply.contains("</R><ROWS /><R N='1'>"), reply);
		}
	}

	/** S8: logger.log writes the application log and reaches the clients that asked for it. */
	@Test
	public void s8ApplicationLog() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app").start();
			 TestServer.Client ann = server.connect(); TestServer.Client bob = server.connect()) {
			// Only connections that asked for log messages receive them as TYPE 4.
			ann.call(API, "c0", "user.receiveLogMessages|true");
			bob.call(API, "c0", "logger.log|hello log");
			// A line is three dot-separated numbers, a time and then the logged text.
			String line = "\\d+\\.\\d+\\.\\d+ \\d+:\\d+:\\d+ hello log";
			String message = ann.read();
			assertTrue(message.matches(".*<MSG TYPE=\"4\"><!\\[CDATA\\[" + line + "\\]\\]></MSG>"), message);
			// The log file ends each line with CRLF; eventually waits until that ending is there.
			assertTrue(eventually(server, "apps/app/logs/application.log", "\r\n").matches(line + "\r\n"));
		}
	}

	/** S9: bans are kept in banlist.txt and refused at connect; users can be dropped. */
	@Test
	public void s9Bans() throws Exception {
		try (TestServer server = new TestServer(root, 0).app("app")) {
			// The ban list is written before start so that it is loaded at start.
			server.write("conf/banlist.txt", "127.0.0.4");
			server.start();
			try (TestServer.Client banned = server.connectFrom("127.0.0.4")) {
				assertNull(banned.read());
			}
			try (TestServer.Client ann = server.connect()) {
				assertNull(ann.call(API, "c0", "user.ban"));
			}
			assertTrue(server.read("conf/banlist.txt").contains("127.0.0.1"));
			try (TestServer.Client refused = server.connect(); TestServer.Client admin = server.connectFrom("127.0.0.2")) {
				assertNull(refused.read());
				admin.call(API, "c0", "application.removeBan|127.0.0.1", "c1", "application.banIP|127.0.0.3");
				assertEquals("127.0.0.4\r\n127.0.0.3", server.read("conf/banlist.txt").trim());
				try (TestServer.Client bob = server.connect()) {
					admin.call(API, "c0", "application.ban|" + id(bob));
					assertNull(bob.read());
				}
				assertTrue(server.read("conf/banlist.txt").endsWith("127.0.0.1"));
				admin.call(API, "c0", "application.removeBan|127.0.0.1");
				try (TestServer.Client third = server.connectFrom("127.0.0.3"); TestServer.Client cid = server.connect()) {
					assertNull(third.read());
					assertNull(cid.call(API, "c0", "user.drop"));
				}
				assertFalse(server.read("conf/banlist.txt").contains("127.0.0.1"));
			}
		}
	}

	/** S9: at most 10 clients at once. */
	@Test
	public void s9AtMostTenClients() throws Exception {
		// The clients are collected outside the try so that finally closes every one, including
		// retries, even when an assertion fails.
		List<TestServer.Client> clients = new ArrayList<TestServer.Client>();
		try (TestServer server = new TestServer(root, 0).app("app").start()) {
			for (int i = 0; i < 10; i++) {
				clients.add(server.connect());
				assertNotNull(id(clients.get(i)));
			}
			try (TestServer.Client eleventh = server.connect()) {
				// max_clients is 10, so the eleventh connection is closed unserved.
				assertNull(eleventh.read());
			}
			clients.remove(0).close();
			String served = null;
			for (int i = 0; i < 50 && served == null; i++) {
				Thread.sleep(100);
				// Each attempt is stored at index 0, so unserved attempts are closed in finally as
				// well; up to 50 tries, 100 ms apart, allow time for the server to free the slot.
				clients.add(0, server.connect());
				served = id(clients.get(0));
			}
			assertNotNull(served);
		} finally {
			for (TestServer.Client client : clients)
				client.close();
		}
	}
}
