// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

import java.util.Hashtable;

import stsimulator.types.TypeInstance;

/** Values of variables by name. */
public class Valuation {

	/** the values by variable name */
	private final Hashtable<String, TypeInstance> valuationTable = new Hashtable<>();

	public void addSingleValuation(String name, TypeInstance value) {
		valuationTable.put(name, value);
	}

	public Hashtable<String, TypeInstance> getValuationTable() {
		return valuationTable;
	}

	public String toString() {
		return valuationTable.toString();
	}
}
