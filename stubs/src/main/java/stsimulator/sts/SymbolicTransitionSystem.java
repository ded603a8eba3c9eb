// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import stsimulator.interpreter.javacc.DumontParser;
import stsimulator.types.Type;

/** A symbolic transition system: services, messages, locations, location variables and switches. */
public class SymbolicTransitionSystem {

	/** A switch whose location or message is not in the model. */
	public static class NonConsistentSTSException extends Exception {
		public NonConsistentSTSException(String message) {
			super(message);
		}
	}

	/** A guard or update that does not parse. */
	public static class SwitchParseException extends Exception {
		public SwitchParseException(String message) {
			super(message);
		}
	}

	/** A switch from one location to another on a message, with its guard and update. */
	public static class Switch {
		/** the locations it leaves and reaches */
		public final String from, to;
		/** the name of its message */
		public final String messageName;
		/** the guard (empty: true) and the update, in the guard language */
		public final String guard, update;
		/** the message, found by attachParsersToSwitches */
		public Message message;
		/** the parsed guard and update */
		public DumontParser guardParser, updateParser;

		Switch(String from, String to, String messageName, String guard, String update) {
			this.from = from;
			this.to = to;
			this.messageName = messageName;
			this.guard = guard.isBlank() ? "true" : guard;
			this.update = update;
		}

		public String toString() {
			return from + " -> " + to + ": " + messageName + " [" + guard + "] {" + update + "}";
		}
	}

	/** the services */
	private final LinkedHashSet<Service> services = new LinkedHashSet<>();
	/** the messages */
	private final LinkedHashSet<Message> messages = new LinkedHashSet<>();
	/** the locations: those that switches leave or reach */
	public final LinkedHashSet<String> locations = new LinkedHashSet<>();
	/** the initial location */
	public final String initialLocation;
	/** the location variables with their types */
	public final LinkedHashMap<String, Type> variables = new LinkedHashMap<>();
	/** the initial values of the location variables */
	public final Valuation initialValuation = new Valuation();
	/** the switches */
	public final ArrayList<Switch> switches = new ArrayList<>();

	public SymbolicTransitionSystem(String initialLocation) {
		this.initialLocation = initialLocation;
	}

	public LinkedHashSet<Service> getServices() {
		return services;
	}

	public HashSet<Message> getMessages() {
		return messages;
	}

	public void addVariable(String name, Type type, String initialValue) {
		variables.put(name, type);
		initialValuation.addSingleValuation(name, type.instance(initialValue));
	}

	public void addSwitch(String from, String to, String messageName, String guard, String update) {
		switches.add(new Switch(from, to, messageName, guard, update));
		locations.add(from);
		locations.add(to);
	}

	/** Finds each switch's message and parses its guard and update. */
	public void attachParsersToSwitches() throws NonConsistentSTSException, DumontParser.IllegalTypeException, SwitchParseException {
		if (!locations.contains(initialLocation))
			throw new NonConsistentSTSException("No switch leaves or reaches the initial location " + initialLocation);
		for (Switch sw : switches) {
			for (Message message : messages)
				if (message.getName().equals(sw.messageName))
					sw.message = message;
			if (sw.message == null)
				throw new NonConsistentSTSException("The message of switch " + sw + " is not in the model");
			HashSet<String> names = new HashSet<>(variables.keySet());
			for (InteractionVariable var : sw.message.getType())
				names.add(var.getName());
			sw.guardParser = new DumontParser(sw.guard, names);
			sw.updateParser = new DumontParser(sw.update, names);
		}
	}

	public String toString() {
		StringBuilder text = new StringBuilder("Services: " + services + "\nMessages:\n");
		for (Message message : messages)
			text.append("\t" + message + "\n");
		text.append("Location variables: " + variables + ", initially " + initialValuation);
		text.append("\nLocations: " + locations + ", initially " + initialLocation + "\nSwitches:\n");
		for (Switch sw : switches)
			text.append("\t" + sw + "\n");
		return text.toString();
	}
}
