// Stand-ins for the servers that Quaretec talks to, all on loopback: the treeSolver (port 60002), the
// Quick Sequence Diagram Editor display (port 60001), which prints the diagram instead of drawing it,
// and the example web service under test (at the address of stubs/example/calc.wsdl).
package standins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

/** Starts the stand-in servers, and is the example web service: it adds, prices orders and takes notes. */
@WebServiceProvider
@ServiceMode(Service.Mode.MESSAGE)
public class StandIns implements Provider<SOAPMessage> {

	/** the address of the example web service, as calc.wsdl gives it */
	public static final String ADDRESS = "http://localhost:60003/calc";

	/** Arguments: the treeSolver's port and the display's port. */
	public static void main(String[] args) throws IOException {
		serve(args.length > 0 ? Integer.parseInt(args[0]) : 60002, "treeSolver", "bye.");
		serve(args.length > 1 ? Integer.parseInt(args[1]) : 60001, "QSDE", "end");
		Endpoint.publish(ADDRESS, new StandIns());
		System.out.println("The example web service is at " + ADDRESS);
	}

	/**
	 * Serves each connection on its own thread: the treeSolver greets it, the display takes its first
	 * line as the diagram's name; both print the lines they get, up to the last one.
	 */
	private static void serve(int port, String name, String last) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println(name + " stand-in listens on port " + port);
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
							if (name.equals("treeSolver"))
								new PrintWriter(socket.getOutputStream(), true).println("treeSolver stand-in ready");
							for (String line = in.readLine(); line != null; line = in.readLine()) {
								System.out.println(name + ": " + line);
								if (line.equals(last))
									break;
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}).start();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/** Answers add with the sum, order with the quantity times the size's price, and note with nothing. */
	public SOAPMessage invoke(SOAPMessage request) {
		try {
			SOAPElement operation = (SOAPElement) request.getSOAPBody().getChildElements().next();
			String name = operation.getLocalName();
			if (name.equals("note")) {
				System.out.println("note: " + text(operation, "text"));
				return null;
			}
			int result;
			if (name.equals("add"))
				result = Integer.parseInt(text(operation, "a")) + Integer.parseInt(text(operation, "b"));
			else
				result = Integer.parseInt(text(operation, "qty")) * ("SML".indexOf(text(operation, "pack")) + 1);
			SOAPMessage response = MessageFactory.newInstance().createMessage();
			response.getSOAPBody().addChildElement(name + "Response", "calc", operation.getNamespaceURI()).addChildElement(name.equals("add") ? "sum" : "total").addTextNode(String.valueOf(result));
			return response;
		} catch (SOAPException ex) {
			throw new WebServiceException(ex);
		}
	}

	/** @return the text of the first element of that name within the operation element */
	private static String text(SOAPElement operation, String name) {
		return operation.getElementsByTagName(name).item(0).getTextContent();
	}
}
