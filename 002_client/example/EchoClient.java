import com.jalvirel.offbeat.client.OffbeatClient;
import com.jalvirel.offbeat.client.XML;
import com.jalvirel.offbeat.client.XmlRequest;

/**
 * The example client: sends the example application one variable and prints the reply.
 * Arguments: host and port, localhost and 9000 when they are not given.
 */
public class EchoClient {

	private OffbeatClient client;

	public void onReply(XML reply, int errors) {
		// reply.firstChild is the MSG element, and its first child the ECHO node
		System.out.println("Reply (" + errors + " errors): " + reply.firstChild.firstChild.getValue());
		// Closing after the one reply ends the example; onClose reports it.
		client.close();
	}

	public void onClose() {
		System.out.println("Connection closed");
	}

	public static void main(String[] args) {
		EchoClient echo = new EchoClient();
		echo.client = new OffbeatClient(echo, args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 9000);
		// Callbacks are named by method name, so these strings must match the public methods of
		// this class.
		echo.client.onClose = "onClose";

		// A request is sent only when connect succeeded.
		if (echo.client.connect()) {
			XmlRequest request = echo.client.newRequest(echo, "onReply", "example/Echo.xma");
			request.addVar("text", "Hello, Offbeat");
			echo.client.send(request);
		}
	}
}
