// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** Integers; random ones lie in -100..100. */
public class ST_Int extends Type {

	public TypeInstance random(Random random) {
		return new ST_IntInstance(random.nextInt(201) - 100);
	}

	public TypeInstance instance(Object value) {
		return new ST_IntInstance((int) Double.parseDouble(value.toString()));
	}
}
