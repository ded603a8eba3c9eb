// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** Non-negative doubles; random ones lie in 0..100. */
public class ST_PosDouble extends ST_Double {

	public TypeInstance random(Random random) {
		return new ST_PosDoubleInstance(random.nextDouble() * 100);
	}

	public TypeInstance instance(Object value) {
		return new ST_PosDoubleInstance(Double.parseDouble(value.toString()));
	}
}
