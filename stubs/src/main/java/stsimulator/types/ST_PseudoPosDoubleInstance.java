// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of ST_PseudoPosDouble. */
public class ST_PseudoPosDoubleInstance extends TypeInstance {

	public ST_PseudoPosDoubleInstance(double value) {
		super(value);
	}
}
