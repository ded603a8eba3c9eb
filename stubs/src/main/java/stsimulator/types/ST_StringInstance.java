// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of ST_String. */
public class ST_StringInstance extends TypeInstance {

	public ST_StringInstance(String value) {
		super(value);
	}
}
