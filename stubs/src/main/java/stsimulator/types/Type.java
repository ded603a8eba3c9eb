// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** The type of an interaction or location variable. */
public abstract class Type {

	/** @return a random instance, for the search of inputs */
	public abstract TypeInstance random(Random random);

	/** @return the instance holding the value, given as a JEXL result or as text */
	public abstract TypeInstance instance(Object value);

	/** @return the value of the instance as guards and updates see it */
	public Object jexlValue(TypeInstance instance) {
		return instance.getValue();
	}

	public String toString() {
		return getClass().getSimpleName();
	}
}
