// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** Booleans. */
public class ST_Boolean extends Type {

	public TypeInstance random(Random random) {
		return new ST_BooleanInstance(random.nextBoolean());
	}

	public TypeInstance instance(Object value) {
		return new ST_BooleanInstance(Boolean.parseBoolean(value.toString()));
	}
}
