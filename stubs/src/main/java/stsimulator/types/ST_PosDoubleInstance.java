// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of ST_PosDouble. */
public class ST_PosDoubleInstance extends TypeInstance {

	public ST_PosDoubleInstance(double value) {
		super(value);
	}
}
