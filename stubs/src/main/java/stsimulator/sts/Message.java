// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

import java.util.ArrayList;

/** A message of an operation, with the interaction variables it carries. */
public class Message {

	/** the name */
	private final String name;
	/** input, output or unobservable */
	private final MessageKind kind;
	/** the operation it belongs to */
	private final Operation operation;
	/** the port it goes through */
	private final Port port;
	/** the interaction variables, in the order of the SOAP elements */
	private final ArrayList<InteractionVariable> type;

	public Message(String name, MessageKind kind, Operation operation, Port port, ArrayList<InteractionVariable> type) {
		this.name = name;
		this.kind = kind;
		this.operation = operation;
		this.port = port;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public MessageKind getKind() {
		return kind;
	}

	public Operation getOperation() {
		return operation;
	}

	public Port getPort() {
		return port;
	}

	public ArrayList<InteractionVariable> getType() {
		return type;
	}

	public String toString() {
		return kind + " " + name + type + " of " + operation + " at " + port;
	}
}
