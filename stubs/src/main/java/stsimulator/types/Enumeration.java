// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.List;
import java.util.Random;

/** A named set of string values. */
public class Enumeration extends Type {

	/** the name of the type */
	private final String name;
	/** the values */
	private final List<String> values;

	public Enumeration(String name, List<String> values) {
		this.name = name;
		this.values = values;
	}

	public TypeInstance random(Random random) {
		return new EnumerationInstance(this, values.get(random.nextInt(values.size())));
	}

	public TypeInstance instance(Object value) {
		return new EnumerationInstance(this, String.valueOf(value));
	}

	public String toString() {
		return name + values;
	}
}
