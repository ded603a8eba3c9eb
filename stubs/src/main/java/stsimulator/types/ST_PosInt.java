// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** Non-negative integers; random ones lie in 0..100. */
public class ST_PosInt extends ST_Int {

	public TypeInstance random(Random random) {
		return new ST_PosIntInstance(random.nextInt(101));
	}

	public TypeInstance instance(Object value) {
		return new ST_PosIntInstance((int) Double.parseDouble(value.toString()));
	}
}
