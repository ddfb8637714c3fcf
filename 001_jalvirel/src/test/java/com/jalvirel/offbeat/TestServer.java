package com.jalvirel.offbeat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays out a server root in a folder, starts Offbeat from its bin folder as its users do, and
 * talks to it over sockets. Applications are the test application Api under another name.
 */
public class TestServer implements AutoCloseable {

	public final File root;
	public final int port;
	private final StringBuffer output = new StringBuffer();
	private Process process;

	public TestServer(File root, int loadingMode) throws IOException {
		this.root = root;
		// Port 0 picks a free port; it is closed again so the server can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		new File(root, "bin").mkdirs();
		new File(root, "logs").mkdirs();
		// These limits are the ones the jobs test: a 1000-byte request and 10 clients.
		write("conf/server.xml", "<SERVER>" + property("xml_port", port) + property("client_timeout", 60000)
			+ property("max_clients", 10) + property("max_request_length", 1000)
			+ property("max_response_length", 100000) + property("class_loading_mode", loadingMode) + "</SERVER>");
		write("conf/crossdomain.xml", "<cross-domain-policy/>");
	}

	private static String property(String name, int value) {
		return "<PROPERTY NAME=\"" + name + "\">" + value + "</PROPERTY>";
	}

	/** Deploys Api as application app, with its conf files given as name and text pairs. */
	public TestServer app(String app, String... confFiles) throws IOException {
		new File(root, "apps/" + app + "/logs").mkdirs();
		copy("/Api.class", "apps/" + app + "/meta_classes/Api.class");
		// Names and texts alternate, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < confFiles.length; i += 2)
			write("apps/" + app + "/conf/" + confFiles[i], confFiles[i + 1]);
		return this;
	}

	/** Copies a file of the tests' class path to path. */
	public TestServer copy(String resource, String path) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		// A resource not on the class path gives null, and Files.copy then throws.
		try (InputStream in = TestServer.class.getResourceAsStream(resource)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return this;
	}

	public void write(String path, String text) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public String read(String path) throws IOException {
		File f = new File(root, path);
		// A missing file reads as "", so contains checks fail rather than throw.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Starts the server and waits until it is ready or has stopped. */
	public TestServer start() throws Exception {
		// The server runs on the tests' own JVM and class path, with Offbeat as its main class.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "Offbeat");
		pb.directory(new File(root, "bin")).redirectErrorStream(true);
		process = pb.start();
		// Draining the output keeps the server from blocking on a full pipe. StringBuffer is used
		// because the test thread reads the text while this thread appends.
		Thread reader = new Thread(() -> {
			try (Reader r = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
				for (int c; (c = r.read()) != -1; ) output.append((char) c);
			} catch (IOException e) {
			}
		});
		// As a daemon it cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Waiting also ends when the process dies, so a failed start returns and can be checked.
		long end = System.currentTimeMillis() + 30000;
		while (!output().contains("Server ready") && process.isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return this;
	}

	public String output() {
		return output.toString();
	}

	public boolean stopsWithin(long millis) throws InterruptedException {
		return process.waitFor(millis, TimeUnit.MILLISECONDS);
	}

	public void close() throws Exception {
		if (process != null) {
			process.destroy();
			// Waiting until the process has exited means no server outlives its test.
			process.waitFor();
		}
	}

	public Client connect() throws IOException {
		return new Client(new Socket(InetAddress.getLoopbackAddress(), port));
	}

	/** Connects from the given local address of this machine. */
	public Client connectFrom(String localAddress) throws IOException {
		return new Client(new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName(localAddress), 0));
	}

	/** The text of result N in an Api reply. */
	public static String result(String reply, int n) {
		if (reply == null) return null;
		// DOTALL lets a result span lines; the lazy match stops at the first "]]>".
		Matcher m = Pattern.compile("<R N='" + n + "'><!\\[CDATA\\[(.*?)\\]\\]></R>", Pattern.DOTALL).matcher(reply);
		return m.find() ? m.group(1) : null;
	}

	/** A connection that sends and reads NUL-terminated messages. */
	public static class Client implements AutoCloseable {

		private final Socket socket;
		private int requestID;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			// A reply that never comes fails after 10 s instead of hanging.
			socket.setSoTimeout(10000);
		}

		public void send(String message) throws IOException {
			socket.getOutputStream().write((message + "\0").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
		}

		/** The next message, or null when the server has closed the connection. */
		public String read() throws IOException {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			// Messages end with a NUL byte; end of stream before it gives null and drops the
			// partial bytes.
			for (int b; (b = socket.getInputStream().read()) != 0; ) {
				if (b == -1) return null;
				message.write(b);
			}
			// Decoding only after the whole message keeps multi-byte characters from being split.
			return new String(message.toByteArray(), StandardCharsets.UTF_8);
		}

		/** Sends a request for file with the given ITEM name and value pairs, and reads the reply. */
		public String call(String file, String... items) throws IOException {
			// IDs count from 1 for each client.
			StringBuilder request = new StringBuilder("<REQUEST REQUEST_ID=\"" + (++requestID) + "\" FILE=\"" + file + "\">");
			for (int i = 0; i < items.length; i += 2)
				request.append("<ITEM NAME=\"" + items[i] + "\">" + items[i + 1].replace("&", "&amp;").replace("<", "&lt;") + "</ITEM>");
			send(request + "</REQUEST>");
			return read();
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
