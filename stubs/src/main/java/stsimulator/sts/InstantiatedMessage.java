// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

import java.util.StringJoiner;

/** A message with values for its interaction variables. */
public class InstantiatedMessage {

	/** the message */
	private final Message message;
	/** the values of its interaction variables */
	private final Valuation valuation;

	public InstantiatedMessage(Message message, Valuation valuation) {
		this.message = message;
		this.valuation = valuation;
	}

	public Message getMessage() {
		return message;
	}

	public Valuation getValuation() {
		return valuation;
	}

	/** @return name(var=value, ...) */
	public String toString() {
		StringJoiner values = new StringJoiner(", ", message.getName() + "(", ")");
		for (InteractionVariable var : message.getType())
			values.add(var.getName() + "=" + valuation.getValuationTable().get(var.getName()));
		return values.toString();
	}
}
