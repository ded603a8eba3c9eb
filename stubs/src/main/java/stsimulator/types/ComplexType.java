// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.types;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/** A named record of ordered fields; guards and updates see its values as maps of field name to value. */
public class ComplexType extends Type {

	/** the name of the type */
	private final String name;
	/** the fields in order, each a pair of name and Type */
	private final Object[][] fields;

	public ComplexType(String name, Object[][] fields) {
		this.name = name;
		this.fields = fields;
	}

	public Object[][] getFields() {
		return fields;
	}

	public TypeInstance random(Random random) {
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
			values[i] = ((Type) fields[i][1]).random(random);
		return new ComplexTypeInstance(values);
	}

	/** @param value a map of field name to value */
	public TypeInstance instance(Object value) {
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
			values[i] = ((Type) fields[i][1]).instance(((Map<?, ?>) value).get(fields[i][0]));
		return new ComplexTypeInstance(values);
	}

	public Object jexlValue(TypeInstance instance) {
		Map<Object, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < fields.length; i++)
			map.put(fields[i][0], ((Type) fields[i][1]).jexlValue((TypeInstance) ((Object[]) instance.getValue())[i]));
		return map;
	}

	public String toString() {
		return name + Arrays.deepToString(fields);
	}
}
