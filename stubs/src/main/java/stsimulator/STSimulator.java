// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import stsimulator.interpreter.javacc.DumontParser;
import stsimulator.sts.InstantiatedMessage;
import stsimulator.sts.InstantiatedSwitch;
import stsimulator.sts.InteractionVariable;
import stsimulator.sts.MessageKind;
import stsimulator.sts.SymbolicTransitionSystem;
import stsimulator.sts.SymbolicTransitionSystem.Switch;
import stsimulator.sts.Valuation;
import stsimulator.types.Type;

/**
 * Simulates a symbolic transition system on the messages it is given, and solves the guards of its
 * input switches itself, by a bounded random search.
 */
public class STSimulator {

	/** No current location is left: the model does not allow the last message. */
	public static class EmptyInstantiatedLocationsException extends Exception {
		public EmptyInstantiatedLocationsException(String message) {
			super(message);
		}
	}

	/** A location with the values of the location variables there. */
	private static class InstantiatedLocation {
		/** the location */
		final String location;
		/** the values of the location variables */
		final Valuation values;

		InstantiatedLocation(String location, Valuation values) {
			this.location = location;
			this.values = values;
		}

		public String toString() {
			return location + " " + values;
		}
	}

	/** how many random values findSolution tries */
	private static final int SEARCH_BOUND = 1000;
	/** the first lines of a sequence diagram: its objects and a blank line */
	private static final String DIAGRAM_OBJECTS = "tester:Tester\nsut:SUT\n\n";

	/** the model */
	private final SymbolicTransitionSystem sts;
	/** the current instantiated locations */
	private ArrayList<InstantiatedLocation> current = new ArrayList<>();
	/** the locations visited and the switches taken */
	private final HashSet<Object> covered = new HashSet<>();
	/** the values last found for each switch */
	private final HashMap<Switch, Valuation> lastSolutions = new HashMap<>();
	/** the steps as sequence diagram lines */
	private final ArrayList<String> trace = new ArrayList<>();
	/** picks the random values */
	private final Random random = new Random();
	/** Is a new solution searched for every step? */
	private boolean globalNewInputs;
	/** Are the steps remembered? */
	private boolean rememberSuspensionTrace;
	/** where the steps are drawn, or null */
	private PrintWriter display;

	/**
	 * Starts in the initial location with the initial values.
	 *
	 * @param solverSocket
	 *            the treeSolver session, which this stand-in does not need, as it solves by itself
	 * @param logger
	 *            the application's logger, which this stand-in does not need either
	 */
	public STSimulator(SymbolicTransitionSystem sts, Socket solverSocket, Logger logger) throws DumontParser.RuntimeViolation, IOException {
		this.sts = sts;
		current.add(new InstantiatedLocation(sts.initialLocation, sts.initialValuation));
		covered.add(sts.initialLocation);
	}

	/** Sends the diagram's name and objects, then each step as it happens. */
	public void setDisplaySocket(Socket socket, String name) throws IOException {
		display = new PrintWriter(socket.getOutputStream(), true);
		display.print(name + "\n" + DIAGRAM_OBJECTS);
		display.flush();
	}

	public void setGlobalNewInputs(boolean globalNewInputs) {
		this.globalNewInputs = globalNewInputs;
	}

	public void setRemeberSuspensionTrace(boolean rememberSuspensionTrace) {
		this.rememberSuspensionTrace = rememberSuspensionTrace;
	}

	public boolean getRememberSuspensionTraces() {
		return rememberSuspensionTrace;
	}

	/** @return the input switches leaving the current instantiated locations */
	public ArrayList<InstantiatedSwitch> getCurrentInputSwitches() {
		ArrayList<InstantiatedSwitch> inputs = new ArrayList<>();
		for (InstantiatedLocation il : current)
			for (Switch sw : sts.switches)
				if (sw.from.equals(il.location) && sw.message.getKind() == MessageKind.INPUT)
					inputs.add(new InstantiatedSwitch(sw, il.values));
		return inputs;
	}

	/** @return an input that the switch's guard allows, or null when the search finds none */
	public InstantiatedMessage findSolution(InstantiatedSwitch candidate) throws DumontParser.RuntimeViolation {
		Switch sw = candidate.getSwitch();
		Valuation values = lastSolutions.get(sw);
		for (int i = 0; i < SEARCH_BOUND; i++) {
			if (globalNewInputs || values == null || i > 0) {
				values = new Valuation();
				for (InteractionVariable var : sw.message.getType())
					values.addSingleValuation(var.getName(), var.getType().random(random));
			}
			InstantiatedMessage im = new InstantiatedMessage(sw.message, values);
			if (sw.guardParser.holds(context(candidate.getLocationValuation(), im))) {
				lastSolutions.put(sw, values);
				return im;
			}
		}
		return null;
	}

	/** @return the guard language's view of the location values and the message's values */
	private Map<String, Object> context(Valuation locationValues, InstantiatedMessage im) {
		Map<String, Object> context = new HashMap<>();
		locationValues.getValuationTable().forEach((name, value) -> context.put(name, value.getValue()));
		for (InteractionVariable var : im.getMessage().getType())
			context.put(var.getName(), var.getType().jexlValue(im.getValuation().getValuationTable().get(var.getName())));
		return context;
	}

	/** Takes every switch on im's message whose guard holds, and moves to their targets. */
	public void processInstantiatedMessage(InstantiatedMessage im) throws EmptyInstantiatedLocationsException, DumontParser.RuntimeViolation {
		ArrayList<InstantiatedLocation> next = new ArrayList<>();
		for (InstantiatedLocation il : current)
			for (Switch sw : sts.switches) {
				if (!sw.from.equals(il.location) || sw.message != im.getMessage())
					continue;
				Map<String, Object> context = context(il.values, im);
				if (sw.guardParser.holds(context)) {
					sw.updateParser.evaluate(context);
					Valuation values = new Valuation();
					for (Map.Entry<String, Type> var : sts.variables.entrySet())
						values.addSingleValuation(var.getKey(), var.getValue().instance(context.get(var.getKey())));
					next.add(new InstantiatedLocation(sw.to, values));
					covered.add(sw);
					covered.add(sw.to);
				}
			}
		if (next.isEmpty())
			throw new EmptyInstantiatedLocationsException("The model allows no " + im + " in " + current);
		current = next;
		String line = (im.getMessage().getKind() == MessageKind.INPUT ? "tester:sut." : "sut:tester.") + im;
		if (rememberSuspensionTrace)
			trace.add(line);
		if (display != null)
			display.println(line);
	}

	/** @return the percentage of locations visited */
	public double getLocationCoverage() {
		return 100.0 * sts.locations.stream().filter(covered::contains).count() / sts.locations.size();
	}

	/** @return the percentage of switches taken */
	public double getSwitchCoverage() {
		return 100.0 * sts.switches.stream().filter(covered::contains).count() / sts.switches.size();
	}

	/** @return the current locations with their values */
	public String getStatus() {
		return "Current locations: " + current;
	}

	/** @return the coverage figures and the covered and uncovered locations and switches */
	public String getCoverageStatus() {
		StringBuilder text = new StringBuilder(String.format("Location coverage: %.1f%%%nSwitch coverage: %.1f%%%n", getLocationCoverage(), getSwitchCoverage()));
		for (Object element : sts.locations)
			text.append((covered.contains(element) ? "covered" : "uncovered") + " location " + element + "\n");
		for (Object element : sts.switches)
			text.append((covered.contains(element) ? "covered" : "uncovered") + " switch " + element + "\n");
		return text.toString();
	}

	/** @return the remembered steps as sequence diagram text */
	public String suspensionTraceAsQSDE() {
		return DIAGRAM_OBJECTS + String.join("\n", trace);
	}

	/** @return the model as a Graphviz digraph, the initial location drawn double */
	public String asDotFormat() {
		StringBuilder dot = new StringBuilder("digraph SSM {\n\t\"" + sts.initialLocation + "\" [shape=doublecircle];\n");
		for (Switch sw : sts.switches) {
			String label = (sw.message.getKind() == MessageKind.INPUT ? "?" : "!") + sw.messageName + " [" + sw.guard + "] {" + sw.update + "}";
			dot.append("\t\"" + sw.from + "\" -> \"" + sw.to + "\" [label=\"" + label.replace("\"", "\\\"") + "\"];\n");
		}
		return dot.append("}\n").toString();
	}
}
