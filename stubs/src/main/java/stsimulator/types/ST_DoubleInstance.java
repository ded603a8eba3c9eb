// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of ST_Double. */
public class ST_DoubleInstance extends TypeInstance {

	public ST_DoubleInstance(double value) {
		super(value);
	}
}
