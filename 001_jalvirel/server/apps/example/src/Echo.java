import com.jalvirel.content.MetaContent;

/**
 * The example application: answers example/Echo.xma with the variable "text" it was sent.
 */
public class Echo extends MetaContent {

	public void processContent() throws Exception {

		response.startNode("ECHO");
		response.addCData(request.getVar("text"));
		response.endNode("ECHO");
		// Without send the client gets a TYPE 2 reply that carries no content.
		response.send();

	}
}
