// Stand-in for the stsimulator library, which no registry serves: only what Quaretec calls.
package stsimulator.sts;

/** Who sends a message: the tester (INPUT), the service under test (OUTPUT), or nobody seen. */
public enum MessageKind {
	INPUT, OUTPUT, UNOBSERVABLE
}
