// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of ST_PosInt. */
public class ST_PosIntInstance extends TypeInstance {

	public ST_PosIntInstance(int value) {
		super(value);
	}
}
