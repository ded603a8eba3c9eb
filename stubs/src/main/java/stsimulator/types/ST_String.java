// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Random;

/** Strings; random ones are up to five small letters. */
public class ST_String extends Type {

	public TypeInstance random(Random random) {
		return new ST_StringInstance(random.ints(random.nextInt(6), 'a', 'z' + 1).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
	}

	public TypeInstance instance(Object value) {
		return new ST_StringInstance(String.valueOf(value));
	}
}
