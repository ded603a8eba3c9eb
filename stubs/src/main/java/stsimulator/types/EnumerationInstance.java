// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of an enumeration: its string. */
public class EnumerationInstance extends TypeInstance {

	/** @param type the enumeration that the value belongs to */
	public EnumerationInstance(Enumeration type, String value) {
		super(value);
	}
}
