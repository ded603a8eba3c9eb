// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

/** A value of a type. */
public class TypeInstance {

	/** the Java value */
	private final Object value;

	protected TypeInstance(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/** @return the plain value text, as it is written into SOAP */
	public String toString() {
		return String.valueOf(value);
	}
}
