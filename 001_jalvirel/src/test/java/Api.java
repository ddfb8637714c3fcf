import com.jalvirel.content.CustomException;
import com.jalvirel.content.MetaContent;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The tests' application: runs the calls c0, c1, ... of a request, each "field.method|arg|...", on
 * the objects the server gives this content. An argument $me is the caller's public ID and $N the
 * result of call N. Each result is answered as an R node unless the request sets "ack".
 */
public class Api extends MetaContent {

	public void processContent() throws Exception {

		// Both run before any call, so no R node is written for a failing request.
		if (request.isSet("fail")) throw new IllegalStateException(request.getVar("fail"));
		if (request.isSet("custom")) throw new CustomException(42, request.getVar("custom"));

		// Only c0 to c9 fit; a c10 item throws ArrayIndexOutOfBoundsException.
		Object[] results = new Object[10];
		for (int i = 0; request.isSet("c" + i); i++) {
			// A limit of -1 keeps trailing empty words, so "createGroup|g|" passes an empty
			// description.
			String[] words = request.getVar("c" + i).split("\\|", -1);
			int dot = words[0].indexOf('.');
			Object target = getClass().getField(words[0].substring(0, dot)).get(this);
			for (Method m : target.getClass().getMethods()) {
				Class[] types = m.getParameterTypes();
				// The first public method with this name and argument count is taken; overloads of
				// equal count are not told apart.
				if (!m.getName().equals(words[0].substring(dot + 1)) || types.length != words.length - 1) continue;
				Object[] args = new Object[types.length];
				for (int a = 0; a < args.length; a++) {
					// A boolean parameter gets Boolean.valueOf of the word; any other parameter
					// gets the word as a String.
					String w = words[a + 1];
					if (w.equals("$me")) args[a] = user.getPublicID();
					else if (w.startsWith("$")) args[a] = results[Integer.parseInt(w.substring(1))];
					else args[a] = types[a] == boolean.class ? (Object) Boolean.valueOf(w) : w;
				}
				results[i] = m.invoke(target, args);
				// Lists print their elements, where an Enumeration would print only its object
				// name.
				if (results[i] instanceof Enumeration) results[i] = Collections.list((Enumeration) results[i]);
				break;
			}
			// An R node is written even when no method matched; its text is then "null".
			response.startNode("R");
			response.setAttribute("N", "" + i);
			response.addCData(String.valueOf(results[i]));
			response.endNode("R");
		}
		// With ack nothing is sent, and the client gets a TYPE 2 reply.
		if (!request.isSet("ack")) response.send();
	}
}
