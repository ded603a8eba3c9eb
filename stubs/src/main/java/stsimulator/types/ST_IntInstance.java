// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of ST_Int. */
public class ST_IntInstance extends TypeInstance {

	public ST_IntInstance(int value) {
		super(value);
	}
}
