// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

/** An operation of the service's port. */
public class Operation {

	/** the name */
	private final String name;
	/** request-response or one-way */
	private final OperationKind kind;

	public Operation(String name, OperationKind kind) {
		this.name = name;
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	public OperationKind getKind() {
		return kind;
	}

	public String toString() {
		return name + ' ' + kind;
	}
}
