// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** Doubles; random ones lie in -100..100. */
public class ST_Double extends Type {

	public TypeInstance random(Random random) {
		return new ST_DoubleInstance(random.nextDouble() * 200 - 100);
	}

	public TypeInstance instance(Object value) {
		return new ST_DoubleInstance(Double.parseDouble(value.toString()));
	}
}
