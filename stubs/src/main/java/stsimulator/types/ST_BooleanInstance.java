// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of ST_Boolean. */
public class ST_BooleanInstance extends TypeInstance {

	public ST_BooleanInstance(boolean value) {
		super(value);
	}
}
