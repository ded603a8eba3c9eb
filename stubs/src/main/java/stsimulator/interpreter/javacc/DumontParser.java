// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.interpreter.javacc;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import stsimulator.sts.SymbolicTransitionSystem;

/** One guard or update, written in the JEXL language and parsed and evaluated with commons-jexl3. */
public class DumontParser {

	/** A name in a guard or update that is no variable of its switch. */
	public static class IllegalTypeException extends Exception {
		public IllegalTypeException(String message) {
			super(message);
		}
	}

	/** An evaluation that failed at run time, or a guard that is not boolean. */
	public static class RuntimeViolation extends Exception {
		public RuntimeViolation(String message) {
			super(message);
		}
	}

	/** the engine, strict so that undefined names and null operands fail */
	private static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).create();

	/** the parsed text */
	private final JexlScript script;

	/**
	 * @param names
	 *            the variables that the text may use
	 */
	public DumontParser(String text, Set<String> names) throws SymbolicTransitionSystem.SwitchParseException, IllegalTypeException {
		try {
			script = JEXL.createScript(text);
		} catch (JexlException ex) {
			throw new SymbolicTransitionSystem.SwitchParseException(ex.getMessage());
		}
		for (List<String> name : script.getVariables())
			if (!names.contains(name.get(0)))
				throw new IllegalTypeException(name.get(0) + " is no variable of: " + text);
	}

	/** Evaluates the text; an update writes its assignments into values. */
	public Object evaluate(Map<String, Object> values) throws RuntimeViolation {
		try {
			return script.execute(new MapContext(values));
		} catch (JexlException ex) {
			throw new RuntimeViolation(ex.getMessage());
		}
	}

	/** @return whether the guard holds for the values */
	public boolean holds(Map<String, Object> values) throws RuntimeViolation {
		Object result = evaluate(values);
		if (!(result instanceof Boolean))
			throw new RuntimeViolation("The guard " + script.getSourceText() + " gives no boolean but " + result);
		return (Boolean) result;
	}
}
