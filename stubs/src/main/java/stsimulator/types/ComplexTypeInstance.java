// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Arrays;

/** A value of a complex type: the TypeInstances of its fields, in order. */
public class ComplexTypeInstance extends TypeInstance {

	public ComplexTypeInstance(Object[] values) {
		super(values);
	}

	public String toString() {
		return Arrays.toString((Object[]) getValue());
	}
}
