// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

/** How an operation exchanges messages. */
public enum OperationKind {
	REQUESTRESPONSE, ONEWAY
}
