// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** Non-negative doubles of postPointLength digits after the point; random ones lie in 0..100. */
public class ST_PseudoPosDouble extends ST_PosDouble {

	/** the number of digits after the point */
	public static int postPointLength = 2;

	public TypeInstance random(Random random) {
		return instance(random.nextDouble() * 100);
	}

	public TypeInstance instance(Object value) {
		double scale = Math.pow(10, postPointLength);
		return new ST_PseudoPosDoubleInstance(Math.round(Double.parseDouble(value.toString()) * scale) / scale);
	}
}
