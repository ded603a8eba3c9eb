// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

import java.util.ArrayList;

/** A service with its ports. */
public class Service {

	/** the name */
	private final String name;
	/** the ports */
	private final ArrayList<Port> ports = new ArrayList<>();

	public Service(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Port> getPorts() {
		return ports;
	}

	public String toString() {
		return name + ports;
	}
}
