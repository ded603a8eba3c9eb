// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

import stsimulator.types.Type;

/** A typed variable that a message carries. */
public class InteractionVariable {

	/** the name */
	private final String name;
	/** the type */
	private final Type type;

	public InteractionVariable(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public String toString() {
		return name + ": " + type;
	}
}
